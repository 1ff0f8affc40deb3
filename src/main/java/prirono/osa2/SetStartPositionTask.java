/*
 * Logs, then calls seekTo on the player's core with the byte 1 and 0L.
 */
package prirono.osa2;

import prirono.Log2;

public class SetStartPositionTask implements Runnable {
	final StreamPlayer player;

	@Override
	public void run() {
		Log2.log("{%]9RB", 15, "{%]qR3");
		StreamPlayer.coreOf(this.player).seekTo((byte) 1, 0L);
	}

	SetStartPositionTask(StreamPlayer player) {
		this.player = player;
	}
}
