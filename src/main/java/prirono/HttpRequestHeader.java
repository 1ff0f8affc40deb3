/*
 * Holds an HTTP request line of method, path and version on top of the HttpMessage headers, with
 * GET, / and HTTP/1.0 as defaults. The line is read from a byte array or a stream with
 * readFirstLine and split by parseFirstLine, and writeStartLine writes it back ending in CRLF.
 * Every assignment to method interns it, so isPost and isGetOrHead can compare by reference.
 */
package prirono;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import prirono.util.BaseInputStream;
import prirono.util.TextAppender;
import prirono.util.WrappingInputStream;

/**
 * Request format: (method) (resource) (version)
 */
public final class HttpRequestHeader extends HttpMessage {

	public String getPath() {
		return path;
	}

	/**
	 * The Pragma entries and flags as one text, e.g. "a=1, FIN".
	 */
	public String getFlags() {
		return formatPragmas();
	}

	public HttpRequestHeader(byte[] b) throws HttpParseException {
		// Read failures from the byte array are rethrown as HttpParseException carrying the
		// original message.
		final BaseInputStream bb = WrappingInputStream.wrap(new ByteArrayInputStream(b));
		try {
			final String firstLine = readFirstLine(bb);
			parseFirstLine(firstLine);
		} catch (final IOException e) {
			throw new HttpParseException("Not a correct HttpRequestHeader: " + e.getMessage());
		}
	}

	@Override
	public boolean isRequest() {
		return true;
	}

	public HttpRequestHeader(String method, String path, String version) {
		super();
		this.method = method.intern();
		this.path = path;
		this.version = version.intern();
	}

	@Override
	protected void writeStartLine(TextAppender sb) {
		sb.appendOrNull(method).appendChar(' ').appendOrNull(path).appendChar(' ').appendOrNull(version).appendOrNull("\r\n");
	}

	@Override public String getVersion() {
		return version;
	}

	public boolean isPost() {
		return getMethod() == "POST";
	}

	public boolean isGetOrHead() {
		return (method == "GET"|| method=="HEAD");
	}


	/**
	 * Creates a request with GET /, HTTP/1.0
	 */

	public HttpRequestHeader() {
		super();
	}

	private void parseFirstLine(String firstLine) throws HttpParseException {
		String line = firstLine.trim();
		// parses first line
		int offset = line.indexOf(' ');
		if (offset < 0) {
			throw new HttpParseException("The first http line is not valid: odd method: '" + firstLine + "'");
		}
		method = line.substring(0, offset).trim().intern();
		line = line.substring(offset).trim();

		offset = line.lastIndexOf(' ');
		if (offset < 0) {
			throw new HttpParseException("The first http line is not valid: Missing protocol: '" + firstLine + "'");
		}
		path = line.substring(0, offset).trim();
		version = line.substring(offset).trim();
	}

	public String getResource() {
		final int offset = path.indexOf('?');
		// Drops the query: "/x?y=1" gives "/x"; a path without '?' is returned whole.
		return offset == -1 ? path : path.substring(0, offset);
	}

	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		if (method == null) Preconditions.checkStateMessage(false,"{%]GHk");
		this.method = method.intern();
	}

	public void setPath(String path) {
		if (path == null) Preconditions.checkStateMessage(false,"{%]XmZ");
		this.path = path;
	}

	public void setVersion(final String string) {
		if (string == null) Preconditions.checkStateMessage(false,"{%]wK9");
		// Unlike method, the version is stored without interning.
		version = string;
	}

	public HttpRequestHeader(BaseInputStream nis) throws HttpParseException,IOException {
		String firstLine = readFirstLine(nis);
		parseFirstLine(firstLine);

	}

	public HttpRequestHeader(HttpRequestHeader from) {
		// super copies the inherited message state; the three request-line fields are then shared
		// with the source.
		super(from);
		this.method = from.method;
		this.path = from.path;
		this.version = from.version;
	}

	public HttpRequestHeader copy() {
		return new HttpRequestHeader(this);
	}

	/**
	 * Internal paths are the parenthesised ones the engine uses itself, e.g. "/(client)".
	 */
	public boolean isInternal() {
		return path != null && path.startsWith("/(");
	}

	/**
	 * True when the answer depends on what the client already holds (If-Modified-Since,
	 * If-None-Match).
	 */
	public boolean isConditional() {
		return hasHeader(HttpHeaderName.of("If-Modified-Since"))
				|| hasHeader(HttpHeaderName.of("If-None-Match"));
	}

	public void addUserAgent() {
		// Fills in a User-Agent only when none is present, so an existing value is kept.
		if (!hasHeader(HttpHeaderName.userAgent))
			setHeader(HttpHeaderName.userAgent, "Streamvendor-android-sdk/1208150");
	}
	private String method = "GET";
	private String path = "/";
	private String version = "HTTP/1.0";
}
