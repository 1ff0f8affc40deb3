package prirono;

/**
 * The read handler a BufferedStream registers on its source: each call reads on through
 * TransferLoop. It keeps nothing between starts, so reset has nothing to clear.
 */
final class BufferReadTask extends TransferLoop implements ReadListener {

	BufferReadTask(BufferedStream owner) {
		super(owner);
	}

	@Override
	public void reset() {
		// TransferLoop reads its position from the owner each time; nothing is kept here.
	}
}
