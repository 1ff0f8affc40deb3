/*
 * HttpRequestInterceptor that never intercepts: intercept and interceptBody ignore their arguments
 * and return null for every request, so callers always receive null from it.
 */
package prirono;

public class NullFactory
  implements
    HttpRequestInterceptor
{
  NullFactory()
  {
  }

  @Override
  public SizedCache
    intercept(
      final ConnectionContext ctx,
      final HttpEndpoint endpoint,
      final ConnectionType type,
      final HttpRequestHeader header)
  {
    return null;
  }

  @Override
  public AbstractRequest
    interceptBody(
      final ConnectionContext ctx,
      final HttpEndpoint endpoint,
      final ConnectionType type,
      final HttpRequestHeader header)
  {
    return null;
  }

}
