package prirono.util;

import prirono.HostPort2;

public final class FrameBuilder
{

  // Leading 3, then the low 40 bits of seq, least significant byte first, then the body.
  public static ByteData frame(final byte[] body,final long seq)
  { final RingBuffer ans = new RingBuffer();
    ans.writeByte(3);
    ans.writeByte((byte) (seq&0xff));
    ans.writeByte((byte) ((seq>>8)&0xff));
    ans.writeByte((byte) ((seq>>16)&0xff));
    ans.writeByte((byte) ((seq>>24)&0xff));
    ans.writeByte((byte) ((seq>>32)&0xff));
    ans.writeBytes(body);
    return new ByteArrayHolder(ans.copyBytes()); };

  public static byte[] toBytes(final HostPort2 theValue) { return theValue.toBytes(); };
  
}
