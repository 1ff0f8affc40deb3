/*
 * Logs the int value, then calls seekTo on the player's core with the byte 6 and that value.
 */
package prirono.osa2;

import prirono.Log2;

public class SetIntParamTask implements Runnable {
	final StreamPlayer player;
	private final int value;

	@Override
	public void run() {
		Log2.log("{%]6EW" + value + "{%]W9s", 15, "{%]qR3");
		StreamPlayer.coreOf(this.player).seekTo((byte) 6, this.value);
	}

	SetIntParamTask(StreamPlayer player, int value) {
		this.player = player;
		this.value = value;
	}
}
