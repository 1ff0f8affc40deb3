/*
 * Runnable that logs, then sets the authenticator field on the core that StreamPlayer.coreOf
 * returns for the player.
 */
package prirono.osa2;

import prirono.Log2;
import prirono.osa2.listeners.StreamingAuthenticator;

public class SetAuthenticatorTask implements Runnable {
	final StreamPlayer player;
	public void run() {
		Log2.log((Object)"{%]kEy", 15, "{%]qR3");
		StreamPlayer.coreOf(player).authenticator=authenticator;
	}
	
	private final StreamingAuthenticator authenticator;
	SetAuthenticatorTask(StreamPlayer player,StreamingAuthenticator authenticator) {
		this.player=player;
		this.authenticator=authenticator;
	}
}
