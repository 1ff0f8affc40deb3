/*
 * Drives an SSLEngine over non-blocking transports, holding encrypted bytes in two RingBuffers.
 * readEncrypted or queueEncrypted fill encryptedIn and unwrapFrom consumes it; wrapInto fills
 * encryptedOut, and flushEncryptedTo or the wrapTo task drains it. BufferWindow objects expose
 * ring contents as ByteBuffers for each engine call and are released afterwards. phase starts at 0
 * for servers and 1 for clients: queueEncrypted moves 0 to 1, readFrom and wrapTo require 1, and
 * finishHandshake moves 1 to 2. All instances share one static ByteBuffer for calls that pass no
 * plaintext buffer.
 */
package prirono;

import java.io.IOException;
import java.nio.ByteBuffer;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLException;
import prirono.util.BufferWindow;
import prirono.util.ByteReader;
import prirono.util.ArrayCopyable;
import prirono.util.RingBuffer;
import prirono.util.BufferWindow;

/**
 * Handles SSL engine with buffering to help with asynchronous I/O.
 */

public final class
  SslSession
{
  private static ByteBuffer sharedAppBuffer;

  private static final Monitor logger = Monitor.monitorOf("{%]x+T");

  private SSLEngineResult lastResult;

  private final BufferWindow appInputBuffer;

  private final BufferWindow appOutputBuffer;

  private final BufferWindow netOutputBuffer;

  private final BufferWindow netInputBuffer;

  private final SSLEngine engine;

  private final String roleTag;

  private final int appBufferLimit;

  private final int packetSize;

  /**
   * Encrypted data waiting to be written.
   */

  private final RingBuffer encryptedOut;

  /**
   * Encrypted data read but not yet unwrapped.
   */

  private final RingBuffer encryptedIn;

  private int phase;

  /**
   * Set from each readLimited call in readEncrypted: true when the provider returned -1, false
   * otherwise.
   */
  private boolean finished;

  /**
   * Encrypted byte count at the last BUFFER_UNDERFLOW. Input counts as pending only once more than
   * this is buffered, and an OK unwrap resets it to 0.
   */
  private int underflowNeeded;

  /**
   * Configures framed SSL engine for client or server.
   */

  SslSession(
    final SSLContext context,
    final boolean server)
  {
    encryptedIn = new RingBuffer();
    encryptedOut = new RingBuffer();

    phase = (server ? 0 : 1);

    roleTag = (server ? "[server] " : "[client] ");

    // The starting result matches the first handshake step: a server must unwrap first and a
    // client must wrap first.
    lastResult = new SSLEngineResult(SSLEngineResult.Status.OK, (server ? SSLEngineResult.HandshakeStatus.NEED_UNWRAP : SSLEngineResult.HandshakeStatus.NEED_WRAP), 0, 0);

    // The engine is created while holding the context's monitor.
    synchronized (context)
    {
      engine = context.createSSLEngine();
    }

    engine.setUseClientMode(!server);

    if (server)
    {
      // Servers require clients to present certificates.
      engine.setNeedClientAuth(true);
    }

    packetSize = engine.getSession().getPacketBufferSize();

    netInputBuffer = new BufferWindow(packetSize);
    netOutputBuffer = new BufferWindow(packetSize);

    final int appBufferSize = engine.getSession().getApplicationBufferSize();

    appOutputBuffer = new BufferWindow(appBufferSize);
    appInputBuffer = new BufferWindow(appBufferSize);

    // Caps buffered encrypted input at one packet plus 32768 bytes.
    appBufferLimit = packetSize + 32768;

    // The shared buffer is created once, under the logger's monitor, and sized by the application
    // buffer size of the first session created.
    synchronized (logger)
    {
      if (sharedAppBuffer == null)
      {
        sharedAppBuffer = ByteBuffer.allocate(appBufferSize);
      }
    }
  }

  boolean
    flushEncryptedTo(
      final ChannelHandler writer)
      throws IOException
  {
    if (encryptedOut.isEmpty())
    {
      return true;
    }

    // Starting a write while the writer is still busy throws SelectorClosedException.
    if (writer.isInProgress())
    {
      throw new SelectorClosedException();
    }

    writer.read((ByteReader) encryptedOut);

    // True only if everything was written; a partial write leaves the rest for a later call.
    return encryptedOut.isEmpty();
  }

  void
    closeOutbound()
  {
    engine.closeOutbound();
  }

  SSLEngineResult
    getLastResult()
  {
    Preconditions.checkArgument(lastResult != null);
    return lastResult;
  }

  boolean
    isFinished()
  {
    return finished;
  }

  boolean
    hasPendingClose()
  {
    return finished && !hasPendingInput();
  }

  void
    queueEncrypted(
      final RingBuffer other)
  {
    Preconditions.checkArgument(phase == 0);

    encryptedIn.fillFrom((ArrayCopyable) other);

    phase = 1;
  }

  int
    getOutboundSize()
  {
    return encryptedOut.length();
  }

  boolean
    hasPendingInput()
  {
    // E.g. after an underflow with 50 bytes buffered, 50 bytes is not enough, but 51 or more is.
    return encryptedIn.length() > underflowNeeded;
  }

  /**
   * Returns a task reading encrypted input.
   */

  SequentialTaskRunner
    readFrom(
      final ChannelHandler provider,
      final int limit)
  {
    Preconditions.checkArgument(phase == 1);
    final BufferedStream result = new BufferedStream(provider, encryptedIn, 1, 100000);
    result.setTimeout(limit);
    return result;
  }

  /**
   * Reads encrypted input from the provider unless enough is already buffered, and returns whether input is pending.
   */

  boolean
    readEncrypted(
      final ChannelHandler provider)
      throws IOException
  {
    final int startLength = encryptedIn.length();

    // New data is read only when the buffered input cannot yet make progress.
    if (hasPendingInput() == false)
    {
      if (provider.isInProgress())
      {
        throw new SelectorClosedException();
      }

      // Reads at most the room left below appBufferLimit.
      finished = -1 == provider.readLimited(encryptedIn, appBufferLimit - encryptedIn.length());
    }

    return hasPendingInput();
  }

  /**
   * Returns a task writing encrypted output.
   */

  SequentialTaskRunner
    wrapTo(
      final ChannelHandler other,
      final int blockCount)
  {
    Preconditions.checkArgument(phase == 1);

    final StreamWriter task = new StreamWriter(other, encryptedOut);
    task.setTimeout(blockCount);
    return task;
  }

  SslSession
    finishHandshake()
  {
    Preconditions.checkArgument(phase == 1);
    phase = 2;
    return this;
  }

  boolean
    isOutboundDone()
  {
    return engine.isOutboundDone();
  }

  /**
   * Wraps plaintext into the outgoing encrypted buffer.
   *
   * @param plainReader Plaintext source; may be null.
   */

  void
    wrapInto(
      final ByteReader plainReader)
      throws SSLException
  {
    // The shared buffer must be empty on entry; wrapping with null plaintext, as in handshake
    // steps, reads from it.
    Preconditions.checkArgument(sharedAppBuffer.position() == 0);
    // Output is produced only after all earlier encrypted output has been flushed.
    Preconditions.checkState(encryptedOut.isEmpty());

    try
    {
      lastResult = engine.wrap(plainReader == null ? sharedAppBuffer : appInputBuffer.getBuffer((RingBuffer) plainReader), netOutputBuffer.getBuffer(encryptedOut));

      // An overflow here fails the precondition check instead of being retried with a larger
      // buffer.
      Preconditions.checkArgument(lastResult.getStatus() != SSLEngineResult.Status.BUFFER_OVERFLOW);
    }
    finally
    {
      if (plainReader != null)
      {
        appInputBuffer.release();
      }

      netOutputBuffer.release();

      final String result = lastResult.toString().replace('\n', ' ');
    }
  }

  /**
   * Unwraps buffered encrypted input into the given plaintext sink.
   *
   * @param plainReader Plaintext sink; may be null.
   */

  void
    unwrapFrom(
      final RingBuffer plainReader)
      throws SSLException
  {
    Preconditions.checkArgument(sharedAppBuffer.position() == 0);

    final ByteBuffer pBuffer = plainReader == null ? sharedAppBuffer : appOutputBuffer.getBuffer(plainReader);

    try
    {
      final ByteBuffer nBuffer = netInputBuffer.getBuffer(encryptedIn);
      try
      {
        lastResult = engine.unwrap(nBuffer, pBuffer);

        if (lastResult.getStatus() == SSLEngineResult.Status.BUFFER_OVERFLOW)
        {
          // An overflow fails with the buffer capacity and remaining space, plus the sink's length
          // and capacity when a sink was given.
          Preconditions.checkArgumentMessage(false, pBuffer.capacity() + " " + pBuffer.remaining() + (plainReader == null ? "" : " " + plainReader.length() + " " + plainReader.capacity()));
        }

        if (lastResult.getStatus() == SSLEngineResult.Status.OK)
        {
          underflowNeeded = 0;
        }
        else if (lastResult.getStatus() == SSLEngineResult.Status.BUFFER_UNDERFLOW)
        {
          // Records the current amount so that hasPendingInput reports false until more bytes
          // arrive.
          underflowNeeded = encryptedIn.length();
        }
      }
      finally
      {
        netInputBuffer.release();

        final String result = lastResult.toString().replace('\n', ' ');
      }
    }
    finally
    {
      if (plainReader != null)
      {
        appOutputBuffer.release();
      }
      else
      {
        // Output unwrapped into the shared buffer is discarded; clearing it also resets the
        // position to 0, as the next precondition check requires.
        sharedAppBuffer.clear();
      }
    }
  }

  Runnable
    getDelegatedTask()
  {
    // Returns the engine's next delegated task, or null when there is none; the caller runs these
    // when the handshake status asks for a task.
    return engine.getDelegatedTask();
  }

  /**
   * The encrypted output still waiting to go to the transport.
   */
  static RingBuffer
    encryptedOutOf(
      final SslSession session)
  {
    return session.encryptedOut;
  }
}
