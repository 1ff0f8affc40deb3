package prirono;

public interface Clock extends StatusListener3, Tag {

    /**
     * setPosition takes an absolute value; moveBy adds a relative amount.
     */
    public void setPosition(long position);

    public void moveBy(long delta);

}
