package prirono;

import prirono.util.LogWriter;
import prirono.util.DateOnly;

/**
 * Base time source. getTime always delegates to currentTime, and runLogged runs the task directly.
 */
public abstract class TimestampedEntry implements Startable2, TimeSource2 {
  public static final RequestFactory NO_LOG = new DefaultProvider();

  public abstract long currentTime();

  public final long nowMillis() {
    return currentTime();
  }

  /**
   * Digits-only date and time with a T between them and milliseconds after a dot.
   */
  public static String formatTime(long time) {
    return new DateOnly(time).format("yyyyMMdd'T'HHmmss.SSS");
  }

  public boolean isReady4() {
    return true;
  }

  public boolean isLogged() {
    return true;
  }

  public void runLogged(ScheduledTask task) {
    task.run();
  }

  /**
   * Registers a task to run once this source's time can be used. The base source is always
   * ready, so the task runs at once.
   */
  public void add(ScheduledTask task) {
    task.run();
  }

  /**
   * Runs the task directly, as runLogged does.
   */
  public void schedule(Runnable task) {
    task.run();
  }

  /**
   * Appends a short description of this source.
   */
  public void describe(prirono.util.TextAppender appender) {
    appender.appendObject(this);
  }

  /**
   * Writes only a note saying this source keeps no logging information.
   */
  public void appendLogInfo(LogWriter writer) {
    writer.write(new StringBuilder("\n").append(this).append(" does not keep logging information").toString());
  }
}
