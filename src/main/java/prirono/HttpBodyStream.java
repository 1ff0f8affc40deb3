/*
 * Parses HTTP messages from a socket through a shared buffer, in three phases kept in readState.
 * readOnce and readResponse parse a header in phase 0; a message with a body moves to phase 1,
 * where readLimited serves body bytes until the parser reports the end and the stream returns to
 * phase 0 for the next message. Socket bytes reach the buffer through the StreamPump held in
 * updater, which calls the registered listener while data or end of stream is pending. Whenever a
 * listener is set, the socket's read handler is sinkListener. extractSocket leaves phase 2 for
 * good and hands the socket, plus any buffered bytes, to the caller.
 */
package prirono;

/**
 * Reads HTTP messages and their bodies from a socket.
 */
public final class HttpBodyStream extends SequentialTaskRunner implements ChannelHandle {

  /**
   * Phase 0 waits for a message header and phase 1 is inside a body. Phase 2 is final: end of
   * stream or an extracted socket. readOnce acts only in 0 and readLimited only in 1.
   */
  private int                readState    = 0;

  public HttpBodyStream(ChannelHandler socket, final boolean isRequest) {
    // The default header limit is 1 << 16 = 65536 bytes.
    this(socket, isRequest, 1 << 16);
  }

  public HttpBodyStream(ChannelHandler socket, final boolean isRequest, int maxHeaderSize) {
    super(socket.getScheduler());
    attach(socket);
    this.socket = socket;
    // readyCallback stays registered with the socket until extraction removes it.
    socket.submit(readyCallback);
    // The parser reads from the same buffer that addChunk and readSocket fill.
    this.reader = new HttpResponseParser(buffer, isRequest, maxHeaderSize);
    setReadHandler(new ResetListenerTask(this));
  }

  public ChannelHandler extractSocket(prirono.util.RingBuffer residue) {
    // While a message is in progress, the socket is not handed out; the caller gets a NullChannel
    // carrying an error instead.
    if (isInProgress()) {
      return new NullChannel(timer, ProxyError.wrap(this));
    } else {
      if (residue != null) {
        if (readState == 1 && reader.getState() == 3) {
          // Extraction is refused unless the remaining body ends within two short reads
          boolean bodyEnded = false;
          try {
            // The probes read into throwaway buffers, so any body bytes read here are discarded. A
            // parse error leaves bodyEnded false, which also refuses extraction.
            int i = reader.read(new prirono.util.RingBuffer(), 100);
            bodyEnded = i < 0 || reader.read(new prirono.util.RingBuffer(), 100) < 0;
            if (!bodyEnded) {
              Log2.log((Object) ("{%]xrd" + this + "{%]2nC"), 5, "{%]gbI");
            }
          } catch (prirono.util.LocatedException err) {
            Log2.log(err, "{%]Y71", 12, "{%]gbI");
          }
          if (!bodyEnded) {
            // The extracted outcome is adopted even when extraction is refused.
            adoptOutcome(extractedMessage);
            return new NullChannel(timer, ProxyError.create(40104, "Cannot extract socket during chunked read"));
          }
        }
        // Bytes already buffered but not yet parsed go to the caller, so it can keep parsing where
        // this stream stopped.
        residue.appendFrom((prirono.util.ByteReader) buffer);
      }
      // Phase 2 is set and every hook on the socket is unhooked before it is returned, so this
      // stream no longer reacts to its events.
      readState = 2;
      socket.clearReadHandler(sinkListener);
      socket.remove(readyCallback);
      detach(socket);
      adoptOutcome(extractedMessage);
      return socket;
    }
  }

  public Object getProperty(final int optionId, final Object arg) {
    return socket.getOption(optionId, arg);
  }

  public ContainerNode getLocalEndpoint() {
    return socket.getLocal();
  }

  public ContainerNode getEndpoint() {
    return socket.getRemote();
  }

  public void append(final prirono.util.ByteReader data) {
    // Empty input is ignored so that readable is not set and the pump is not scheduled for
    // nothing.
    if (!data.isEmpty()) {
      addChunk(data);
    }
  }

  @Override
  public void setReadHandler(final Stoppable listener) {
    // Replacing a different listener only logs it. Scheduling the pump delivers data already
    // buffered without waiting for new socket input.
    if (!isInProgress()) {
      if (this.listener != null && this.listener != listener) {
        Log2.log((Object) (this.listener + "{%]5R4" + this + "{%]osd" + listener), 5, "{%]gbI");
      }
      this.listener = listener;
      socket.setReadHandler(sinkListener);
      updater.schedule();
    }
  }

