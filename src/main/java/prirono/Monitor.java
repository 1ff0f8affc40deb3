/*
 * Wraps Java's intrinsic wait and notify on the Monitor object itself, so callers must hold its
 * lock. A negative wait time fails a state check. await waits without a limit, and an interrupt is
 * logged rather than rethrown.
 */
package prirono;

public abstract class Monitor
{
  public final void timedWait(long l)
  {
    if (l < 0) {
      Preconditions.checkStateMessage(false, "{%]M3R");
    }
    try {
      this.wait(l);
    } catch (InterruptedException ie) {
      Log2.log(ie, null, 5, "{%]lFM");
    }
  }

  public final void wakeAll() {
    this.notifyAll();
  }

  public final void wakeOne()
  {
    this.notify();
  }

  public static Monitor monitorOf(Object o) {
    return new WrappedValue(o);
  }

  public final void await()
  {
    this.timedWait(0);
  }

  public static Monitor namedMonitor(Object o, String name) {
    return new LabeledObject(o, name);
  }

}
