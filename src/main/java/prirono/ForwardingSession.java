/*
 * Sends every read and write handler change and the read-interest query to the ReadinessChannel
 * returned by delegate(). The overrides are final so subclasses cannot route around it. delegate()
 * is called on each use, so a handler set and later cleared only meets itself if it returns the
 * same channel.
 */
package prirono;

public abstract class ForwardingSession
    extends ReadableStage {

  @Override
  public final void clearReadHandler(Stoppable c) {
    delegate().clearReadHandler(c);
  }

  @Override
  public final void setWriteHandler(Reloadable r) {
    delegate().setWriteHandler(r);
  }

  @Override
  public final void clearWriteHandler(Reloadable r) {
    delegate().clearWriteHandler(r);
  }

  public ForwardingSession(Program p) {
    super(p);
  }

  @Override
  public final void setReadHandler(Stoppable p) {
    delegate().setReadHandler(p);
  }

  @Override
  public final boolean isReadInterested() {
    return delegate().isReadInterested();
  }

  @Override
  protected final Object transform(int o, Object obj) {
    // The delegate is reset before this stage's own state transform.
    delegate().reset();
    return super.transform(o, obj);
  }

  protected abstract ReadinessChannel delegate();

}
