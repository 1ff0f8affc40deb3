package prirono.util;

/**
 * Raised by the byte and character readers when fewer bytes remain than a read needs.
 */
public final class EndOfInputException extends LocatedException {
  public EndOfInputException() {
    super("End of input");
  }

  public EndOfInputException(final String message) {
    super(message);
  }
}
