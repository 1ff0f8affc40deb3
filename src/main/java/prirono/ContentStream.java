/*
 * Reads and checks the header of an incoming content stream, then records the announced size and
 * whether the stream is complete, still open or failed. Kind 1 streams have no header: begin takes
 * the size given at construction and moves straight to state 40001. Other kinds attach a
 * BufferedStream and start it with a FrameHeaderHandler as its listener. The static helpers give
 * package code access to validate, applyState and adopt. validate expects a kind byte, a param
 * int, a size int and a state byte, the same layout StreamParams writes.
 */
package prirono;

import prirono.util.ByteReader;
import prirono.util.EndOfInputException;

public final class ContentStream extends SequentialTaskRunner
{
  private boolean complete;
  private long bytesSent;
  private boolean failed;
  final StreamParams params;
  private long expected;
  private ChannelHandle source;
  
  static boolean checkHeader(ContentStream stream, StateReader reason)
  {
    return stream.adopt(reason);
  }
  
  /**
   * Returns true only if every field reads, the kind and param match the params, the size matches
   * a non-negative expected, and the state byte is 0, 1 or 2. State 0 sets complete and state 2
   * sets failed; state 1 sets neither. Any mismatch or early end of input is logged and gives
   * false. bytesSent keeps the size read from the header even when a later check fails.
   */
  private boolean validate(ByteReader body)
  {
    boolean ok = false;
    try {
      int kind = body.read();
      if (kind != StreamParams.getKind(this.params)) {
        Log2.log((Object) new StringBuilder().append("{%]WqI").append(kind).append("{%]Vn5").append(StreamParams.getKind(this.params)).toString(), 10, "{%]kIw");
        return ok;
      }
    } catch (EndOfInputException exception) {
      Log2.log(exception, "{%]y2k", 10, "{%]kIw");
      return ok;
    }
    try {
      int param = body.readInt();
      if (param != StreamParams.getParam(this.params)) {
        Log2.log((Object) new StringBuilder().append("{%]wMw").append(param).append("{%]Rmz").append(StreamParams.getParam(this.params)).toString(), 10, "{%]kIw");
        return ok;
      }
    } catch (EndOfInputException exception) {
      Log2.log((Object) "{%]upU", 10, "{%]kIw");
      return ok;
    }
    try {
      this.bytesSent = body.readInt();
      // A negative expected means any announced size is accepted. With expected 100, a header size
      // of 100 passes and a size of 90 fails, leaving bytesSent at 90.
      if ((this.expected > -1L) && (this.bytesSent != this.expected)) {
        Log2.log((Object) new StringBuilder().append("{%]LEL").append(this.bytesSent).append("{%]pNZ").append(this.expected).toString(), 10, "{%]kIw");
        return ok;
      }
    } catch (EndOfInputException exception) {
      Log2.log((Object) "{%]0WB", 10, "{%]kIw");
      return ok;
    }
    try {
      int state = body.read();
      this.complete = (state == 0);
      this.failed = (state == 2);
      // An unknown state byte such as 3 leaves complete and failed both false and returns false.
      if (!this.complete && !this.failed && state != 1) {
        Log2.log((Object) new StringBuilder().append("{%]aqV").append(state).append("{%]Bvu").toString(), 10, "{%]kIw");
      } else {
        ok = true;
      }
    } catch (EndOfInputException exception) {
      Log2.log((Object) "{%]mr9", 10, "{%]kIw");
    }
    return ok;
  }

  /**
   * The third argument is the expected size, not a count of bytes already sent; it is stored as
   * expected.
   */
  public ContentStream(StreamParams params, ChannelHandle source, long bytesSent)
  {
    super(source.getScheduler());
    this.params = params;
    this.expected = bytesSent;
    this.source = source;
  }
  
  static boolean checkCode(ContentStream stream, int code) { return stream.applyState(code);
  }
  
  static boolean checkBuffer(ContentStream stream, ByteReader body) {
    return stream.validate(body);
  }
  
  @Override
  protected void begin()
  {
    // Kind 1: the expected size becomes the result directly, and a size of 0 is flagged as failed.
    if (StreamParams.getKind(this.params) == 1)
    {
      this.bytesSent = this.expected;
      if (this.bytesSent == 0L) {
        this.failed = true;
      }
      applyState(40001);
    }
    else
    {
      // The buffered stream is attached and given its listener before it is started.
      BufferedStream buffered = new BufferedStream(this.source, 10);
      attach(buffered);
      buffered.setListener(new FrameHeaderHandler(this, buffered));
      
      buffered.start();
    }
  }
  
  public boolean isComplete() {
    return this.complete;
  }
  
  public long getBytesSent() {
    return this.bytesSent;
  }
  
  public boolean isFailed() {
    return this.failed;
  }

  static boolean handleResult(ContentStream stream, BufferedStream result) {
    return stream.adopt(result);
  }

  /**
   * Kind 1 carries a bare frame with no header.
   */
  public boolean isFrame() {
    return StreamParams.getKind(this.params) == 1;
  }

  /**
   * A failed header (or a kind 1 frame of zero bytes) leaves nothing more to come.
   */
  public boolean isEndOfStream() {
    return this.failed;
  }

  /**
   * The body size the header announced.
   */
  public long getExpected() {
    return this.bytesSent;
  }
}
