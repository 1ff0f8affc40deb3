/*
 * Acts on a PollingReader's state. A connected state that failed removes the error task, closes
 * the poller and stops the owner's primary session. A complete one only removes the task and
 * closes the poller. Otherwise, reading goes on through a LimitedStream over the poller's source,
 * limited by the bytes sent. A state that is not connected is logged and dispatched to the reader.
 */
package prirono;

public class StateTransitionTask implements Runnable {
    final PollingReader owner;

    public void run() {
        if (PollingReader.getState(owner).isConnected()) {
            if (PollingReader.getState(owner).isFailed()) {
                PollingReader.getPoller(owner).remove(PollingReader.getErrorTask(owner));
                PollingReader.getPoller(owner).close();
                PeerSession.stopPrimary(PollingReader.getOwner(owner));
            } else if (PollingReader.getState(owner).isComplete()) {
                PollingReader.getPoller(owner).remove(PollingReader.getErrorTask(owner));
                PollingReader.getPoller(owner).close();
            } else {
                // Replaces the reader's handler; the limit is getBytesSent of the current state.
                PollingReader.setHandler(owner, new LimitedStream(owner.program,
                        DataReader.sourceOf((DataReader) PollingReader.getPoller(owner)), PollingReader.getState(owner).getBytesSent()));
                // The timeout task is submitted and the stream dispatched before start; the
                // owner's read handler, if any, is set last.
                PollingReader.getHandler(owner).submit(PollingReader.getTimeoutTask(owner));
                PollingReader.dispatchNode(owner, (StatusListener2) PollingReader.getHandler(owner));
                PollingReader.getHandler(owner).start();
                if (PollingReader.getOwner(owner).readHandler != null)
                    PollingReader.getHandler(owner).setReadHandler(PollingReader.getOwner(owner).readHandler);
            }
        } else {
            Log2.log(
                    new StringBuilder("{%]r+V").append(PollingReader.getState(owner).describe())
                            .toString(),
                    10, "{%]kIw");
            PollingReader.dispatch(owner, (StateReader) PollingReader.getState(owner));
        }
    }

    StateTransitionTask(PollingReader owner) {
        this.owner = owner;
    }

}
