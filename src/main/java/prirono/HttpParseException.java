package prirono;

/**
 * Checked exception for malformed HTTP input; the message says what was wrong.
 */
public final class HttpParseException extends prirono.util.LocatedException {
    public HttpParseException(String message) {
        super(message);
    }
}
