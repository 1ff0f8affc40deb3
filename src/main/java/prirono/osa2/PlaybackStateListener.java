/*
 * Listener that sets a connection's pending flag from each integer value and then forwards the
 * same value as progress.
 */
package prirono.osa2;

import prirono.IntListener;

public class PlaybackStateListener implements IntListener {
	final StreamConnection connection;

	PlaybackStateListener(StreamConnection connection) {
		this.connection = connection;
	}

	@Override
	public void onValue(int value) {
		// Only exactly 1000 clears pending; any other value, such as 0 or 999, sets it.
		if (value == 1000)
			StreamConnection.setPendingFor(this.connection, false);
		else {
			StreamConnection.setPendingFor(this.connection, true);
		}
		StreamConnection.notifyProgressFor(this.connection, value);
	}
}
