package prirono;

/**
 * Time statements (local time, server time) kept in order of local time. The points from lo up to
 * hi (exclusive) are the ones in use.
 */
public final class TimedEventQueue {
    Span[] points = new Span[8];
    int lo;
    int hi;
    private int count;

    /**
     * Adds the span at its place by local time; all points are in use again afterwards.
     */
    void insert(final Span span) {
        if (count == points.length) {
            final Span[] bigger = new Span[count * 2];
            System.arraycopy(points, 0, bigger, 0, count);
            points = bigger;
        }
        int i = count;
        while (i > 0 && points[i - 1].start > span.start) {
            points[i] = points[i - 1];
            i--;
        }
        points[i] = span;
        count++;
        lo = 0;
        hi = count;
    }

    int size() {
        return hi - lo;
    }

    /**
     * The latest local time of a point in use, or 0 when there is none.
     */
    long lastTime() {
        return hi > lo ? points[hi - 1].start : 0L;
    }

    /**
     * The server time of the latest point, or 0 when there is none.
     */
    long peekTime() {
        return count > 0 ? points[count - 1].end : 0L;
    }

    /**
     * Leaves in use only the points from before the limit.
     */
    void setLimit(final long limit) {
        hi = count;
        while (hi > lo && points[hi - 1].start >= limit)
            hi--;
    }

    boolean isDegenerate() {
        return size() == 0;
    }
}
