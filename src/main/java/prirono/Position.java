/*
 * Immutable pair of sequence number and byte offset, with NONE as (-1, -1). isAfter is exactly the
 * negation of isAtOrBefore: a position is after another when either part is larger.
 */
package prirono;

public final class Position {

    public static final Position NONE = new Position(-1, -1);

    public Position(final long seqNo, final long byteOffset) {
        this.seqNo = seqNo;
        this.byteOffset = byteOffset;
    }


    public boolean isAfter(final Position position) {
        return seqNo > position.seqNo || byteOffset > position.byteOffset;
    }


    @Override
    public String toString() {
        return new StringBuilder()
            .append(seqNo)
            .append("/")
            .append(byteOffset)
            .toString();
    }


    /**
     * Takes the maximum of each part separately, so (2,5) and (3,4) give (3,5), which equals
     * neither input.
     */
    static Position max(final Position p1, final Position p2) {
        return new Position(Math.max(p1.seqNo, p2.seqNo), Math.max(p1.byteOffset, p2.byteOffset));
    }


    public boolean isAtOrBefore(final Position position) {
        return seqNo <= position.seqNo && byteOffset <= position.byteOffset;
    }


    public final long seqNo;
    public final long byteOffset;
}
