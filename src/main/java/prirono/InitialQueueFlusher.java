package prirono;

public class InitialQueueFlusher implements Runnable {

	final TransferStream stream;

	@Override
	public void run() {
		// Flushes the stream through its helper using the stream's current window.
		TransferStream.helperOf(this.stream).flush(this.stream,TransferStream.windowOf(this.stream));
	}

	InitialQueueFlusher(final TransferStream stream) {
		this.stream = stream;
	}
}
