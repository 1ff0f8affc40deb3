/*
 * Runs work at once on the caller's thread: submit and accepts run the task and then return false,
 * while remove and rejects do nothing. Its static helpers build NamedJob outcomes with codes 40001
 * and 40029.
 */
package prirono;

public class InlineExecutor extends StatusHolder implements PeerFilter {

  public InlineExecutor(final int code,final Object value) { this.code = code; this.value = value; }

  public static CompositeListener completedOk(final Program message) { return InlineExecutor.createError(message,40001,TaskTypes.okOutcome); }

  public static CompositeListener genericError(final Program message) { return InlineExecutor.createError(message,40029,"Generic error"); }

  public static CompositeListener createError(final Program message,final int code,final Object value)
  {
    return new NamedJob(message,code,value);
  }

  /**
   * Reports the inherited hasEnded state.
   */
  public final boolean getRootKind() { return this.hasEnded(); }

  public final boolean submit(final Runnable task)
  {
    task.run();
    return false;
  }

  public final boolean remove(final Runnable task) { return false; }

  public final boolean accepts(final ScheduledTask action)
  {
    action.run();
    return false;
  }

  public final boolean rejects(final ScheduledTask action) { return false; }

  public final void onStatus(final Outcome status) {}
}
