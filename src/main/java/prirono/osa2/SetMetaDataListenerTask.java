package prirono.osa2;

import prirono.Log2;
import prirono.osa2.listeners.UMetaDataListener;

/**
 * Runnable that logs, then sets the metadata listener on the player's core; a null value clears
 * it.
 */
public class SetMetaDataListenerTask implements Runnable {
	final StreamPlayer player;
	public void run() {
		Log2.log((Object)"{%]2df", 15, "{%]qR3");
		StreamPlayer.coreOf(player).metaDataListener=listener;
	}
	
	private final UMetaDataListener listener;
	SetMetaDataListenerTask(StreamPlayer player,UMetaDataListener listener) {
		this.player=player;
		this.listener=listener;
	}
}
