/*
 * Opens UDP node connections through a SocketFactory, either from a bare IP address or from a full
 * UdpAddress. A SocketException becomes a NodeConnection created with code 40106 for bind errors
 * or 40102 for any other error. A successful open builds a UdpReceiver, submits the tunnel to it
 * wrapped as a Runnable, and then starts a ManagedThread for it. A null tunnel instead leaves the
 * receiver in state 40025, with no thread.
 */
package prirono;

import java.net.BindException;
import java.net.SocketException;
import prirono.util.Runnables;

public final class ConnectionOpener implements HandlerFactory
{
    final SocketFactory appender;

    public ConnectionOpener(SocketFactory appender)
    {
        this.appender = appender;
    }

    @Override
    public NodeConnection open(ConnectionContext context, IpAddress address)
    {
        Tunnel tunnel;
        // An address-only open uses port 0 and passes false as the secure flag.
        HostPort2 hostPort = new HostPort2(address, 0);
        try {
            tunnel = this.appender.open(hostPort, false);
        } catch (SocketException exception) {
            Log2.log(exception, new StringBuilder().append("{%]nBI").append(address).toString(), 10, "{%]VUP");
            return connectionFailure(context, new UdpAddress(hostPort), exception);
        }
        // The host is taken from the tunnel's own address, when there is a tunnel, rather than the requested one.
        return buildConnection(context, tunnel, tunnel == null ? new UdpAddress(hostPort) : new UdpAddress(tunnel.getAddress()));
    }

    private NodeConnection connectionFailure(ConnectionContext context, UdpAddress host, SocketException exception) {
        // Bind failures get their own code and a "cannot bind" prefix, so they can be told apart
        // from other socket errors.
        if ((exception instanceof BindException)) {
            return NodeConnection.create(context, host, 40106, new StringBuilder().append("cannot bind: ").append(exception.getMessage()).toString());
        }
        return NodeConnection.create(context, host, 40102, exception.getMessage());
    }

    private static UdpReceiver buildConnection(ConnectionContext context, Tunnel tunnel, UdpAddress host) {
        UdpReceiver receiver = new UdpReceiver(context.config, host, tunnel);
        // A null tunnel is not treated as an exception, but it still yields a receiver, set to
        // state 40025 and given no thread.
        if (tunnel == null) {
            Log2.log((Object) "{%]mO5", 5, "{%]VUP");
            receiver.applyState(40025);
        } else {
            // The tunnel task is submitted before the thread starts. The thread is named after the
            // host address.
            receiver.submit(Runnables.toRunnable((StatusListener3) tunnel));
            receiver.socket = new ManagedThread(host.toString(), receiver);
            receiver.socket.start();
        }
        return receiver;
    }

    @Override
    public NodeConnection open(ConnectionContext context, UdpAddress host)
    {
        Tunnel tunnel;
        try {
            // Unlike the IP-address path, this path passes the host's own secure flag.
            tunnel = this.appender.open(host.address, host.secure);
        }
        catch (SocketException exception) {
            Log2.log((Object) new StringBuilder().append("{%]wtd").append(host).append("{%]Zce").append(exception.getMessage()).toString(), 15, "{%]VUP");
            return connectionFailure(context, host, exception);
        }
        return buildConnection(context, tunnel, host);
    }

    @Override
    public String toString()
    {
        return new StringBuilder().append("{%]Tk0").append(this.appender).toString();
    }
}
