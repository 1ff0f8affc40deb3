package prirono;

public abstract class DelegatingHandler extends DelegatingHandle
        implements EventTarget
{
  @Override
  public void onStatus(Outcome outcome)
  {
    delegate().onStatus(outcome);
  }

  @Override
  public final void close()
  {
    // close is final and always sends Outcome.STOP through onStatus to the delegate.
    onStatus(Outcome.STOP);
  }

  @Override
  protected StateReader getDelegate()
  {
    return delegate();
  }

  protected abstract EventTarget delegate();
}
