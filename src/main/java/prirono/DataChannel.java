/*
 * Byte channel contract joining ByteReader reads, array-range writes and a registrable write
 * handler; the default write passes the whole array to the ranged write.
 */
package prirono;

import prirono.util.ByteReader;

public interface DataChannel extends StatusListener2 {
    public int read(ByteReader reader);

    public int readInto(ByteReader reader, int maxBytes);

    public int write(byte[] buffer, int offset, int length);

    /**
     * Writes the whole array; returns the count written.
     */
    public default int write(byte[] buffer) {
        return write(buffer, 0, buffer.length);
    }

    /**
     * A handler set here is taken off by passing it to clearWriteHandler.
     */
    public void setWriteHandler(Reloadable handler);

    public void clearWriteHandler(Reloadable handler);

    @Override
    public void close();

    public void flush();

    public int available();
}
