/*
 * Runnable queued by StreamPlayer.setMultiStreamInfoListener; when the timer runs it, it logs and
 * stores the listener on the player's connection, replacing any earlier one.
 */
package prirono.osa2;

import prirono.Log2;
import prirono.osa2.listeners.MultiStreamInfoListener;

public class SetMultiStreamInfoTask implements Runnable{

	final StreamPlayer player;
	private final MultiStreamInfoListener listener;

	SetMultiStreamInfoTask(final StreamPlayer player,final MultiStreamInfoListener listener){
		this.player = player;
		this.listener = listener;
	}

	@Override
	public void run(){
		Log2.log((Object)"{%]zA8",15,"{%]qR3");
		StreamPlayer.coreOf(player).multiStreamListener = listener;
	}
}
