package prirono;

public class QueueFlusher2 implements Runnable {

	final TransferStream stream;

	@Override
	public void run() {
		// Flushes the stream through its helper using the stream's current window.
		TransferStream.helperOf(this.stream).flush(this.stream,TransferStream.windowOf(this.stream));
	}

	QueueFlusher2(final TransferStream stream) {
		this.stream = stream;
	}
}
