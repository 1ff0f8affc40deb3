package prirono.util;

/**
 * Redeclares the ByteWriter writes without adding methods; writeFrom is inherited.
 */
public interface ExtendedByteWriter extends ByteWriter {
    @Override
    int write(byte[] buffer);
    @Override
    int writeRange(byte[] buf, int i, int len);
    @Override
    int writeByte(int data);
}
