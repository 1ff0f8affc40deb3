package prirono.osa2;

import prirono.Log2;

public class StartUrlTask implements Runnable {
	final PlaySession session;
	private final String url;
	private final long duration;
	private final long latency;
	private final boolean live;

	@Override
	public void run() {
		Log2.log("{%]whh", 15, this.session.logTag());
		PlaySession.getPullSession(this.session).gotUrl(this.url, this.duration,
				this.latency, this.live);
	}

	/**
	 * duration holds adStartTime and live holds needOneshotSeek. They are passed back to gotUrl in
	 * the same order.
	 */
	StartUrlTask(PlaySession session, String url, long adStartTime,
			long latencyInSamples, boolean needOneshotSeek) {
		this.session = session;
		this.url = url;
		this.duration = adStartTime;
		this.latency = latencyInSamples;
		this.live = needOneshotSeek;
	}
}
