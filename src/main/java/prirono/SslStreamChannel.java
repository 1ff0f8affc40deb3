/*
 * Wraps a transport channel in TLS through an SslSession. doRead decrypts from the transport into
 * the caller's buffer, doWrite encrypts caller data, and transfer moves the session onto another
 * program. Plaintext decrypted beyond what a read asked for is pushed back into inputBuffer, and
 * later reads drain that buffer before the engine is used again. The StateUpdater reader brackets
 * each read and write with expect and done and serves as the readiness delegate, and closeOutbound
 * requires that it is not busy. The private copy constructor moves the buffered plaintext, flags
 * and engine onto a new transport.
 */
package prirono;

import java.io.IOException;

import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLException;

import prirono.util.ByteReader;
import prirono.util.ByteSink;
import prirono.util.RingBuffer;

public final class SslStreamChannel extends ForwardingSession
{
    final StateUpdater reader = new StateUpdater(this);
    private final DelayedTask proxyTask = new ProxyTask(this, this);
    private String hostName = "";
    private final OutboundCloseHandler errorHandler = new OutboundCloseHandler(this);
    private final ChannelHandler transport;
    final SslSession engine;
    private final RingBuffer inputBuffer;
    private boolean inboundDone;
    private boolean outboundDone;
    private boolean closeRequested;
    private long bytesRead;
    private boolean registered;

    @Override
    public int doRead(RingBuffer buffer, int length)
            throws IOException
    {
      // -1 is returned, meaning end of stream, when inputBuffer is empty and the engine is
      // finished or inbound is done, or when unwrap reports CLOSED.
      int result = -1;
      // A channel for which isInProgress is true refuses reads with ChannelClosedException.
      if (isInProgress())
        throw new ChannelClosedException();
      // A zero or negative length is logged and returns 0 without touching any buffer.
      if (length <= 0)
      {
        Log2.log((Object)new StringBuilder().append("{%]Vrh").append(length).append("{%]ZAR").toString(), 138, "{%]U2P");
        result = 0;
      }
      else
      {
        this.reader.expect(4);
        int start = buffer.length();
        // Buffered plaintext is served first, at most length bytes. If some remains, the reader is
        // rescheduled so the rest is picked up by the next read.
        if (!this.inputBuffer.isEmpty())
        {
          buffer.appendFrom(this.inputBuffer, length);
          if (this.inputBuffer.isEmpty())
            this.reader.done();
          else
            StateUpdater.reschedule(this.reader);
          result = buffer.length() - start;
          this.bytesRead += result;
        }
        else if ((!this.engine.isFinished()) && (!this.inboundDone))
        {
          // Unwrapping happens when the reader already has input ready or when readEncrypted pulls
          // more from the transport. Otherwise 0 is returned.
          if ((this.reader.isReady()) || (this.engine.readEncrypted(this.transport)))
          {
            this.engine.unwrapFrom(buffer);
            SSLEngineResult.Status status = this.engine.getLastResult().getStatus();
            if (status == SSLEngineResult.Status.OK)
            {
              int resultLength = buffer.length() - start;
              // One unwrap can produce more than length bytes, and the surplus goes back to
              // inputBuffer. For example, with length 100 and 160 bytes unwrapped, 60 are pushed
              // back and 100 are returned and added to bytesRead.
              if (resultLength > length)
              {
                pushBack(buffer, resultLength - length);
              }
              else
              {
                length = resultLength;
              }
              this.reader.done();
              this.bytesRead += length;
              result = length;
            }
            else if (status == SSLEngineResult.Status.CLOSED)
            {
              this.inboundDone = true;
            }
            else
            {
              // Statuses other than OK and CLOSED, such as buffer underflow, end the step with 0
              // bytes.
              this.reader.done();
              result = 0;
            }
          }
          else if (!this.engine.isFinished())
          {
            result = 0;
          }
        }
      }
      return result;
    }

    @Override
    protected void closeOutbound()
            throws IOException
    {
      // Runs only once, and later calls do nothing. When the reader is not attached, the close
      // handler fires now; otherwise it becomes the reader's callback.
      if (!this.outboundDone)
      {
        this.outboundDone = true;
        Preconditions.checkArgument((!this.reader.isBusy()));
        this.engine.closeOutbound();
        if (!this.reader.attached)
          this.errorHandler.fire();
        else
          this.reader.setCallback(this.errorHandler);
      }
    }

    SslStreamChannel(ConnectionContext context, ChannelHandler transport, SslSession engine)
    {
      super(context.config);
      this.transport = transport;
      this.engine = engine;
      this.inputBuffer = new RingBuffer();
      attach(transport);
    }

    @Override
    public int doWrite(ByteReader data)
            throws IOException
    {
      int result = 0;
      if (!isInProgress())
      {
        if (this.engine.isOutboundDone())
          throw new IOException("SSLStreamChannel.write(ob): outboundDone");
        // Encrypts only when there is data and the engine holds no pending outbound bytes. The
        // result is the plaintext consumed, for example 800 when 1000 bytes shrink to 200.
        if ((data.length() != 0) && (this.engine.getOutboundSize() == 0))
        {
          this.reader.expect(8);
          int prev = data.length();
          try
          {
            this.engine.wrapInto(data);
          }
          catch (SSLException e)
          {
            // An SSL failure moves the channel to 40104 before the exception is rethrown.
            applyState(40104);
            throw e;
          }
          this.reader.done();
          result = prev - data.length();
        }
      }
      return result;
    }

