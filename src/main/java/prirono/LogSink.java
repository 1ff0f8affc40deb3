package prirono;

/**
 * A destination for log packets: write, sync to storage, flush and close.
 */
public interface LogSink {

    void sync();


    void write(Packet2 packet);


    void close();


    void flush();

}
