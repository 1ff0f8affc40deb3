package prirono;

/**
 * Holds two long bounds that are set once at construction.
 */
public final class Span  {
    final long start;
    final long end;


    Span(long start, long end) {
        this.start = start;
        this.end = end;
    }
}
