package prirono;

/**
 * An object that filters a {@link HttpResponse}.
 */
public interface Acceptor
{
  /** The default {@link Acceptor}. */
  public static final Acceptor DEFAULT = new PassThroughFilter();

  /**
   * Decides whether to accept a response, given the request kind and the status code.
   */
  public boolean accept(
      boolean isPost,
      int code,
      HttpResponse response
  );
}
