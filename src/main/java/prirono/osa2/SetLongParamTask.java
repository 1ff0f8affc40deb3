/*
 * Logs the long value, then calls seekTo on the player's core with the byte 3 and that value.
 */
package prirono.osa2;

import prirono.Log2;

public class SetLongParamTask implements Runnable {
	final StreamPlayer player;
	private final long value;

	@Override
	public void run() {
		Log2.log("{%]AFK" + value + "{%]W9s", 15, "{%]qR3");
		StreamPlayer.coreOf(this.player).seekTo((byte) 3, this.value);
	}

	SetLongParamTask(StreamPlayer player, long value) {
		this.player = player;
		this.value = value;
	}
}
