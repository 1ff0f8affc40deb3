package prirono.util;

/**
 * Redeclares the ByteWriter writes without adding methods; transferTo is inherited.
 */
public interface ExtendedByteWriter extends ByteWriter {
    @Override
    int writeBytes(byte[] buffer);
    @Override
    int writeBytes(byte[] buf, int i, int len);
    @Override
    int writeByte(int data);
}
