package prirono.util;

public class DefaultFactory implements prirono.util.Tag {
    /**
     * Package-private constructor, so only prirono.util code creates instances.
     */
    DefaultFactory() { }
}
