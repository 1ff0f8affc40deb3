package prirono;

/**
 * A status listener that belongs to a program: it is told the status it ends with, and names the
 * program it runs on.
 */
public interface TerminationListener extends StatusListener3, EventSource {
}
