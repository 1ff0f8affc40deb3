package prirono.util;

/**
 * Byte source adding bulk reads, skipping, a position, and mark/rewind.
 */
public interface MarkableByteSource extends ByteSource {
int              read(byte[] buf);
int         readRange(byte[] buf, int offset, int len);
long        skip(long length);
@Override
int        read() throws EndOfInputException;

int         getPosition();
boolean     isOpen();
void        mark();
void        rewind();
}
