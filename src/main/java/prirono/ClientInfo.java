package prirono;

import prirono.util.DynamicByteBuffer;

/**
 * The sender's identity, written at the head of every body a log session posts, with the number
 * of that body.
 */
public final class ClientInfo implements LogRecordPacket
{
  public final String client;

  public final String programType;

  public final String version;

  public final String name;

  /** Number of the body this header goes into; 0 for the hello body. */
  private long nr;

  public ClientInfo(long clientId, String programType, String version, String name)
  {
    this.client = Long.toString(clientId);
    this.programType = programType;
    this.version = version;
    this.name = name;
  }

  public void setNr(long nr)
  {
    this.nr = nr;
  }

  @Override
  public int encodeTo(DynamicByteBuffer buffer, long timestamp)
  {
    // Same layout as the other packets: kind, a length placeholder patched at the end, fields.
    int length = 0;
    length += buffer.writeShort(getKind());
    length += buffer.writeInt(0);
    int start = buffer.writeCount() - 4;
    length += buffer.writeLong(nr);
    length += buffer.writeLong(timestamp);
    length += buffer.writeUtf(client);
    length += buffer.writeUtf(programType);
    length += buffer.writeUtf(version);
    length += buffer.writeUtf(name);
    buffer.putInt(start, length);
    return length;
  }

  /**
   * Kind 5, one of the kinds the formatter prints nothing for.
   */
  @Override
  public short getKind()
  {
    return 5;
  }

  @Override
  public int getCode()
  {
    return 0xF;
  }
}
