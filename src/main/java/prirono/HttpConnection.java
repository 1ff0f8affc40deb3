package prirono;

import prirono.util.ByteReader;
import prirono.util.RingBuffer;

public final class HttpConnection extends AbstractReader implements
		Registry {
	@Override
	public void onMessage(HttpExchange m1) {
		HttpRequestHeader h1 = m1.getRequest();
		buffer.appendFrom(h1.getBodyStream());
		timer.schedule(60000L, finishTask);
		if (h1.getPath().endsWith("FIN")) {
			// A URI ending in FIN closes the relay; timeoutTask is removed first so this close
			// does not trigger it.
			channel2.remove(timeoutTask);
			channel2.close();
		} else if (h1.getContentLength() > 0)
			signalReady();
		// After onFinishing, exactly one response is a 204; later ones go back to 200.
		if (finishing) {
			finishing = false;
			m1.send(noContentHeaders);
		} else
			m1.send(plainOkHeaders);
	}

	@Override
	public int readLimited(RingBuffer out, int limit) {
		if (hasEnded())
			return -1;
		// A positive limit records that the reader wants data.
		if (limit > 0)
			readRequested = true;
		int n = out.appendFrom(buffer, limit);
		bytesWritten += n;
		return n;
	}

	private final RingBuffer buffer = new RingBuffer();
	private final HttpResponse plainOkHeaders, noContentHeaders,
			okHeaders;

	private final Http10Stream inbound,
			outbound;
	private final ChannelHandler source;

	private long bytesRead = 0, bytesWritten = 0;
	private boolean started = false;

	@Override
	public String toString() {
		return "{%]fMq" + getLocal() + "{%]3bL"
				+ getRemote();
	}

	@Override
	public ContainerNode getLocal() {
		return inbound;
	}

	public HttpConnection(Http10Stream inbound,
			ConnectionContext context, HttpEndpoint dpSource, ChannelHandler channel,
			ByteReader data, String id) {
		super(channel.getProgram());
		this.inbound = inbound;
		HostPort2 addr = channel.getLocal().getRootAddress();
		HttpEndpoint host =
				new HttpEndpoint(addr, "/(client)",
						"http://" + addr.toString());
		outbound = new Http10Stream(host);
		plainOkHeaders = new HttpResponse();
		plainOkHeaders.setStatusCode(200);
		plainOkHeaders.addHeader("Cache-Control", "no-cache");
		plainOkHeaders.setProtocol("HTTP/1.0");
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
		attach(channel);
		Log2.log(("{%]+rq\n" + okHeaders
				+ "\n{%]FE9" + getRemote()),
				15, "{%]R0P");
		StreamWriter task =
				new StreamWriter(channel, okHeaders.toBuffer());
		task.submit(new AckTask(this, task));
		attach(task);
		// Bytes that came with the first request are buffered and flushed like later bodies.
		if (!data.isEmpty()) {
			buffer.appendFrom(data);
			signalReady();
		}
		// The relay path is the source path plus "/" and the client id.
		HttpEndpoint rel = new HttpEndpoint(dpSource.target,
				dpSource.path + "/" + id, dpSource.host,
				dpSource.nodelayMode);
		channel2 = rel.resolveWith(context, this);
		attach(channel2);
		channel2.submit(timeoutTask);
		// The OK header goes out on the channel with a 20000 ms timeout.
		task.start();
		task.setTimeout(20000);
		timer.schedule(60000L, finishTask);
		attach(timer.guard(finishTask));
		tryEnqueue(new LogTask(this));
	}

	@Override
	public ContainerNode getRemote() {
		return outbound;
	}

	@Override
	public int available() {
		return 32768;
	}

	@Override
	public int readInto(ByteReader in, int limit) {
		// Nothing is accepted until setStarted marks the connection started; writes then go
		// straight to the source.
		if (hasEnded() || !started)
			return 0;
		int n = source.readInto(in, limit);
		// When the source ends, its reason closes this connection too.
		if (source.hasEnded())
			adopt((StateReader) source);
		bytesRead += n;
		return n;
	}

	@Override
	protected void signalReady() {
		// Only one flush is pending at a time; setFlushScheduled resets the flag.
		if (!flushScheduled) {
			timer.submit(flushTask);
			flushScheduled = true;
		}
	}

	private boolean hasPendingData() {
		return !buffer.isEmpty();
	}

	@Override
	protected void onFinish() {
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
	public void setReadHandler(Stoppable l) {
		// Listeners reach the source only once started; earlier ones are kept here only.
		if (started)
			source.setReadHandler(l);
		super.setReadHandler(l);
	}

	@Override
	public void clearReadHandler(Stoppable l) {
		if (started)
			source.clearReadHandler(l);
		super.clearReadHandler(l);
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
		return c.adopt(h);
	}

	static long getBytesWritten(HttpConnection c) {
		return c.bytesWritten;
	}

	static boolean finishWith(HttpConnection c, KeyedValue s) {
		return c.adoptOutcome(s);
	}

	static ChannelHandler getSource(HttpConnection c) {
		return c.source;
	}

	static TaskQueue getChannel(HttpConnection c) {
		return c.channel2;
	}

}
