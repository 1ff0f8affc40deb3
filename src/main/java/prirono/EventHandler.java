package prirono;

/**
 * Receives an {@link Outcome}.
 */
public interface EventHandler {

  void handle(Outcome outcome);

}
