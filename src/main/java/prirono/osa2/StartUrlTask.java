/*
 * Hands a resolved stream URL to the play session's pull session. That session reports the
 * duration to its stream listener first, and then reports the URL, seek offset and auto-play flag.
 * The call is logged under the session's own tag.
 */
package prirono.osa2;

import prirono.Log2;

public class StartUrlTask implements Runnable {
	final PlaySession session;
	private final String url;
	private final long duration;
	private final long seekOffset;
	private final boolean autoPlay;

	@Override
	public void run() {
		Log2.log("{%]whh", 15, this.session.logTag());
		PlaySession.getPullSession(this.session).gotUrl(this.url, this.duration,
				this.seekOffset, this.autoPlay);
	}

	/**
	 * The values are passed back to gotUrl in the same order.
	 */
	StartUrlTask(PlaySession session, String url, long duration,
			long seekOffset, boolean autoPlay) {
		this.session = session;
		this.url = url;
		this.duration = duration;
		this.seekOffset = seekOffset;
		this.autoPlay = autoPlay;
	}
}
