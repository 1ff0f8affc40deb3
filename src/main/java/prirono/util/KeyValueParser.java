/*
 * Splits "k=v" at the first '=' into a two-element String array, so "a=b=c" gives {"a", "b=c"};
 * input without '=' raises LocatedException.
 */
package prirono.util;

public final class KeyValueParser implements ValueLookup {

  @Override
  public Object lookup(String key) throws LocatedException {
    String errorDescription = "A '=' is exepcted in ";
    int index = key.indexOf("=");
    if (index == -1) {
      throw new LocatedException(errorDescription + key);
    } else {
      return new String[] { key.substring(0, index), key.substring(index + 1) };
    }

  }
}
