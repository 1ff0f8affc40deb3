package prirono;

/**
 * Callers can check available() before passing an array and a count to write.
 */
public interface ByteStream  {
    int available();

    void write(byte[] output, int bytesWritten);
}
