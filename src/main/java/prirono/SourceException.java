/*
 * A LocatedException that also records the RateLimiter it concerns.
 */
package prirono;

import prirono.util.LocatedException;

public final class SourceException extends LocatedException {
    final RateLimiter source;

    public SourceException(RateLimiter limiter, String message) {
        super(message);
        this.source = limiter;
    }
}
