/*
 * Task queue that can also receive session listener events through onEvent.
 */
package prirono;

public interface ProtocolListener extends TaskQueue {

    public void onEvent(SessionListener element);


}
