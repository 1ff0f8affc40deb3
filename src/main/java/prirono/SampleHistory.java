package prirono;

/**
 * The last few counts recorded for a stream; once full, the oldest is overwritten first.
 */
final class SampleHistory {
    private final int[] samples;
    private int next;

    SampleHistory(int size) {
        samples = new int[size];
    }

    void record(int value) {
        samples[next] = value;
        next = (next + 1) % samples.length;
    }
}
