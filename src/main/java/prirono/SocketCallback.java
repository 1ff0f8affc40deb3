package prirono;

import prirono.util.RingBuffer;

public class SocketCallback implements TxAlias {

    /**
     * Removes the close hook before completing, so it cannot fire for this session. The session
     * then fails or completes according to the socket's state.
     */
    public void accept(RingBuffer buffer, ChannelHandler socket) {
        session.remove(onDone);
        if (socket.hasEnded()) {
            session.dispatch(socket, "socket");
        } else {
            session.setRequest(StreamNode.channelFor(owner, socket));
        }
    }

    final StreamNode owner;
    private final RequestHandle session;
    private final Runnable onDone;

    SocketCallback(StreamNode owner, RequestHandle session, Runnable onDone) {
        this.owner = owner;
        this.session = session;
        this.onDone = onDone;
    }
}
