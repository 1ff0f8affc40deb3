package prirono;

/**
 * Takes the far end of a local intercom pair on the host's program and hands it to the listener
 * bound to the address's octoport. The near end and its deferred submit stay with the caller; a
 * far end no listener takes is failed, which the near end then sees.
 */
final class IntercomFarEndHandler implements SessionListener {
    final IntercomAddress owner;
    private final IntercomHost host;

    IntercomFarEndHandler(IntercomAddress owner, IntercomHost host, PeerHandler near, DeferredSubmit submit) {
        this.owner = owner;
        this.host = host;
    }

    @Override
    public void onResult(PeerHandler far) {
        host.deliver(far, owner.port);
    }
}
