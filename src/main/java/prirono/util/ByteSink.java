/*
 * Combines byte reading, range comparison and writing, plus slicing and key-XOR.
 */
package prirono.util;

public interface ByteSink extends ByteReader, RangeComparer, ByteWriter {
    ByteSink slice(int offset, int length);

    void xorWithKey(long offset, int length, byte[] key);
}
