/*
 * A final LocatedException that carries only a message.
 */
package prirono;

import prirono.util.LocatedException;

public final class SimpleException extends LocatedException {
    public SimpleException(final String msg) {
        super(msg);
    }
}
