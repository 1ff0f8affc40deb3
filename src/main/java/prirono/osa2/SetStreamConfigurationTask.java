package prirono.osa2;

import prirono.Log2;
import prirono.osa2.listeners.StreamConfigurationListener;

/**
 * Runnable that logs, then sets the stream configuration listener on the player's core; a null
 * value clears it.
 */
public class SetStreamConfigurationTask implements Runnable {
	final StreamPlayer player;
	public void run() {
		Log2.log((Object)"{%]UQN", 15, "{%]qR3");
		StreamPlayer.coreOf(player).streamConfigListener=listener;
	}
	
	private final StreamConfigurationListener listener;
	SetStreamConfigurationTask(StreamPlayer player,StreamConfigurationListener listener) {
		this.player=player;
		this.listener=listener;
	}
}
