/*
 * Launches the external client through a PrironoLauncher, connects to it over TCP and, on a
 * prirono-accept handshake reply, links an XmlChannelMultiplexer to the connection so that each
 * added StreamConnection can open its XML source. Package task classes drive these steps through
 * the static helpers, which set the starting and connecting flags and call connectTo,
 * retryConnect, reconnect and handleHandshakeReply. A failed connect is retried up to three times,
 * one second apart, before falling back to a reconnect. After three reconnects, the next one
 * reports a connect I/O problem.
 */
package prirono.osa2;

import prirono.XmlChannelMultiplexer;
import prirono.ErrorFactory;
import prirono.IpAddress;
import prirono.HostPort2;
import prirono.Log2;
import prirono.ProblemReport;
import prirono.Program;
import prirono.ResultFuture;
import prirono.TaskQueue3;
import prirono.TaskScheduler2;
import prirono.TcpEndpoint;
import prirono.XmlConsumer;
import prirono.XmlNodeProcessor;
import prirono.XmlSource;
import prirono.collections.util.ObjectHashMap;
import prirono.collections.util.ObjectSet;
import prirono.osa2.listeners.PrironoLauncher;
import prirono.osa2.listeners.ProblemListener;
import prirono.osa2.listeners.ProgressListener;
import prirono.util.LocatedException;
import prirono.util.BinaryUtil;
import prirono.util.Triple;
import prirono.util.xml.XmlNode;

/**
 * The core of the Prirono client. It launches the Prirono client,
 * connects to it, performs the handshake and hands the connection
 * to the streams added to it.
 */
public final class PrironoClient extends TaskScheduler2 {
	/**
	 * This is the progress-listener for starting and connecting to the client.
	 */
	protected ProgressListener progressListener;

	/**
	 * This is the problem-listener for starting and connecting to the client.
	 */
	protected ProblemListener problemListener;

	/**
	 * This is the optional resolver that translates problems
	 * into descriptions.
	 */
	protected final StreamUrlResolver resolver;

	/**
	 * Only sets up state and queues a ConnectCheckTask; the launch itself happens later in
	 * startClient. A null fileStore means there is no resolver, so describeProblem returns null.
	 */
	protected PrironoClient(
			Program program,
			PrironoLauncher launcher,
			String tcpaddress,
			String fileStore) {
		super(program);
		this.launcher=launcher;
		resolver=(fileStore==null)?null:new StreamUrlResolver(fileStore);
		pendingStreams=new ObjectSet();
		mediaList=new ObjectHashMap();

		// A tcpaddress made only of ASCII letters and digits becomes the client name; anything
		// else gives an empty name, which ends up after the comma in each stream's fullId. A null
		// tcpaddress throws inside isValidName.
		if (!isValidName(tcpaddress)) {
			clientName="";
		} else {
			clientName=tcpaddress;
		}
		// nextDouble is in [0,1), so the product runs from 268435456 down toward -1, and the cast
		// truncates toward zero, giving 0 to 268435456; for example 0.5 gives 134217727.5, which
		// becomes 134217727, or hex 7FFFFFF.
		long value=(long)(268435456d +
		   BinaryUtil.random.nextDouble()*-268435457d);
		hexId=Long.toHexString(value).toUpperCase();
		submit(new ConnectCheckTask(this));
	}

	/**
	 * Builds one MediaPlayerInfo from each Triple stored by addMedia. It returns null rather than
	 * an empty array when there are none, and PullConnection reports that as configuration error
	 * 2412.
	 */
	protected MediaPlayerInfo[] createMediaPlayers() {
		if (mediaList.isEmpty()) return null;
		MediaPlayerInfo[] c=new MediaPlayerInfo[mediaList.size()];
		Object[] objects=mediaList.valuesArray();
		for (int i=0; i<objects.length; i++) {
			Triple kv=(Triple)objects[i];
			c[i]=new MediaPlayerInfo(
				(String)kv.first,
				(String)kv.second,
				(String)kv.third);
		}
		return c;
	}

	/**
	 * Resets the retry counters and launches the Prirono client
	 * unless it is already starting, connecting or running.
	 */
	public void start3() {
		// Each start gets fresh budgets: three connect retries and three reconnect rounds.
		reconnectCount=0;
		retryCount=0;
		if (resolver!=null&&!resolver.isEnabled()) resolver.setLanguage("en");
		startClient();
	}

	/**
	 * Returns the resolver's description of the problem, or null without a resolver.
	 */
	protected String describeProblem(ProblemReport report) {
		return (resolver==null)?null:resolver.resolveUrl(report);
	}

	/**
	 * Reports 1000 only while an attempt is under way (progress neither 0 nor 1000), so a second
	 * call reports nothing until updateProgress runs again.
	 */
	private void fireProgressComplete() {
		if (progressListener!=null&&progress!=0&&progress!=1000) {
			Log2.log((Object)"{%]q/Q", 15, "{%]aPG");
			progress=1000;
			progressListener.gotProgress(1000);
		}
	}

