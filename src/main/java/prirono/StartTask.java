package prirono;

public class StartTask implements Runnable {
	final ShapedType session;
	private final ResponseListener pipe, fallback;

	@Override
	public void run() {
		ChannelHandler s = pipe.getChannel();
		if (s != null) {
			ThrottledStream out =
					new ThrottledStream(s, session.rate);
			fallback.setResult(out);
		} else {
			// No channel was obtained: the pipe is stopped first, then the fallback fails tagged
			// "shapedbase".
			pipe.failWith(Outcome.NEVER_MIND);
			fallback.fail(pipe, "shapedbase");
		}
	}

	StartTask(ShapedType s, ResponseListener n,
			ResponseListener udpB00t) {
		this.session = s;
		this.pipe = n;
		this.fallback = udpB00t;
	}

}
