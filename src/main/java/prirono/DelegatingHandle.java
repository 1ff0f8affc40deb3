package prirono;

/**
 * Every Reason getter reads getDelegate() on each call, so a subclass can switch delegates at any
 * time.
 */
public abstract class DelegatingHandle
  implements Reason
{
  @Override
  public final int getCode()
  {
    return getDelegate().getCode();
  }

  protected abstract Reason getDelegate();

  @Override
  public final boolean isClosed()
  {
    return getDelegate().isClosed();
  }

  @Override
  public final boolean isFinished()
  {
    return getDelegate().isFinished();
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
