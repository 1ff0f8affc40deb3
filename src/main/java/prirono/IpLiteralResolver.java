/*
 * Answers IP literals itself with a one-address array and passes other host names to the wrapped
 * resolver.
 */
package prirono;

import java.net.UnknownHostException;

public final class IpLiteralResolver implements HostResolver
{
  private final HostResolver delegate;

  public IpLiteralResolver(HostResolver r1)
  {
    this.delegate = r1;
  }

  // IP literals are wrapped directly; other host names go to the delegate
  public IpAddress[] resolve(String host) throws UnknownHostException
  {
    IpAddress[] result;
    if( IpAddresses.isIpLiteral(host)) {
      try {
        result = new IpAddress[] {new IpAddress(host)};
      } catch (prirono.util.LocatedException e) {
        // A literal that fails to parse is reported as UnknownHostException, the same exception a
        // failed lookup gives.
        throw new UnknownHostException(e.toString());
      }
    }
    else {
      result = this.delegate.resolve(host);
    }
    return result;
  }
}
