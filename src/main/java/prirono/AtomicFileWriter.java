package prirono;

import java.io.File;

import prirono.collections.util.RingDeque;
import prirono.util.xml.AbstractXmlNode;

public final class AtomicFileWriter implements StreamFactory3 {
	boolean closed;
	final Monitor lock = Monitor.monitorOf(this);
	final RingDeque tasks = new RingDeque();
	AbstractXmlNode settings;
	EmptyChannel stream;

	public AbstractXmlNode getConfig() {
		synchronized (this.lock) {
			return this.settings;
		}
	}

	/**
	 * Tasks are queued in order: save to file.tmp first, then CacheFileRef from the temp file to
	 * the target.
	 */
	public AtomicFileWriter(final AbstractXmlNode settings, final File file) {
		this.settings = settings;
		this.stream = null;

		// Without a file, only a CacheFileRef with null paths is queued.
		if (file == null) {
			this.tasks.add(new CacheFileRef(this, (File) null, (File) null));
			return;
		}

		final File tmpFile = new File(file.toString() + ".tmp");
		this.tasks.add(new ConfigSaveTask(this, tmpFile));
		this.tasks.add(new CacheFileRef(this, tmpFile, file));
	}

	public ProtocolListener2 createStream(final Program program,
			final MarkerInterface marker) {
		final RequestCallback cb = new RequestCallback(this, program, marker);
		// The callback is completed before it is handed back.
		cb.complete();
		return cb;
	}
}
