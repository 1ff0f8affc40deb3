package prirono;

/**
 * Decorator that starts a delegate object while exposing the {@link DelegatingTarget} contract.
 */
public final class DelegatingStarter extends DelegatingTarget implements CompositeListener {

  private final StartableTaskQueue delegate;

  protected final StartableTaskQueue getDelegate2() {
    return this.delegate;
  }

  public DelegatingStarter(StartableTaskQueue delegate) {
    this.delegate = delegate;
  }

  @Override
  public void start() {
    this.delegate.start();
  }

  /**
   * Returns the StartableTaskQueue delegate as a TaskQueue3 without a cast, so StartableTaskQueue must be a
   * TaskQueue3.
   */
  @Override
  protected TaskQueue3 delegate2() {
    return this.getDelegate2();
  }

}
