/*
 * Holds a cause callback and shows it in toString as MTEvtShutdownOpen(cause).
 */
package prirono;

public class ShutdownOpenEvent extends SelectorFilter {
    private final ObjectCallback cause;

    public String toString() {
        return "MTEvtShutdownOpen(" + cause + ")";
    }

    ShutdownOpenEvent(ObjectCallback cause) {
        this.cause = cause;
    }

}
