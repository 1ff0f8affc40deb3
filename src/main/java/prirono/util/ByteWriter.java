/*
 * Byte sink accepting one byte, an array, a slice or an ItemRanker's contents.
 */
package prirono.util;

public interface ByteWriter {
    int writeAllFrom(ItemRanker source);
    int writeBytes(byte[] buffer);

    int writeBytes(byte[] buf, int i, int len);
    int writeByte(int data);
}
