package prirono.osa2;

import prirono.Log2;

/**
 * Runnable that logs, then passes its stored authInfo and authHash to setAuthorization on the
 * player's core, where the null checks happen.
 */
public class SetAuthorizationTask implements Runnable {
	final StreamPlayer player;
	public void run() {
		Log2.log((Object)"{%]YC+", 15, "{%]qR3");
		StreamPlayer.coreOf(player).setAuthorization(authInfo,authHash);
	}
	
	private final String authInfo;
	private final String authHash;
	SetAuthorizationTask(StreamPlayer player,String authInfo,String authHash) {
		this.player=player;
		this.authInfo=authInfo;
		this.authHash=authHash;
	}
}
