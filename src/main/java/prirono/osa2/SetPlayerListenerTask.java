/*
 * Runnable queued by StreamPlayer.setListener; when run by the timer it logs and sets the
 * connection's playerListener, replacing any earlier listener.
 */
package prirono.osa2;

import prirono.Log2;
import prirono.osa2.listeners.StreamPlayerListener;

public class SetPlayerListenerTask implements Runnable{

	final StreamPlayer player;
	private final StreamPlayerListener listener;

	SetPlayerListenerTask(final StreamPlayer player,final StreamPlayerListener listener){
		this.player = player;
		this.listener = listener;
	}

	@Override
	public void run(){
		Log2.log((Object)"{%]hOf",15,"{%]qR3");
		StreamPlayer.coreOf(player).playerListener = listener;
	}

}
