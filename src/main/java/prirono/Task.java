package prirono;

/**
 * Something that holds a resource and can release it.
 */
public interface Task {

  /**
   * Closes or cancels what this holds.
   */
  public void dispose();

}
