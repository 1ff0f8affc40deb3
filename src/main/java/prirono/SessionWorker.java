package prirono;

/**
 * Clears the waiting state of a read stream and hands it a 200 response.
 */
public class SessionWorker implements Runnable {
	/**
	 * The stream we answer for
	 */
	final HttpReadStream session;

	/**
	 * New instance.
	 * 
	 * @param stream
	 *            the stream to answer for
	 */
	SessionWorker(HttpReadStream stream) {
		session = stream;
	}

	@Override
	public void run() {
		// The waiting flag is cleared before the 200 response is built and sent.
		HttpReadStream.setWaiting(session, false);
		// The response body comes from the content source of this stream's owner.
		HttpResponse response = HttpReadStream.buildResponse(session, 200, //
				ContentSource
						.forOwner(HttpReadStream.getOwner(session))
						.content());
		// new response
		HttpReadStream.getSender(session).send(response);
	}
}
