package prirono;

import java.io.IOException;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Set;

/**
 * Wraps a {@link Selector}; each select returns the attachments of the selected keys.
 */
public final class SelectorLoop extends SelectorBase {

	SelectorLoop(StreamFactory program, Selector actual) {
		super(program);
		selector = actual;
	}

	@Override
	public SelectorBase wakeUp() {
		// Wakes a blocked select and returns this same instance.
		if (!closed) {
			selector.wakeup();
		}
		return this;
	}

	@Override
	public prirono.collections.util.BaseCollection selectReady(long timeout)

		throws IOException {
		try {
			if (closed)
				throw new SelectorClosedException();
			try {
				selecting = true;
				selector.select(timeout);
				// closed is checked again because dispose may close the selector and wake it
				// during the wait.
				if (closed)
					throw new SelectorClosedException();
			} finally {
				selecting = false;
			}
			return collectKeys();
		} catch (IOException e) {
			// Any IOException or ClosedSelectorException closes the loop before it propagates; the
			// latter is rethrown as SelectorClosedException.
			dispose();
			throw e;
		} catch (ClosedSelectorException e) {
			dispose();
			throw new SelectorClosedException();
		}
	}

	@Override
	public void dispose() {
		try {
			if (!closed) {
				// closed is set first, so repeated calls do nothing and selectReady sees the close.
				closed = true;
				// The wakeup is needed only when a thread is inside select.
				if (selecting) {
					selector.wakeup();
				}
				selector.close();
			}
		} catch (IOException e) {
			Log2.log((Object) ("{%]24u" + e), (String)null, 138, "{%]Dos");
		}
	}

	private prirono.collections.util.BaseCollection collectKeys() throws IOException {
		final Set<SelectionKey> keys = selector.selectedKeys();
		if (keys == null) {
			Log2.log((Object) "{%]Crt", 138, "{%]Dos");
			throw new IOException("Selected keys are null");
		} else {
			// Entries are replaced in place by the keys' attachments; a key without an attachment
			// gives null.
			final Object[] attachments = keys.toArray();
			for (int i = 0; i < attachments.length; ++i) {
				SelectionKey k = (SelectionKey)attachments[i];
				attachments[i] = k.attachment();
			}
			// A Selector keeps selected keys until they are removed, so clearing stops the same
			// keys being returned after the next select.
			keys.clear();
			return new prirono.collections.util.RingDeque(attachments, false);
		}
	}

	private boolean closed = false;

	private boolean selecting = false;

	final Selector selector;
}
