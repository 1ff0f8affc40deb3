/*
 * Logs, then assigns the captured listener straight to the core's timeInfoListener field, so
 * passing null clears it.
 */
package prirono.osa2;

import prirono.Log2;
import prirono.osa2.listeners.TimeInfoListener;

public class SetTimeInfoTask implements Runnable {
	final StreamPlayer player;
	private final TimeInfoListener listener;

	@Override
	public void run() {
		Log2.log("{%]Ef/", 15, "{%]qR3");
		StreamPlayer.coreOf(this.player).timeInfoListener = this.listener;
	}

	SetTimeInfoTask(StreamPlayer player, TimeInfoListener listener) {
		this.player = player;
		this.listener = listener;
	}
}
