package prirono;

/**
 * A {@link LogRecordPacket} of kind 4.
 */
public final class EncodedMessage implements LogRecordPacket
{
  public final String user;

  public final String server;

  public final String label;

  private final long expiry;

  /** If set, {@link #expiry} is an absolute time rather than an offset. */
  private final boolean absolute;

  @Override
  public int encodeTo(prirono.util.DynamicByteBuffer buffer,long timestamp)
  {
    // The length counts every byte written, including the kind and the length field itself.
    int length = 0;
    length += buffer.writeShort(4);
    length += buffer.writeInt(0);
    // start points at the 4-byte placeholder just written, which setIntAt fills in at the end.
    int start = buffer.writeCount() - 4;
    length += buffer.writeLong(expiryAt(timestamp));
    length += buffer.writeUtf(server);
    length += buffer.writeUtf(user);
    length += buffer.writeUtf(key);
    length += buffer.writeUtf(label);
    buffer.putInt(start,length);  // fills in the length placeholder written above
    return length;
  }
 
  private EncodedMessage(long offset,String key,String user,String server,String label)
  {
    // The only constructor sets absolute, so expiryAt always returns the stored value unchanged.
    this.expiry = offset;
    this.absolute = true;
    this.key = key;
    this.user = user;
    this.server = server;
    this.label = label;
  }

  /**
   * @return the expiry time, relative to {@code now} unless it is absolute
   */
  public long expiryAt(long now)
  {
    return absolute ? expiry : expiry + now;
  }

  public EncodedMessage(AddressProvider provider)
  {
    // The session start time is used as the expiry, and the label is empty.
    this(SessionInfo.getStartTime(),provider.getVersion(),provider.getName(),LogUtil.systemInfo(),"");
  }

  @Override
  public short getKind()
  {
    return 0x04;
  }

  public final String key;

  @Override
  public int getCode()
  {
    return 0xF;
  }
}
