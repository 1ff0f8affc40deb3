package prirono;

/**
 * Ready callback of a tunnel's transport: the tunnel counts as connected from then on, and the
 * first stream request is started.
 */
final class ClientHandshakeTask implements Runnable {
    final HttpTunnelChannel owner;

    ClientHandshakeTask(HttpTunnelChannel owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        HttpTunnelChannel.setConnectedOf(owner, true);
        HttpTunnelChannel.sendTaskOf(owner).run();
    }
}
