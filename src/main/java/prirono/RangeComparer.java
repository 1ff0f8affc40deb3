package prirono;

/**
 * Sink of the value batches a TransferStream sends: each write brings one Envelope of reported
 * values, and remove withdraws a batch sent earlier.
 */
public interface RangeComparer extends Handle {
	void write(Envelope envelope);

	void remove(Envelope envelope);
}
