/*
 * Runnable that logs the captured boolean, writes it into the player core's resumable field, and
 * then calls start() on that core.
 */
package prirono.osa2;

import prirono.Log2;

public class ApplyBoolTask implements Runnable {
	final StreamPlayer player;
	private final boolean value;

	@Override
	public void run() {
		Log2.log("{%]4X4" + value, 15, "{%]qR3");
		StreamPlayer.coreOf(this.player).resumable = this.value;
		StreamPlayer.coreOf(this.player).start();
	}

	ApplyBoolTask(StreamPlayer player, boolean value) {
		this.player = player;
		this.value = value;
	}
}
