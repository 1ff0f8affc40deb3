/*
 * Appends source to target as one packet. It reserves header space, then stores the payload raw
 * for mode 0 or gzip-compressed for mode 1. Finally it writes a header back at the starting
 * position with the length and mode.
 */
package prirono;

import java.io.IOException;
import prirono.util.DynamicByteBuffer;
import prirono.util.BinaryUtil;

public final class StreamCopier {
  public static void copyStream(DynamicByteBuffer target, DynamicByteBuffer source, byte mode) {
    int writeCount = target.writeCount();
    try {
      // room for the packet header written below
      target.reserve(14);
      if (mode == (byte) 1) {
        BinaryUtil.gzipCompress(source, target);
      } else if (mode == (byte) 0) {
        source.copyTo(target);
      } else {
        Log2.log((Object) new StringBuilder("{%]Ok/").append((int) mode).append("{%]4ie").toString(), 5, "{%]kJ5");
        source.copyTo(target);
        mode = (byte) 0;
      }
      PacketHeader.writeHeaderAt(target, writeCount, target.writeCount() - writeCount, (byte) 0, mode);
    } catch (IOException e) {
      Preconditions.checkArgumentMessage(false, new StringBuilder("{%]X1x\n").append(e).toString());
    }
  }
}
