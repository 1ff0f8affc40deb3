package prirono.util;

/**
 * Sink taking single bytes, whole arrays, array ranges or an ItemRanker.
 */
public interface ByteWriter {
    int writeFrom(ItemRanker source);
    int write(byte[] buffer);

    int writeRange(byte[] buf, int i, int len);
    int writeByte(int data);
}