  @Override
  public void clearReadHandler(final Stoppable listener) {
    // A null argument, the current listener or an empty slot clears. Setting inCallback tells
    // detachListener that the listener acted during its callback. A mismatched listener is only
    // logged and stays set.
    if (listener == null || this.listener == listener || this.listener == null) {
      inCallback = true;
      this.listener = null;
      if (socket.isReadInterested()) {
        socket.clearReadHandler(sinkListener);
      }
    } else {
      Log2.log((Object) ("{%]V5v" + listener + "{%]Eoe" + this.listener), 5, "{%]gbI");
    }
  }

  public HttpMessage readNextResponse() {
    return readResponse(false);
  }

  /**
   * Calls the current listener. If onReadyToRead() neither read nor cleared (inCallback still
   * false) and the listener is unchanged, it is dropped. This keeps StreamPump from looping on
   * it. Returns true whenever a listener was present.
   */
  private boolean detachListener() {
    if (this.listener != null) {
      final Stoppable oldListener = this.listener;
      inCallback = false;
      oldListener.onReadyToRead();
      if (!inCallback && oldListener == listener) {
        Log2.log((Object) ("{%]iF4" + oldListener + "{%]bnR" + this + "{%]vbJ"), 5, "{%]gbI");
        this.listener = null;
        socket.clearReadHandler(sinkListener);
      }
      return true;
    } else {
      return false;
    }
  }

  public DataChannel getConnection() {
    return socket;
  }

  // Listener api

  @Override
  public String toString() {
    return "{%]zdv" + socket.getRemote() + "{%]qxX" + socket.getLocal() + "{%]ZQx";
  }

  @Override
  public boolean isReadInterested() {
    // Reports whether a listener is registered here, not the socket's own interest.
    return this.listener != null;
  }

  // API

  @Override
  public int read(prirono.util.RingBuffer data) {
    // Reads at most 100000 bytes per call.
    return readLimited(data, 100000);
  }

  @Override
  public int readLimited(prirono.util.RingBuffer data, int limit) {
    // Returns -1 outside the body phase. A negative limit reads nothing and returns 0.
    if (readState != 1) {
      return -1;
    } else if (limit >= 0) {
      inCallback = true;
      int n;
      try {
        n = reader.read(data, limit);
      } catch (prirono.util.LocatedException err) {
        // A parse error moves the stream to the error state 40104 and reports 0 bytes.
        applyState(40104);
        return 0;
      }
      if (n > 0) {
        return n;
      } else {
        // The body has ended: the stream goes back to phase 0, and readable is kept true if the
        // buffer already holds the next message.
        if (n < 0) {
          readable = !buffer.isEmpty();
          readState = 0;
          return -1;
        } else {
          readable = false;
          if (eof) {
            readState = 2;
            // At end of stream with nothing parsed, an ended socket passes its own ending on.
            // Otherwise leftover unparsed bytes end the stream with 40103.
            if (socket.hasEnded()) {
              addChunk(fetchChunk(socket, "socket"));
            } else {
              if (!buffer.isEmpty()) {
                addChunk(errorChunk(40103));
              }
            }
            // After end of stream, -1 is returned only when the parser state is 1; otherwise the
            // caller sees 0.
            if (reader.getState() == 1) {
              return -1;
            }
          }
        }
      }
    }
    return 0;
  }

  public HttpMessage readOnce(boolean block) {
    if (readState != 0) {
      return null;
    } else {
      inCallback = true;
      HttpMessage message;
      try {
        // Returns null while no complete header is buffered; at end of stream the same ending as
        // in readLimited applies.
        message = reader.readResponse(block);
      } catch (prirono.util.LocatedException err) {
        Log2.log((Object) ("{%]JLY" + this + "{%]mcw" + err.getMessage()), 15, "{%]gbI");
        applyState(40104);
        return null;
      }
      if (message == null) {
        readable = false;
        if (eof) {
          readState = 2;
          if (socket.hasEnded()) {
            addChunk(fetchChunk(socket, "socket"));
          } else {
            if (!buffer.isEmpty()) {
              addChunk(errorChunk(40103));
            }
          }
        }
        return null;
      } else {
        // A parser state other than 0 means a body follows, so body reads are enabled. A message
        // without a body leaves the stream in phase 0.
        if (reader.getState() != 0) {
          readState = 1;
        }
        readable = !buffer.isEmpty();
        return message;
      }
    }
  }

