/*
 * Holds a stream's kind (1 or 2) and parameter and builds its framing. Kind 2 data is framed with
 * a 10-byte header: the kind byte, the parameter int, the length int and a state byte. Kind 1 data
 * is copied with no header. Three prebuilt kind 2 headers carry state 2 with length 0, state 0
 * with length 0, and state 1 with length -1; kind 1 uses empty sequences for all three.
 * createContent makes the ContentStream that reads such frames back.
 */
package prirono;

import prirono.util.ByteReader;
import prirono.util.ByteSequence;
import prirono.util.ByteSink;
import prirono.util.RingBuffer;

public final class StreamParams
{
  private int kind;
  private int param;
  private ByteSequence readState;
  private ByteSequence writeState;
  private ByteSequence ackState;
  
  public StreamParams(int kind, int param)
  {
    // A kind outside 1 and 2 fails the state check.
    if ((kind <= 0) || (kind > 2)) {
      Preconditions.checkStateMessage(false, new StringBuilder().append("{%]r1/").append(kind).append("{%]Skh").toString());
    }
    this.kind = kind;
    this.param = param;
    if (this.kind < 2)
    {
      this.readState = ByteReader.EMPTY;
      this.writeState = ByteReader.EMPTY;
      this.ackState = ByteReader.EMPTY;
    }
    else
    {
      RingBuffer y1 = new RingBuffer(10);
      y1.writeByte(this.kind);
      y1.writeInt(this.param);
      y1.writeInt(0);
      y1.writeByte(2);
      this.readState = y1;
      
      RingBuffer y2 = new RingBuffer(10);
      y2.writeByte(this.kind);
      y2.writeInt(this.param);
      y2.writeInt(0);
      y2.writeByte(0);
      this.writeState = y2;
      
      RingBuffer y3 = new RingBuffer(10);
      y3.writeByte(this.kind);
      y3.writeInt(this.param);
      y3.writeInt(-1);
      y3.writeByte(1);
      this.ackState = y3;
    }
  }
  
  public ByteReader frame(ByteReader p, int length) {
    ByteSink sink;
    RingBuffer view;
    if (this.kind < 2)
    {
      // A zero-length kind 1 frame reuses the shared empty reader instead of allocating a buffer.
      if (length == 0) {
        sink = ByteReader.EMPTY;
      } else {
        view = new RingBuffer(length);
        sink = view;
        view.appendFrom(p, length);
      }
    }
    else
    {
      // Makes room for the 10 header bytes plus the payload, so length 100 gives a 110-byte buffer
      // whose size field is 100. Every data frame is marked with state 1.
      view = new RingBuffer(length + 10);
      sink = view;
      
      view.writeByte(this.kind);
      view.writeInt(this.param);
      view.writeInt(length);
      view.writeByte(1);
      
      view.appendFrom(p, length);
    }
    return sink;
  }
  
  public ByteSequence getWriteState()
  {
    return this.writeState;
  }
  
  static int getKind(StreamParams streamParams) { return streamParams.kind; }

  static int getParam(StreamParams streamParams)
  {
    return streamParams.param;
  }
  
  public ContentStream createContent(ChannelHandle handle, long expected)
  {
    // For kind 2, the 10 header bytes are taken off a positive expected total, so ContentStream
    // checks the body size alone: 110 becomes 100. Zero or a negative value is passed unchanged.
    return this.kind == 1 ? 
      new ContentStream(this, handle, expected) : 
      new ContentStream(this, handle, expected > 0L ? expected - 10L : expected);
  }
  
  public ByteSequence getReadState() {
    return this.readState;
  }
}
