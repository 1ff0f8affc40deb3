/*
 * A reusable packet frame backed by a fixed 1464-byte data array and kept in a small static pool
 * guarded by a monitor. obtain pops a pooled frame or makes a new one. initialize binds the frame
 * to a NodeConnection, points the receive buffer at incoming data and submits the reset task.
 * recycle clears the references and pushes the frame back. equals, hashCode and getKey all ask the
 * session, using the bytes in sendBuffer and the context.
 */
package prirono;

import prirono.util.RingBuffer;

public final class PooledFrame  {
    /**
     * Upper bound the pool array may grow to. The array starts at length 5, so it can grow only if
     * this limit is raised.
     */
    static int poolLimit = 5;
    private static final Monitor poolLock = Monitor.monitorOf("{%]yYa");
    private static PooledFrame[] pool = new PooledFrame[5];
    private static int poolSize = 0;
    /**
     * Set when a recycled frame finds the pool full. The next recycle into an empty pool then
     * tries to grow the array.
     */
    private static boolean poolOverflow = false;
    long streamId;
    RequestFilter transport;
    FramedChannel session;
    Object context;
    HostPort2 address;
    ChannelAddress cachedKey;
    final RingBuffer sendBuffer = new RingBuffer(6);
    public final byte[] data = new byte[1464];
    /**
     * The reader and receiveBuffer both wrap this frame's data array at first. initialize may
     * repoint receiveBuffer at the caller's array, and recycle points it back.
     */
    final PacketBuffer reader = new PacketBuffer(this.data);
    final RingBuffer receiveBuffer = new RingBuffer(this.data);
    ContextProvider owner;
    Program handle;
    private final Runnable resetTask = new NextStepTask(this);

    /**
     * After recycle, the old holder must stop using the frame, because obtain may hand it out
     * again. When the pool is full, the frame is not kept, and the overflow is recorded.
     */
    public void recycle() {
     this.cachedKey = null;
     this.transport = null;
     this.context = null;
     this.session = null;
     this.owner = null;
     this.handle = null;
     this.receiveBuffer.setBaseArray(this.data, 0);
     synchronized (poolLock) {
      if (poolSize >= pool.length) {
       poolOverflow = true;
       return;
      }
      // grow the pool once it has been drained after an overflow
      if ((poolSize == 0) && (poolOverflow)) {
       if (pool.length < poolLimit) {
        // Grows by a third, capped at poolLimit. With a limit of 20, the length goes 5 to 6, then
        // 8, then 10. The pool is empty here, so swapping in the new array loses no frames.
        int size = pool.length * 4 / 3;
        pool = new PooledFrame[size > poolLimit ? poolLimit : size];
       }
       poolOverflow = false;
     }
     pool[(poolSize++)] = this;
    }
    }

    public void attach(ContextProvider owner) {
     this.owner = owner;
     this.handle = owner.getScheduler2();
     // Every attach submits the reset task to the owner's scheduler.
     this.handle.submit(this.resetTask);
    }

    public boolean writeTo(RingBuffer buffer, int flags) {
     // The send buffer must start at head 0, because its backing array is read from index 0 for
     // length bytes.
     Preconditions.checkArgument(this.sendBuffer.getHead() == 0);
     int length = this.sendBuffer.length();
     // The send bytes are placed ahead of the payload for accept, then skipped by the same length
     // once accept returns.
     buffer.prependBytes(this.sendBuffer.array(), 0, length);
     boolean accepted = this.transport.accept(this.reader, buffer, flags, this.context);
     buffer.skip((long) length);
     return accepted;
    }

    public static PooledFrame obtain()
    {
    synchronized (poolLock) {
      // Pops from the end of the pool, and the slot is nulled so the pool keeps no reference to a
      // frame that is in use.
      if (poolSize > 0) {
        poolSize--;
        PooledFrame frame = pool[poolSize];
        pool[poolSize] = null;
        return frame;
      }
    }
    return new PooledFrame();
    }

    public PacketBuffer getReader() {
     // Repoints the reader at this frame's own data array every time before returning it.
     this.reader.setData(this.data);
     return this.reader;
    }

    @Override
    public String toString()
    {
     return this.session == null ? super.toString() : new StringBuilder().append("{%]psH").append(getKey()).append("{%]YVa").append(this.session.getRequest()).toString();
    }

    public RingBuffer getReceiveBuffer() {
     return this.receiveBuffer;
    }

    public long getStreamId() {
     return this.streamId;
    }

    /**
     * Binds the frame to a connection that acts as both transport and session; the address also
     * serves as the context passed to them. Clears the send buffer and the cached key, so keys and
     * hashes start from empty.
     */
    public void initialize(long streamId, byte[] data, int i, HostPort2 address, NodeConnection nc)
    {
    this.receiveBuffer.setBaseArray(data, i);
    this.sendBuffer.clear();
    this.transport = nc;
    this.session = nc;
    this.address = address;
    this.context = address;
    this.streamId = streamId;
    this.cachedKey = null;
    attach(nc);
    }

    @Override
    public boolean equals(Object obj)
    {
    // Only a ChannelAddress can match; the session decides whether it fits the send bytes and
    // context.
    return ((obj instanceof ChannelAddress)) && 
     (this.session.matchesFrame((ChannelAddress)obj, this.sendBuffer, this.sendBuffer.length(), this.context));
    }

    public ChannelAddress getKey() {
    // The key is parsed once and cached until initialize or recycle clears it. Bytes written to
    // sendBuffer after that do not refresh it.
    if (this.cachedKey == null) {
        this.cachedKey = this.session.parseRequest(this.sendBuffer, this.sendBuffer.length(), this.context);
    }
    return this.cachedKey;
    }

    public HostPort2 getAddress() {
    return this.address;
    }

    @Override
    public int hashCode() {
     return this.session.frameHash(this.sendBuffer, this.sendBuffer.length(), this.context);
    }

    public boolean writeAll(RingBuffer writeable) {
     return writeTo(writeable, 0);
    }
}
