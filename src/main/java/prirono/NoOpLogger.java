package prirono;

/**
 * A log sink that discards every packet. All of its methods do nothing.
 */
public final class NoOpLogger implements LogSink {
  @Override
  public void write(final LogRecordPacket packet) {
  }

  @Override
  public void sync() {
  }

  @Override
  public void flush() {
  }
  
  @Override
  public void close() {
    
  }
  
}
