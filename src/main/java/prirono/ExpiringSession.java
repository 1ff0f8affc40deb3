package prirono;

import prirono.util.LocatedException;

public final class ExpiringSession extends UrlLocation {
	final long expiry;

	ExpiringSession(final Program program, final HttpResponse response) throws LocatedException {
		super(response.getHeaderValue(HttpHeaderName.location));
		// Expiry is capped at two hours (7,200,000 ms) from now, even if Expires says later.
		this.expiry = Math.min(
				program.nowMillis() + 7200000L,
				HttpUtil.computeExpiry(program, response));
	}
}
