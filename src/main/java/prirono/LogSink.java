package prirono;

/**
 * A destination for log packets with an open, write, flush and close lifecycle.
 */
public interface LogSink {

    void open();


    void write(Packet2 packet);


    void close();


    void flush();

}
