package prirono.util;

/**
 * Bytes of known length. ByteArrayHolder and RingBuffer implement it, and FrameBuilder returns it.
 */
public interface ByteData
{
  int length();
}
