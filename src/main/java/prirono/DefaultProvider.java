/*
 * Every create call returns the same shared SystemTimer, whatever the address.
 */
package prirono;

public class DefaultProvider implements RequestFactory
{
  final TimestampedEntry store = new SystemTimer();

  @Override
  public TimestampedEntry create(AddressProvider addr) {
    return this.store;
  }

  DefaultProvider() {}
}
