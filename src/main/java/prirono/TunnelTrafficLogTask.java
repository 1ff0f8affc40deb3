package prirono;

public class TunnelTrafficLogTask implements Runnable {

    @Override
    public void run() {
        // Logs the tunnel with its sent and received byte counts.
        Log2.log(this.owner + "{%]Oth" + HttpTunnelChannel.getBytesSent(owner)
                + "{%]S0s" + HttpTunnelChannel.getBytesReceived(owner),
                15, "{%]Rt/");
    }

    TunnelTrafficLogTask(final HttpTunnelChannel tunnel) {
        this.owner = tunnel;
    }

    final HttpTunnelChannel owner;
}
