/*
 * Source of a single object, read on demand through get.
 */
package prirono;

public interface ValueSource
{
  public Object get();
}
