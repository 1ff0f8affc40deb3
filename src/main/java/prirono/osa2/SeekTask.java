/*
 * Runnable that logs, then calls seekTo with mode byte 4 on the player's core, passing its stored
 * value as the offset.
 */
package prirono.osa2;

import prirono.Log2;

public class SeekTask implements Runnable {
	final StreamPlayer player;
	public void run() {
		Log2.log((Object)(
		   "{%]3QM"+(mode)+
			"{%]W9s"), 15, "{%]qR3");
		StreamPlayer.coreOf(player).seekTo((byte)4,mode);
	}
	
	private final long mode;
	SeekTask(StreamPlayer player,long mode) {
		this.player=player;
		this.mode=mode;
	}
}
