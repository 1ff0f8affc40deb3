package prirono;

public abstract class AbstractChannel extends SequentialTaskRunner implements TaskQueue {
	/**
	 * A non-null state fails the task. Success is applied only once, and onEnd runs only when an
	 * endpoint was given.
	 */
	private void applyResult(KeyedValue state, ConfigNode from) {
		if (state != null)
			adoptOutcome(state);
		else if (!isConnected()) {
			if (from != null)
				onEnd(from);
			applyState(40001);
		}
	}

	public final void awaitAll(TaskQueue[] requests,
			Runnable processTask) {
		// One shared task is registered on every request.
		Runnable r = new AllDoneTask(this, requests, processTask);
		for (TaskQueue q : requests) {
			attach(q);
			q.submit(r);
		}
	}

	public final void fail(StateReader h, String msg) {
		failWith(ProxyError.wrapNamed(h, msg));
	}

	public final void failWithCode(int status) {
		failWithMessage(status, StatusCodes.describe(status));
	}

	public final void failWith(KeyedValue reason) {
		Object ex = reason;
		// Walks the cause chain. If a ListeningHandle is already in it, the reason is stored as
		// is, so it is never wrapped twice.
		while (ex instanceof ResultSource) {
			if (ex instanceof ListeningHandle) {
				adoptOutcome(reason);
				return;
			}
			ex = ((ResultSource) ex).getValue();
		}
		adoptOutcome(new ListeningHandle(this, reason));
	}

	public final void failWithMessage(int status, String name) {
		adoptOutcome(new ListeningHandle(this, status, name));
	}

	public final void attach(TaskQueue ticket, String filename,
			boolean chunked) {
		attach(ticket);
		AsyncSend po = new AsyncSend(this, ticket, filename, chunked);
		ticket.submit(po);
		ticket.execute(po);
	}

	public final void fetch(TaskQueue ticket, String fileName,
			ConfigNode resourceURI) {
		try {
			sendResult(resolve(ticket, fileName), resourceURI);
		} catch (PrironoException e) {
			// ticket not finished yet: nothing to report
		}
	}

	public final void fetchStream(TaskQueue ticket, String pathName) {
		// A null endpoint means onEnd is not called on success.
		fetch(ticket, pathName, null);
	}

	public final void complete(KeyedValue reason) {
		sendResult(reason, null);
	}

	protected void onEnd(ConfigNode remoteEndpoint) {
		// Default implementation is a no-op
	}

	protected AbstractChannel(Program t) {
		super(t);
	}

	public abstract ConfigNode getRouteInfo();

	/**
	 * Tasks run on the program of this channel.
	 */
	@Override
	public void execute(Runnable task) {
		timer.submit(task);
	}

	/**
	 * isDone is checked before isSucceeded: a done ticket always yields a status built from it and
	 * fileName, and success yields null.
	 */
	private static KeyedValue resolve(TaskQueue ticket,
			String fileName) throws PrironoException {
		if (ticket.hasEnded())
			return ProxyError.wrapNamed(ticket, fileName);
		if (ticket.isConnected())
			return null;
		throw new PrironoException();
	}

	private void sendResult(final KeyedValue reason,
			final ConfigNode resourceURI) {
		// Posted to the loop, so the result is applied later, not inside the caller.
		timer.submit(new ApplyResultTask(this, reason,
				resourceURI));
	}

	static void applyResult(AbstractChannel channel, KeyedValue state,
			ConfigNode from) {
		channel.applyResult(state, from);
	}

	static KeyedValue resolveResult(TaskQueue ticket, String fileName)
			throws PrironoException {
		return resolve(ticket, fileName);
	}
}
