/*
 * Listener that receives message text and has a validator source set or cleared.
 */
package prirono;

public interface ConnectionListener3 extends StatusListener2 {

    void onMessage(final String msg);

    void setSource(final ValueValidator x);

    void clearSource(final ValueValidator x);

}
