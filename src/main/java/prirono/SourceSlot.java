/*
 * Pairs one transport descriptor with per-source download state: whether it is active, its
 * connection, its target type and a request generation counter.
 */
package prirono;

public final class SourceSlot {

    boolean active;
    ConnectionTask connection;
    /** Rate history shared by the download senders of this source; set by the SplitSender. */
    AveragingEstimator scheduler;

    int requestGeneration = 0;
    final TransportDescriptor source;
    ConnectionType target;

    @Override
    public String toString() {
        return source + " with " + this.target;
    }

    static SourceSlot[] createSlots(final TransportDescriptor[] list) {
        // Returns one slot per descriptor in the same order; an empty list gives an empty array.
        final SourceSlot[] links = new SourceSlot[list.length];
        fillSlots(list, links);
        return links;
    }

    static void fillSlots(final TransportDescriptor[] list, final SourceSlot[] links) {
        // links must be at least as long as list; any extra entries are left untouched.
        for (int i = 0; i < list.length; i++) {
            links[i] = new SourceSlot(list[i]);
        }
    }

    SourceSlot(final TransportDescriptor ip) {
        this.source = ip;
    }
}
