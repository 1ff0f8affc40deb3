package prirono;

/**
 * Task queue with a settable handler and its state exposed as a ContainerNode.
 */
public interface Listener2 extends TaskQueue {

    void setHandler(Connector4 handler);

    ContainerNode getState();
}
