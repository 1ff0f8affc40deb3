/*
 * create ignores its Flag argument and always returns a new DefaultFactory.
 */
package prirono.util;

import prirono.Hint;

public final class StreamFactory implements Hint {
    public static Tag create(Flag f) {
            return new DefaultFactory();
    }
}
