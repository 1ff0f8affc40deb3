package prirono.util;

/**
 * Takes lines of log information, e.g. from TimestampedEntry.appendLogInfo.
 */
public interface LogWriter {
  void write(String text);
}
