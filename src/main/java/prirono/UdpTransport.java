package prirono;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import prirono.util.RateLimiter;

/**
 * A UDP tunnel on a DatagramChannel bound at construction. Shutdown closes the socket only once.
 */
public final class UdpTransport extends ResultBase implements Tunnel
{
    private final Monitor lock = Monitor.namedMonitor(this, "{%]F/K");
    private int timeout = 0;

    private final RateLimiter limiter = new RateLimiter(10000, 20);

    private CloseableListenerSet owner;
    private DatagramChannel channel;
    private DatagramSocket socket;
    private HostPort2 localAddress;

    @Override
    public void setBufferSize(boolean send,
                           int queueBytes)
    {
        try
        {
            // A failed resize is only logged, and the previous buffer size stays.
            if (send)
            {
                this.socket.setSendBufferSize(queueBytes);
            }
            else
            {
                this.socket.setReceiveBufferSize(queueBytes);
            }
        }
        catch (IOException e)
        {
            Log2.log("{%]x+I" + queueBytes + "{%]Zce" + e, 138, "{%]W3p");
        }
    }

    public boolean receive(PacketBuffer packet,
                           int timeoutOnNext) throws IOException
    {
        // Only the shutdown check holds the lock. The receive itself runs unlocked, so a
        // concurrent close makes it throw.
        synchronized (this.lock)
        {
            if (hasEnded()) throw new IOException("shutdown");
        }
        try
        {
            ByteBuffer bb = ByteBuffer.wrap(packet.getData());
            // The timeout is cached so setSoTimeout is called only when the value changes.
            if (this.timeout != timeoutOnNext)
            {
                this.socket.setSoTimeout(timeoutOnNext);
                this.timeout = timeoutOnNext;
            }
            InetSocketAddress sa = (InetSocketAddress) this.channel.receive(bb);
            packet.setAddress(new HostPort2(sa.getAddress(), sa.getPort()));
            // The length is the buffer position after receive. A datagram larger than the buffer
            // has its excess discarded by DatagramChannel.
            packet.setLength(bb.position());
            return true;
        }
        catch (SocketTimeoutException e)
        {
            // A timeout returns false without shutting down.
            return false;
        }
        catch (IOException e)
        {
            // Any other I/O error shuts the transport down before rethrowing.
            dispose();
            throw e;
        }
    }

    public UdpTransport(CloseableListenerSet owner,
                        HostPort2 remote,
                        boolean reuse) throws SocketException
    {
        this.owner = owner;
        owner.attachListener(this);
        try
        {
            this.channel = DatagramChannel.open();
            this.socket = this.channel.socket();
            if (reuse)
            {
                // Address reuse has to be set before bind to take effect.
                this.socket.setReuseAddress(true);
            }
            this.socket.bind(new InetSocketAddress(remote.getInetAddress(), remote.getPort()));
            this.localAddress = new HostPort2(this.socket.getLocalAddress(), this.socket.getLocalPort());
        }
        catch (IOException e)
        {
            if (this.channel != null)
            {
                try
                {
                    this.channel.close();
                }
                catch (IOException ignored)
                {
                }
            }
            if ((e instanceof SocketException))
            {
                throw ((SocketException) e);
            }
            // Non-socket errors are rewrapped with their message only; the original cause is not
            // kept.
            throw new SocketException(e.getMessage());
        }
    }

    @Override
    public void sendWithPriority(PacketBuffer packet,
                                 int priority) throws IOException
    {
        try
        {
            this.channel.send(ByteBuffer.wrap(packet.getData(), 0, packet.getLength()),
                              new InetSocketAddress(packet.getAddress().getInetAddress(), packet.getAddress().getPort()));
            // A successful send resets the limiter.
            this.limiter.reset();
        }
        catch (IOException e)
        {
            // On a failed send, the transport shuts down and rethrows only when the limiter grants
            // it. Otherwise the error is logged and swallowed.
            if (this.limiter.tryAcquire())
            {
                dispose();
                throw e;
            }

            Log2.log("{%]9NH" + e + "{%]aNg" + packet.getLength() + "{%]dzd" + packet.getAddress() + "{%]GGu" + this.socket.getInetAddress() + "{%]ByL", 12, "{%]W3p");
        }
    }

    @Override
    protected boolean applyStateValue(int entry,
                                      Object result)
    {
        synchronized (this.lock)
        {
            // The state is set once under the lock, so later calls return false. The socket is
            // then closed and the owner notified only once.
            if (hasEnded()) return false;
            setState(entry, result);
        }

        this.socket.close();
        this.owner.addListener(this);
        return true;
    }

    @Override
    public void dispose()
    {
        // Shuts the transport down with the SHUTDOWN outcome.
        adoptOutcome((KeyedValue) Outcome.SHUTDOWN);
    }

    @Override
    public void receivePacket(PacketBuffer packet) throws IOException
    {
        receive(packet, 0);
    }

    @Override
    public void flush()
    {
        throw new CipherException();
    }

    @Override
    public HostPort2 getAddress()
    {
        return this.localAddress;
    }
}
