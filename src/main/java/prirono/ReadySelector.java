package prirono;

import prirono.collections.util.ObjectSet;

/**
 * Keeps the handlers that wait to write or to read, and tells them in turn that they may go on.
 */
public final class ReadySelector {
	private final ObjectSet writers = new ObjectSet();
	private final ObjectSet readers = new ObjectSet();

	public void watchWritable(WritableHandler handler) {
		writers.add(handler);
	}

	public void unwatchWritable(WritableHandler handler) {
		writers.removeKey(handler);
	}

	public void watchReadable(ReadableHandler handler) {
		readers.add(handler);
	}

	public void unwatchReadable(ReadableHandler handler) {
		readers.removeKey(handler);
	}

	/**
	 * Tells every watched handler that it may write or read now.
	 *
	 * @return how many handlers were told
	 */
	public int selected() {
		Object[] w = writers.toArray();
		for (int i = 0; i < w.length; i++)
			((WritableHandler) w[i]).onWritable();
		Object[] r = readers.toArray();
		for (int i = 0; i < r.length; i++)
			((ReadableHandler) r[i]).onReadable();
		return w.length + r.length;
	}
}
