package prirono;

import prirono.util.ByteReader;
import prirono.util.RingBuffer;

public final class HttpConnection extends ProxyChannel implements
		Registry {
	@Override
	public void onMessage(HttpExchange m1) {
		HttpRequestHeader h1 = m1.getRequest();
		buffer.appendFrom(h1.getBodyStream());
		getTimer().schedule(60000L, finishTask);
		if (h1.getPath().endsWith("FIN")) {
			// A URI ending in FIN closes the relay; timeoutTask is removed first so this close
			// does not trigger it.
			channel2.removeListener(timeoutTask);
			channel2.close();
		} else if (h1.getContentLength() > 0)
			scheduleFlush();
		// After onFinishing, exactly one response is a 204; later ones go back to 200.
		if (finishing) {
			finishing = false;
			m1.send(noContentHeaders);
		} else
			m1.send(requestHeaders);
	}

	@Override
	public int read(RingBuffer out, int limit) {
		if (isDone())
			return -1;
		// A positive limit records that the reader wants data.
		if (limit > 0)
			hasDemand = true;
		int n = out.appendFrom(buffer, limit);
		bytesWritten += n;
		return n;
	}

	private final RingBuffer buffer = new RingBuffer();
	private final HttpResponse requestHeaders, noContentHeaders,
			okHeaders;

	private final EndpointRoute inbound,
			outbound;
	private final ChannelHandler source;

	private long bytesRead = 0, bytesWritten = 0;
	private boolean started = false;

	@Override
	public String toString() {
		return "{%]fMq" + getOriginRoute() + "{%]3bL"
				+ getRoute();
	}

	@Override
	public Route getOriginRoute() {
		return inbound;
	}

	public HttpConnection(EndpointRoute inbound,
			ConnectionContext context, HttpEndpoint dpSource, ChannelHandler channel,
			ByteReader data, String id) {
		super(channel.getTimer());
		this.inbound = inbound;
		AbstractChannel3 addr = channel.getRoute().getAddress();
		HttpEndpoint host =
				new HttpEndpoint(addr, "/(client)",
						"http://" + addr.toString());
		outbound = new EndpointRoute(host);
		requestHeaders = new HttpResponse();
		requestHeaders.setStatusCode(200);
		requestHeaders.addHeader("Cache-Control", "no-cache");
		requestHeaders.setProtocol("HTTP/1.0");
		noContentHeaders = new HttpResponse();
		noContentHeaders.setStatusCode(204);
		noContentHeaders.addHeader("Cache-Control", "no-cache");
		noContentHeaders.setProtocol("HTTP/1.0");
		okHeaders = new HttpResponse();
		okHeaders.setStatusCode(200);
		okHeaders.addHeader("Cache-Control", "no-cache");
		okHeaders.setProtocol("HTTP/1.0");
		// Only okHeaders carry the stream header and client id; they are what is sent on the
		// channel below.
		okHeaders.applyHeader(HttpHeaderName.STREAM_HEADER);
		okHeaders.addHeader("octo-http10-clientid", id);
		this.source = channel;
		addChannel(channel);
		Log2.log(("{%]+rq\n" + okHeaders
				+ "\n{%]FE9" + getRoute()),
				15, "{%]R0P");
		StreamWriter task =
				new StreamWriter(channel, okHeaders.toBuffer());
		task.watch(new AckTask(this, task));
		addChild(task);
		// Bytes that came with the first request are buffered and flushed like later bodies.
		if (!data.isEmpty()) {
			buffer.appendFrom(data);
			scheduleFlush();
		}
		// The relay path is the source path plus "/" and the client id.
		HttpEndpoint rel = new HttpEndpoint(dpSource.target,
				dpSource.path + "/" + id, dpSource.host,
				dpSource.nodelayMode);
		channel2 = rel.open(context, this);
		addChild(channel2);
		channel2.addListener(timeoutTask);
		// The OK header goes out on the channel with a 20000 ms timeout.
		task.start();
		task.setTimeout(20000);
		getTimer().schedule(60000L, finishTask);
		addChild(getTimer().cancelTask(finishTask));
		addChild(new LogTask(this));
	}

	@Override
	public Route getRoute() {
		return outbound;
	}

	@Override
	public int getBlockSize() {
		return 32768;
	}

	@Override
	public int write(ByteReader in, int limit) {
		// Nothing is accepted until setStarted marks the connection started; writes then go
		// straight to the source.
		if (isDone() || !started)
			return 0;
		int n = source.write(in, limit);
		// When the source ends, its reason closes this connection too.
		if (source.isReady())
			closeWith((StateReader) source);
		bytesRead += n;
		return n;
	}

	@Override
	protected void scheduleFlush() {
		// Only one flush is pending at a time; setFlushScheduled resets the flag.
		if (!flushScheduled) {
			getTimer().runSoon(flushTask);
			flushScheduled = true;
		}
	}

	private boolean hasPendingData() {
		return !buffer.isEmpty();
	}

	@Override
	protected void onFinishing() {
		finishing = true;
	}

	private final Runnable finishTask = new LogAndRestartTask(this);
	private final Runnable timeoutTask =
			new ChannelDoneTask(this);

	private boolean flushScheduled = false;
	private final Runnable flushTask =
			new FlushTask(this);

	private TaskQueue channel2;
	private boolean finishing = false;

	@Override
	public Object getOption(int key, Object o) {
		return source.getOption(key, o);
	}

	@Override
	public void addHandleListener(HandleListener l) {
		// Listeners reach the source only once started; earlier ones are kept here only.
		if (started)
			source.addHandleListener(l);
		super.addHandleListener(l);
	}

	@Override
	public void removeHandleListener(HandleListener l) {
		if (started)
			source.removeHandleListener(l);
		super.removeHandleListener(l);
	}

	@Override
	public int getMaxSize(String suffix) {
		return 0x1000000; // 16 MB
	}

	static void setFlushScheduled(HttpConnection c, boolean z) {
		c.flushScheduled = z;
	}

	static boolean hasPendingData(HttpConnection c) {
		return c.hasPendingData();
	}

	static HttpResponse getOkHeaders(HttpConnection c) {
		return c.okHeaders;
	}

	static long getBytesRead(HttpConnection c) {
		return c.bytesRead;
	}

	static void setStarted(HttpConnection c, boolean s) {
		c.started = s;
	}

	static boolean closeWith(HttpConnection c, StateReader h) {
		return c.closeWith(h);
	}

	static long getBytesWritten(HttpConnection c) {
		return c.bytesWritten;
	}

	static boolean finishWith(HttpConnection c, KeyedValue s) {
		return c.finishWith(s);
	}

	static ChannelHandler getSource(HttpConnection c) {
		return c.source;
	}

	static TaskQueue getChannel(HttpConnection c) {
		return c.channel2;
	}

}
