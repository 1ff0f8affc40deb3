package prirono;

/**
 * A plain string attribute, registered under its name and flags.
 */
public class MessageMatcher extends NodeAttribute {

    MessageMatcher(String name, int flags) {
        super(name, flags);
    }
}
