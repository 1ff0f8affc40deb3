/*
 * Runnable that logs, then calls stopSeek() on the core of the given stream player.
 */
package prirono.osa2;

import prirono.Log2;

public class FlushTask implements Runnable {
	final StreamPlayer player;

	@Override
	public void run() {
		Log2.log("{%]DBI", 15, "{%]qR3");
		StreamPlayer.coreOf(this.player).stopSeek();
	}

	FlushTask(StreamPlayer player) {
		this.player = player;
	}
}
