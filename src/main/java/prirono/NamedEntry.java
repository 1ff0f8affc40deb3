/*
 * Entry subclass whose only added field, value, is always null.
 */
package prirono;

public final class NamedEntry extends Entry
{
  public final String value = null;
}
