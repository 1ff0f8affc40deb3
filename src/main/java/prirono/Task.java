package prirono;

/**
 * A unit of work.
 */
public interface Task {

  /**
   * Runs the task
   */
  public void execute();

}