  public HttpMessage readResponse(boolean block) {
    HttpMessage message;
    do {
      message = readOnce(block);
      if (readState != 0 || !(message instanceof HttpResponse)) {
        break;
      }
      HttpResponse response = (HttpResponse) message;
      // Responses below 200 are logged and skipped. For example, a 100 followed by a 200 returns
      // the 200. The loop also stops on null, on a request, or once a body phase starts.
      if (response.getStatusCode() >= 200) {
        break;
      } else {
        Log2.log((Object) ("{%]mPp" + response.getStatusLine() + "{%]GGu" + socket), 15, "{%]gbI");
      }
    } while (true);

    return message;
  }

  public void handleResponse(HttpMessage response) {
    // Body reading starts only if the parser accepts the response and expects a body.
    if (reader.beginResponse(response) && reader.getState() != 0) {
      this.readState = 1;
    }
  }

  private int readSocket(int limit) {
    int res = socket.readInto(buffer, limit);
    // -1 is end of stream: the socket read handler is cleared and eof is set, so the pump and
    // later reads finish the stream.
    if (res == -1) {
      socket.clearReadHandler(sinkListener);
      eof = true;
    }
    return res;
  }

  private static final KeyedValue extractedMessage = ProxyError.create(40036, "Socket was extracted");

  private final Runnable    readyCallback      = new SocketOpener(this);


  private final DelayedTask  updater = new StreamPump(this, this);
  private final ChannelHandler     socket;
  private final HttpResponseParser            reader;

  private void addChunk(prirono.util.ByteReader chunk) {
    buffer.appendFrom(chunk);
    // readable and the scheduled pump make sure the listener is called for the new bytes.
    readable = true;
    updater.schedule();
  }

  /**
   * At end of stream: ends this stream as the failed socket did, under the given name.
   */
  private Runnable fetchChunk(final ChannelHandler from, final String name) {
    return createTask(from, name);
  }

  /**
   * At end of stream with unparsed bytes left: ends this stream with the code.
   */
  private Runnable errorChunk(final int code) {
    return createTaskFor(code);
  }

  /**
   * Applies the end of the stream, then schedules the pump so the listener observes it.
   */
  private void addChunk(final Runnable end) {
    end.run();
    updater.schedule();
  }

  private boolean    eof          = false;

  private final Stoppable        sinkListener = new WriteReadyHandler(this);

  private Stoppable listener     = null;

  private boolean              readable     = false;

  /**
   * Set by any read or clear, so detachListener can tell whether a listener callback made
   * progress.
   */
  private boolean        inCallback   = false;

  private final prirono.util.RingBuffer buffer       = new prirono.util.RingBuffer();

  static Runnable createRunnable(HttpBodyStream stream, StateReader value, String key) {
    return stream.createTask(value, key);
  }

  /**
   * These static accessors let StreamPump reach the private state of this class.
   */
  static boolean isReadable(HttpBodyStream conn) {
    return conn.readable;
  }

  static boolean isDataPending(HttpBodyStream input) {
    return input.hasPendingData();
  }

  static boolean isEof(HttpBodyStream conn) {
    return conn.eof;
  }

  static void setReadable(HttpBodyStream stream, boolean value) {
    stream.readable = value;
  }

  static boolean tryDetachListener(HttpBodyStream stream) {
    return stream.detachListener();
  }

  private boolean hasPendingData() {
    // End of stream counts as pending, so the listener is still called once to observe it.
    return eof || readable;
  }


  public int getState() {
    return readState;
  }

  public Program getExecutor() {
    return timer;
  }

  /**
   * True once the final read phase is reached.
   */
  public boolean isComplete() {
    return readState == 2;
  }

  /**
   * Clears the given listener; null clears whatever listener is set.
   */
  void resetListener(final Stoppable listener) {
    clearReadHandler(listener);
  }

  static Stoppable getListener(HttpBodyStream io) {
    return io.listener;
  }

  static ChannelHandler getSocket(HttpBodyStream stream) {
    return stream.socket;
  }

  static Stoppable getSinkListener(HttpBodyStream stream) {
    return stream.sinkListener;
  }

  static int readFrom(HttpBodyStream conn, int limit) {
    return conn.readSocket(limit);
  }

  static DelayedTask getUpdater(HttpBodyStream task) {
    return task.updater;
  }


}
