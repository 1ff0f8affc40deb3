package prirono;

/**
 * A task that reads from channels. The channels it reads from are attached, so the task ends with
 * them; a read hands the channel the listener as its read handler.
 */
public class StreamTask extends SequentialTaskRunner {

	public StreamTask(Program program) {
		super(program);
	}

	protected final void addSource(ChannelHandle source) {
		attach(source);
	}

	protected final void read(ChannelHandle source, ReadListener listener) {
		source.setReadHandler(listener);
	}

	/**
	 * Runs the listener once this task has finished.
	 */
	public final void setListener(Runnable listener) {
		submit(listener);
	}
}