    @Override
    public boolean transfer(Program target, RingBuffer buffer, Connector4 connector)
    {
      boolean result = false;
      if (!isInProgress())
      {
        this.reader.trace("{%]CwU");
        // On the same program, the connector gets this channel as it is. Otherwise the transport
        // is detached and transferred with an SslTransferListener. On success this channel ends
        // with 40036; on failure the transport is adopted again.
        if (target == this.timer)
        {
          connector.accept(buffer, this);
          result = true;
        }
        else
        {
          SslTransferListener listener = new SslTransferListener(this, connector);
          detach(this.transport);
          if (this.transport.transfer(target, buffer, listener))
          {
            applyState(40036);
            result = true;
          }
          else
          {
            adopt((StateReader)this.transport);
          }
        }
      }
      return result;
    }

    private void unread(ByteSink data)
    {
      if (this.inputBuffer.isEmpty())
      {
        // When the buffer is empty, the data is copied in and the reader is marked done. In the
        // other case, checkArgument requires free capacity of at least the data length.
        this.inputBuffer.appendFrom(data);
        this.reader.done();
      }
      else
      {
        Preconditions.checkArgument(this.inputBuffer.capacity() - this.inputBuffer.length() >= data.length());
        this.inputBuffer.seek(this.inputBuffer.getOffset() - data.length());
      }
    }

    private SslStreamChannel(SslStreamChannel listener, ChannelHandler transport)
    {
      super(transport.getProgram());
      this.transport = transport;
      // The input buffer and the engine are shared with the old channel, and the flags, byte count
      // and host name are copied from it.
      this.inputBuffer = listener.inputBuffer;
      this.inboundDone = listener.inboundDone;
      this.outboundDone = listener.outboundDone;
      this.closeRequested = listener.closeRequested;
      this.bytesRead = listener.bytesRead;
      this.hostName = listener.hostName;
      this.engine = listener.engine;
      attach(transport);
      this.reader.done();
    }

    static OutboundCloseHandler errorHandlerOf(SslStreamChannel channel)
    {
      return channel.errorHandler;
    }

    @Override
    public ContainerNode getLocal()
    {
      return this.transport.getLocal();
    }

    @Override
    public int timeoutMillis()
    {
      // A fixed 30000 ms for every TLS channel, independent of the transport.
      return 30000;
    }

    static ChannelHandler transportOf(SslStreamChannel channel)
    {
      return channel.transport;
    }

    static boolean inboundDoneOf(SslStreamChannel channel)
    {
      return channel.inboundDone;
    }

    static void setCloseRequested(SslStreamChannel channel, boolean closeRequested)
    {
      channel.closeRequested = closeRequested;
    }

    static DelayedTask proxyTaskOf(SslStreamChannel channel)
    {
      return channel.proxyTask;
    }

    // Returns the surplus of a read to the front of the input buffer.
    private void pushBack(RingBuffer buffer, int count)
    {
      // The tail slice is taken before dropTail removes those bytes from the caller's buffer, so
      // this order matters.
      unread(buffer.slice(buffer.length() - count, count));
      buffer.dropTail((long)count);
    }

    static RingBuffer inputBufferOf(SslStreamChannel channel)
    {
      return channel.inputBuffer;
    }

    static boolean invokeFinish(SslStreamChannel channel, int code)
    {
      return channel.applyState(code);
    }

    @Override
    public boolean isReady2()
    {
      return this.transport.isConnected();
    }

    @Override
    public ContainerNode getRemote()
    {
      return this.transport.getRemote();
    }

    @Override
    protected ReadinessChannel delegate()
    {
      return this.reader;
    }

    @Override
    public Object getOption(int code, Object parameter)
    {
      return this.transport.getOption(code, parameter);
    }

    @Override
    protected void onStop()
    {
      this.proxyTask.cancel();
    }

    /**
     * Plaintext already decrypted and waiting in inputBuffer.
     */
    @Override
    public int available()
    {
      return this.inputBuffer.length();
    }

    @Override
    public void flush()
    {
      this.transport.flush();
    }

    @Override
    public Object setOption(int code, Object value)
    {
      return this.transport.setOption(code, value);
    }

    static ByteReader outboundOf(SslStreamChannel channel)
    {
      return SslSession.encryptedOutOf(channel.engine);
    }

    static boolean failWithCode(SslStreamChannel channel, int code)
    {
      return channel.applyState(code);
    }

    static boolean isReady2Of(SslStreamChannel channel)
    {
      return channel.isReady2();
    }

    static void setRegistered(SslStreamChannel channel, boolean registered)
    {
      channel.registered = registered;
    }

    static boolean closeRequestedOf(SslStreamChannel channel)
    {
      return channel.closeRequested;
    }

    static boolean outboundDoneOf(SslStreamChannel channel)
    {
      return channel.outboundDone;
    }

    SslStreamChannel(SslStreamChannel listener, ChannelHandler transport, SslStreamChannel unused)
    {
      this(listener, transport);
    }
}
