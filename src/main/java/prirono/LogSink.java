package prirono;

/**
 * A destination for log packets: write, sync to storage, flush and close.
 */
public interface LogSink {

    void sync();


    void write(LogRecordPacket packet);


    void close();


    void flush();

}
