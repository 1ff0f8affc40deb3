package prirono;

/**
 * Every StateReader getter reads getDelegate() on each call, so a subclass can switch delegates at any
 * time.
 */
public abstract class DelegatingHandle
  implements StateReader
{
  @Override
  public final int getStateCode()
  {
    return getDelegate().getStateCode();
  }

  protected abstract StateReader getDelegate();

  @Override
  public final boolean isInProgress()
  {
    return getDelegate().isInProgress();
  }

  @Override
  public final boolean hasEnded()
  {
    return getDelegate().hasEnded();
  }

  @Override
  public final boolean isConnected()
  {
    return getDelegate().isConnected();
  }

  @Override
  public final Object getValue()
  {
    return getDelegate().getValue();
  }

  @Override
  public final String getLabel()
  {
    return getDelegate().getLabel();
  }
}
