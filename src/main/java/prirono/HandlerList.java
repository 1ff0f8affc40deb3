package prirono;

import java.util.ArrayList;

/**
 * A log sink that passes every call on to each sink added to it, in the order they were added.
 */
public final class HandlerList implements LogSink {
  private final ArrayList sinks = new ArrayList();

  public void add(final LogSink sink) {
    sinks.add(sink);
  }

  @Override
  public void sync() {
    for (int i = 0; i < sinks.size(); i++) ((LogSink) sinks.get(i)).sync();
  }

  @Override
  public void write(final LogRecordPacket packet) {
    for (int i = 0; i < sinks.size(); i++) ((LogSink) sinks.get(i)).write(packet);
  }

  @Override
  public void flush() {
    for (int i = 0; i < sinks.size(); i++) ((LogSink) sinks.get(i)).flush();
  }

  @Override
  public void close() {
    for (int i = 0; i < sinks.size(); i++) ((LogSink) sinks.get(i)).close();
  }
}
