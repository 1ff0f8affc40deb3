/*
 * Declares a single no-argument reload callback.
 */
package prirono;

public interface Reloadable {

  public void reload();
}