	/**
	 * Launches at most once per attempt: while starting, while connecting or while already
	 * running, it only logs and returns false. The starting flag stays set until setStarting
	 * clears it.
	 */
	private boolean startClient() {
		boolean started=false;
		Log2.log((Object)"{%]DEY", 15, "{%]aPG");
		if (starting) {
			Log2.log((Object)"{%]IjG", 15, "{%]aPG");
		} else if (connecting) {
			Log2.log((Object)"{%]hL8", 15, "{%]aPG");
		} else if (isClientRunning()) {
			Log2.log((Object)"{%]+Dc", 15, "{%]aPG");
		} else {
			starting=true;
			StreamConnector task=new StreamConnector(this);
			launcher.launchPrironoClient(task);
			started=true;
		}
		return started;
	}

	private void connectTo(String host,int port) {
		if (isClientRunning()) {
			Log2.log((Object)"{%]/Lc", 15, "{%]aPG");
		} else if (connection!=null&&connection.isInProgress()) {
			Log2.log((Object)"{%]Xc0", 15, "{%]aPG");
		} else if (connecting) {
			Log2.log((Object)"{%]bXX", 15, "{%]aPG");
		} else {
			updateProgress();
			Log2.log((Object)"{%]cOD", 15, "{%]aPG");
			Log2.log((Object)("{%]9IJ"+host+
			   "{%]ZAC"+port), 15, "{%]aPG");
			// connecting is set before the address is parsed so that a second call is refused. It
			// is reset on a parse failure so that a later call can try again, and that failure is
			// reported without aborting this client.
			connecting=true;
			IpAddress address;
			try {
				address=new IpAddress(host);
			} catch (LocatedException e) {
				ProblemReport error=ErrorFactory.parseError(
				  "unparsable address was '"+host+"' ("+e+")");
				connecting=false;
				handleProblem(error,false);
				return;
			}
			TcpEndpoint endpoint=new TcpEndpoint(new HostPort2(address,port));
			// The endpoint is resolved on this client's timer, and a ConnectTask holding host and
			// port for later retries is submitted to the resulting future.
			ResultFuture future=endpoint.resolveRequest(timer);
			ConnectTask task=new ConnectTask(this,future,host,port);
			future.submit(task);
		}
	}

	protected String getUniqueId() {
		return uniqueId;
	}

	/**
	 * Each round grants three fresh connect retries and schedules StopStreamTask one second later.
	 * The fourth call after start3 instead completes progress, clears connecting and reports the
	 * failure without aborting.
	 */
	private void reconnect() {
		if (!hasEnded()) {
			updateProgress();
			retryCount=0;
			if (reconnectCount<3) {
				reconnectCount++;
				Log2.log((Object)"{%]08s", 15, "{%]aPG");
				timer.schedule(
				   1000L,new StopStreamTask(this));
			} else {
				fireProgressComplete();
				connecting=false;
				ProblemReport error=ErrorFactory.connectIoError("Socket connection shut down"+
				   " and could not be re-established.");
				handleProblem(error,false);
			}
		}
	}

	private void retryConnect(String host,int port) {
		if (!hasEnded()) {
			updateProgress();
			// Schedules RestartStreamTask for the same host and port one second later, up to three
			// times; the fourth failure escalates to reconnect, which resets retryCount.
			if (retryCount<3) {
				retryCount++;
				Log2.log((Object)"{%]bTG", 15, "{%]aPG");
				timer.schedule(
				   1000L,new RestartStreamTask(this,host,port));
			} else {
				reconnect();
			}
		}
	}

	protected void addMedia(String par,String mtype,String usage) {
		Log2.log((Object)(
		   "{%]KCN"+mtype+
			"{%]PTN"+par+
		    "{%]7sy"+usage), 15, "{%]aPG");
		// Entries are keyed by par, so adding the same par again replaces the earlier mtype and
		// usage.
		Triple kv=new Triple(par,mtype,usage);
		mediaList.put(par,kv);
	}

	/**
	 * Handles the reply to the handshake. On acceptance the session is
	 * linked to the connection and every added stream gets its source.
	 */
	private void handleHandshakeReply(XmlNode reply) {
		fireProgressComplete();
		if (reply.getName().equals("prirono-accept")) {
			// The multiplexer and the connection are registered as each other's XML consumer.
			streamSource=new XmlChannelMultiplexer(false,timer);
			streamSource.setNodeHandler((XmlConsumer)connection);
			connection.setListener((XmlConsumer)streamSource);
			streamSource.start();
			connecting=false;
			// Every pending stream gets its source here, because addStream returned null for
			// streams added before the multiplexer ran.
			Object[] objects=pendingStreams.toArray();
			for (int i=0; i<objects.length; i++) {
				StreamConnection stream=(StreamConnection)objects[i];
				XmlSource source=openStream(stream.address);
				stream.onStreamReady(source);
			}
		} else if (reply.getName().equals("prirono-deny")) {
			ProblemReport error;
			// A deny with a problem child reports that problem, and a bare deny counts as a
			// version mismatch; both abort this client at once, unlike an unexpected reply.
			if (reply.hasChild("problem")) {
				error=ProblemReport.fromNode(reply,false);
				handleProblem(error,true);
			} else {
				error=ErrorFactory.versionMismatch();
				handleProblem(error,true);
			}
		} else {
			ProblemReport error=ErrorFactory.protocolViolation(
					"Expected handshake reply but got: "+reply.toXml());
			handleProblem(error,false);
		}
	}

