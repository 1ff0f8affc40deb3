package prirono;

/**
 * One immutable reading of a manager's progress: the position reached, the sequence number it
 * ends at, and whether the stream has ended.
 */
public final class PositionSnapshot {
    public final Position position;
    public final long end;
    public final boolean ended;

    public PositionSnapshot(final Position position, final long end, final boolean ended) {
        this.position = position;
        this.end = end;
        this.ended = ended;
    }

    @Override
    public String toString() {
        return position + (ended ? " ended at " : " to ") + end;
    }
}
