package prirono;

import prirono.util.BaseEncoder;
import prirono.util.RingBuffer;
import prirono.util.xml.XmlNode;

public final class ConfigRequest extends ConfigTaskBase implements
		XmlConvertible {
	/**
	 * All but the last five bytes are sent; see sendData.
	 */
	public static final byte[] HEADER_BYTES =
			BaseEncoder.toBytes("Hello wo####");
	private XmlNode cluster;

	@Override
	protected void onStart() {
		if (data != null)
			sendData();
		else {
			ResultFuture ln =
					new TcpEndpoint(peeraddr).resolve(timer.getConnectionContext(),
							ConnectionType.DIRECT);
			await(ln, new ConfigConnectedTask(this, ln),
					new ErrorCloseTask(this));
		}
	}

	private final Runnable sendTask =
			new ConfigReceiveTask(this);
	String prefix = "";

	private void log(String s) {
		if (debugEnabled())
			Log2.log(prefix + s, 15, "{%]r6R");
	}

	private void sendData() {
		String uuid = timer.getNode().getId();
		if (debugEnabled()) {
			log("sendData(), " + peeraddr);
		}
		RingBuffer ww = new RingBuffer();
		// Layout: marker 0x2a, header prefix, 4-byte length, a -92 byte, then the node id string.
		ww.writeByte(0x2a);
		int offset = HEADER_BYTES.length - 5;
		for (int i = 0; i < offset; i++)
			ww.writeByte(HEADER_BYTES[i]);
		// The length is known only after the id is written, so space is reserved here; the patch
		// stores size - pos - 5.
		long pos = ww.claim(4);
		ww.writeByte(-92);
		ww.writeString(uuid);
		// patch the reserved length field
		ww.putIntAt(pos, (int) (ww.length() - pos - 5));
		StreamWriter req =
				new StreamWriter(data, ww);
		runThen(req, sendTask);
	}

	@Override
	public boolean isClosed2() {
		return false;
	}

	@Override
	public XmlNode toXml() {
		// Null until setCluster is called.
		return cluster;
	}

	@Override
	public boolean isReady3() {
		return true;
	}

	ConfigRequest(MultiPortConnector manager, HostPort2 addr) {
		super(manager.timer);
		Preconditions.checkArgument(addr != null);
		peeraddr = addr;
		// A request built from an address opens its own channel, so it owns it.
		ownsChannel = true;
		if (debugEnabled()) {
			// Debug watching is decided once, at construction.
			watch(new ConfigRequestReporter(this));
		}
	}

	private ChannelHandler data;

	private final HostPort2 peeraddr;
	private final boolean ownsChannel;
	private static final boolean debugEnabled() {
		return prirono.client.ClientLog.isEnabled();
	}

	ConfigRequest(ChannelHandler ch,
			boolean ownsChannel) {
		super(ch.getProgram());
		this.data = ch;
		// The caller decides ownership; peeraddr stays null, so onStart never opens a route.
		watch(ch);
		this.peeraddr = null;
		this.ownsChannel = ownsChannel;
	}

	static void setCluster(ConfigRequest request, XmlNode cluster) {
		request.cluster = cluster;
	}

	static void setChannel(ConfigRequest request, ChannelHandler ch) {
		request.data = ch;
	}

	static HostPort2 getPeerAddress(ConfigRequest request) {
		return request.peeraddr;
	}

	static ChannelHandler getChannel(ConfigRequest request) {
		return request.data;
	}

	static boolean terminate(ConfigRequest request, int code) {
		return request.terminate(code);
	}

	static void runThen(ConfigRequest request, StatusListener2 step, Runnable next) {
		request.runThen(step, next);
	}

	static void log(ConfigRequest request, String s) {
		request.log(s);
	}

	static boolean isDebugLogging() {
		return debugEnabled();
	}

	static boolean watch(ConfigRequest request, StatusListener2 listener) {
		return request.watch(listener);
	}

	static void sendData(ConfigRequest request) {
		request.sendData();
	}

	static boolean ownsChannel(ConfigRequest request) {
		return request.ownsChannel;
	}

	static boolean getOwnsChannel(ConfigRequest request) {
		return request.ownsChannel;
	}

	static void logTo(ConfigRequest request, String s) {
		request.log(s);
	}

	static void sendAndRun(ConfigRequest request, BufferedStream step, Runnable next) {
		request.runThen(step, next);
	}

	static void setConfigNode(ConfigRequest request, XmlNode cluster) {
		request.cluster = cluster;
	}

	static ChannelHandler getLoop(ConfigRequest request) {
		return request.data;
	}

	static String getPrefix(ConfigRequest request) {
		return request.prefix;
	}

	/**
	 * The peer address for a request that opens its own route, else the channel it reads from.
	 */
	static String getDescription(ConfigRequest request) {
		return String.valueOf(request.peeraddr != null ? request.peeraddr : request.data);
	}

	static String describe(ConfigRequest request) {
		return getDescription(request) + " " + request.getStatus();
	}

	public String getStatus() {
		return getLabel();
	}
}
