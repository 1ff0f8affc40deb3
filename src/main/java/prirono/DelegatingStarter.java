package prirono;

/**
 * Decorator that starts a delegate object while exposing the {@link DelegatingTarget} contract.
 */
public final class DelegatingStarter extends DelegatingTarget implements CompositeListener {

  private final Startable3 delegate;

  protected final Startable3 getDelegate2() {
    return this.delegate;
  }

  public DelegatingStarter(Startable3 delegate) {
    this.delegate = delegate;
  }

  @Override
  public void start() {
    this.delegate.start();
  }

  /**
   * Returns the Startable3 delegate as a TaskQueue3 without a cast, so Startable3 must be a
   * TaskQueue3.
   */
  @Override
  protected TaskQueue3 delegate2() {
    return this.getDelegate2();
  }

}
