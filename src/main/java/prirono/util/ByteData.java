package prirono.util;

/**
 * Declares no methods. ByteArrayHolder implements it, and FrameBuilder returns it.
 */
public interface ByteData
{
}
