package prirono;

public interface Clock extends StatusListener3, Tag {

    /**
     * Both take milliseconds and shift the clock in opposite directions.
     */
    public void moveForward(long msecAhead);

    public void moveBack(long msecBack);

}
