package prirono;

import prirono.util.ByteReader;
import prirono.util.LocatedException;
import prirono.util.RingBuffer;

/**
 * A peer whose traffic passes through the session cipher agreed in the handshake: each value
 * received is opened by the cipher before the validators see it, and each buffer sent is sealed
 * before the inner peer writes it. Everything else is the inner peer's.
 */
public final class WrappedChannel implements PeerHandler
{
    private final PeerHandler inner;

    private final Tagged cipher;

    /** The source handle read from last. */
    private LinkedHandle current;

    public WrappedChannel(PeerHandler inner, Tagged cipher)
    {
        this.inner = inner;
        this.cipher = cipher;
    }

    /**
     * Wraps a peer that took over from another wrapped peer; without a cipher of its own it keeps
     * using that peer's cipher.
     */
    WrappedChannel(PeerHandler inner, WrappedChannel from, Tagged cipher)
    {
        this(inner, cipher != null ? cipher : from.cipher);
    }

    static Tagged cipherOf(WrappedChannel channel)
    {
        return channel.cipher;
    }

    static void link(WrappedChannel channel, LinkedHandle handle)
    {
        channel.current = handle;
    }

    static WrappedChannel queueOf(WrappedChannel channel)
    {
        return channel;
    }

    /** Seals a buffer on its way out. */
    void sealOutgoing(RingBuffer buffer)
    {
        this.cipher.writeTo(buffer);
    }

    @Override
    public StreamFactory2 getOutbound()
    {
        return this.inner.getOutbound();
    }

    @Override
    public StreamFactory2 getInbound()
    {
        return this.inner.getInbound();
    }

    @Override
    public Object getAttribute(int attrId, Object defaultValue)
    {
        return this.inner.getAttribute(attrId, defaultValue);
    }

    @Override
    public boolean attachTo(Program mainLoop, SessionListener completionHandler)
    {
        // The peer that turns up on the other program is wrapped with the same cipher.
        return this.inner.attachTo(mainLoop, new ForwardingListener(this, completionHandler));
    }

    @Override
    public int getReadLimit()
    {
        return this.inner.getReadLimit();
    }

    @Override
    public int getCount2()
    {
        return this.inner.getCount2();
    }

    @Override
    public void addListener(ByteSource source)
    {
        this.inner.addListener(new LinkedHandle(this, source));
    }

    @Override
    public void removeListener(ByteSource source)
    {
        // LinkedHandle compares by its source, so a new handle finds the one added.
        this.inner.removeListener(new LinkedHandle(this, source));
    }

    @Override
    public void onMessage(String msg)
    {
        this.inner.onMessage(msg);
    }

    @Override
    public void setSource(ValueValidator x)
    {
        this.inner.setSource(new TracingFilter(this, x));
    }

    @Override
    public void clearSource(ValueValidator x)
    {
        // TracingFilter compares by its delegate, so a new filter finds the one set.
        this.inner.clearSource(new TracingFilter(this, x));
    }

    @Override
    public boolean write(ByteReader data, boolean uninterrupt, RingBuffer out)
    {
        RingBuffer sealed = new RingBuffer();
        sealed.appendFrom(data);
        sealOutgoing(sealed);
        return this.inner.write(sealed, uninterrupt, out);
    }

    @Override
    public boolean isRunning()
    {
        return this.inner.isRunning();
    }

    @Override
    public boolean submit(Runnable task)
    {
        return this.inner.submit(task);
    }

    @Override
    public boolean remove(Runnable cb)
    {
        return this.inner.remove(cb);
    }

    @Override
    public boolean getRootKind()
    {
        return this.inner.getRootKind();
    }

    @Override
    public Program getScheduler()
    {
        return this.inner.getScheduler();
    }

    @Override
    public boolean hasEnded()
    {
        return this.inner.hasEnded();
    }

    @Override
    public int getStateCode()
    {
        return this.inner.getStateCode();
    }

    @Override
    public boolean isInProgress()
    {
        return this.inner.isInProgress();
    }

    @Override
    public boolean isConnected()
    {
        return this.inner.isConnected();
    }

    @Override
    public String getLabel()
    {
        return this.inner.getLabel();
    }

    @Override
    public Object getValue()
    {
        return this.inner.getValue();
    }

    @Override
    public void onStatus(Outcome status)
    {
        this.inner.onStatus(status);
    }

    @Override
    public void close()
    {
        this.inner.close();
    }

    @Override
    public String toString()
    {
        return "(sealed " + this.inner + ")";
    }
}