	/**
	 * Accepts only the ASCII ranges 0-9, A-Z and a-z; the punctuation between those ranges fails,
	 * so "ab1" passes and "a-b" does not. An empty string passes because the loop never runs.
	 */
	private boolean isValidName(String id) {
		boolean legal=false;
		char ch;
		for (int i=0; i<id.length(); i++) {
			ch=id.charAt(i);
			if ((ch>'/'&&ch<':')||
				(ch>'@'&&ch<'[')||
				(ch>'`'&&ch<='z')) {
				continue;
			} else {
				return legal;// false
			}
		}
		legal=true;
		return legal;
	}

	/**
	 * Reports a problem to the problem-listener; when immediately is set,
	 * this task is aborted with it.
	 */
	private void handleProblem(ProblemReport error,boolean immediately) {
		// A null report still aborts when immediately is set, using a local interrupt; without it,
		// the call does nothing. The outcome is adopted before the listener hears of the problem.
		if (error==null) {
			if (immediately) {
				ProblemReport interrupt=ErrorFactory.localInterrupt("No problem to shut down with.");
				adoptOutcome(interrupt);
			}
		} else {
			if (immediately) adoptOutcome(error);
			if (problemListener!=null) {
				Problem problem=new Problem(error,
					describeProblem(error));
				problemListener.gotProblem(problem);
			}
		}
	}

	/**
	 * Returns null until an accepted handshake has started the multiplexer.
	 */
	protected XmlSource openStream(String url) {
		return isClientRunning()?streamSource.create(url,null):null;
	}

	/**
	 * Registers the stream for handleHandshakeReply, attaches it as a child queue and queues a
	 * SetPlayerTask on it; a source comes back at once only if the client is already running.
	 */
	protected XmlSource addStream(StreamConnection task) {
		pendingStreams.add(task);
		attach((TaskQueue3)task);
		SetPlayerTask player=new SetPlayerTask(this,task);
		task.submit(player);
		return openStream(task.address);
	}

	public boolean isClientRunning() {
		return streamSource!=null&&streamSource.isRunning();
	}

	/**
	 * Steps by 10 and starts over from 0 after a finished attempt at 1000, so 1000 becomes 10 and
	 * 20 becomes 30.
	 */
	private void updateProgress() {
		if (progressListener!=null) {
			if (progress==1000) progress=0;
			progress+=10;
			Log2.log((Object)("{%]hOr"+progress), 15, "{%]aPG");
			progressListener.gotProgress(progress);
		}
	}

	/**
	 * Static helpers that give the package's task classes access to private state and methods;
	 * they add no checks of their own.
	 */
	static void retryConnectFor(PrironoClient client,String host,int port) {
		client.retryConnect(host,port);
	}

	static XmlNodeProcessor getActiveConnection(PrironoClient client) {
		return client.connection;
	}

	static void setStarting(PrironoClient client,boolean starting) {
		client.starting=starting;
	}

	static void setConnecting(PrironoClient client,boolean connecting) {
		client.connecting=connecting;
	}

	static void updateProgressFor(PrironoClient client) {
		client.updateProgress();
	}

	static void reconnectFor(PrironoClient client) {
		client.reconnect();
	}

	static void handleHandshakeFor(PrironoClient client,XmlNode reply) {
		client.handleHandshakeReply(reply);
	}

	static boolean startClientFor(PrironoClient client) {
		return client.startClient();
	}

	static ObjectSet getPendingStreamsFor(PrironoClient client) {
		return client.pendingStreams;
	}

	static void setConnectionFor(PrironoClient client,XmlNodeProcessor connection) {
		client.connection=connection;
	}

	static XmlChannelMultiplexer getStreamSourceFor(PrironoClient client) {
		return client.streamSource;
	}

	static void connectToFor(PrironoClient client,String host,int port) {
		client.connectTo(host,port);
	}

	/**
	 * Random hex id from the constructor; it prefixes every stream's fullId and is passed to each
	 * PullSession.
	 */
	protected final String hexId;
	protected final String clientName;
	private String uniqueId=null;
	private ObjectSet pendingStreams;
	private int reconnectCount=0;
	private int retryCount=0;
	/**
	 * Flags that keep startClient and connectTo from overlapping; they are cleared through
	 * setStarting and setConnecting.
	 */
	private boolean starting=false;
	private boolean connecting=false;
	private XmlChannelMultiplexer streamSource=null;
	private XmlNodeProcessor connection=null;
	private final ObjectHashMap mediaList;
	private int progress=0;
	private PrironoLauncher launcher;
}
