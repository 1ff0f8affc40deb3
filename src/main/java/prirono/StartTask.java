package prirono;

public class StartTask implements Runnable {
	final ShapedType session;
	private final ResultFuture pipe, fallback;

	@Override
	public void run() {
		ChannelHandler s = pipe.getResultChannel();
		if (s != null) {
			ThrottledStream out =
					new ThrottledStream(s, session.shape);
			fallback.complete(out);
		} else {
			// No channel was obtained: the pipe is stopped first, then the fallback fails tagged
			// "shapedbase".
			pipe.setState(Outcome.NEVER_MIND);
			fallback.dispatch(pipe, "shapedbase");
		}
	}

	StartTask(ShapedType s, ResultFuture n,
			ResultFuture udpB00t) {
		this.session = s;
		this.pipe = n;
		this.fallback = udpB00t;
	}

}
