/*
 * Runs a pull session for one stream, passing incoming XML commands to a stream listener and a
 * player handler. The constructor creates an OpenSession connector and a ListenSession, attaches
 * the handler, and builds a playertype node that lists the supported players. onReady queues a
 * callback on the connector and then starts it. Once the connector is connected, the callback
 * sends the player types. It then either hands the auth id to onDemandStream, or calls
 * updatePlayback. updatePlayback starts work only while isOpen holds: the session is in progress,
 * the connector is connected and no auth wait is pending.
 */
package prirono.osa2;

import prirono.StringResponseHandler;
import prirono.Log2;
import prirono.Marker;
import prirono.ProblemReport;
import prirono.Program;
import prirono.XmlConsumer;
import prirono.XmlSource;
import prirono.util.BaseEncoder;
import prirono.util.LocatedException;
import prirono.util.xml.AbstractXmlNode;
import prirono.util.xml.XmlNode;

public final class PullSession extends BaseSession implements XmlConsumer, Marker {

	/**
	 * Play session to begin once the session is open; setPlaying replaces it and retries playback.
	 */
	private PlaySession playing;
	/**
	 * Set while onDemandStream handles the auth id; keeps isOpen false until setOptions clears it.
	 */
	private boolean waitingForAuth = false;
	public boolean ready = false;
	public boolean paused = false;

	public StringResponseHandler onDemandStream = null;
	public boolean umetaEnabled = false;
	public XmlNode playerTypeNode = null;
	/**
	 * Run after the player handler is started and in the fallback branch, but not after a play
	 * session is begun.
	 */
	public Runnable retryCallback = null;

	private int counter = 0;
	protected final StreamEventListener streamListener;
	private final String pullName;
	private final OpenSession connector;
	protected final ListenSession playerHandler;
	protected final String logPrefix;
	private final XmlNode playerTypesNode;

	/**
	 * Ignored while the connector is still in progress; otherwise sends a setoptions command with
	 * both auth values, ends the auth wait and retries playback.
	 */
	public void setOptions(String authinfo, String authhash) {
		if (this.connector.isInProgress()) {
			Log2.log("{%]MV6", 15, logPrefix);
			return;
		}

		XmlNode command = new XmlNode("e");
		command.setAttribute("cmd", "setoptions");
		command.setAttribute("authinfo", authinfo);
		command.setAttribute("authhash", authhash);

		sendNode(command);
		// Cleared before updatePlayback so that isOpen can become true when it is checked.
		this.waitingForAuth = false;

		updatePlayback();
	}

	@Override
	protected void handleNode(XmlNode node) {
		// A missing cmd becomes the empty string, which falls through to the generic event branch.
		String cmdName = node.getAttribute("cmd", "");
		if (cmdName.equals("reqplayertype")) {
			sendPlayerTypes();
		} else if (cmdName.equals("selplayertype")) {
			String playerName = node.getAttribute("player", null);
			// Each seek or cuepoint flag is true only for a case-insensitive "true"; a missing
			// attribute counts as false.
			playerHandler.setResolveInfo(playerName, node.getAttribute(
					"nativeseek", "false").equalsIgnoreCase("true"), node.getAttribute(
					"osaseek", "false").equalsIgnoreCase("true"), node.getAttribute(
					"cuepoints", "false").equalsIgnoreCase("true"));
		} else {
			// When enabled, umeta goes to gotUMetaData and, like every command in this branch, to
			// onEvent as well.
			if (cmdName.equals("umeta")) {
				if (!umetaEnabled) {
					Log2.log("{%]m55", 15, logPrefix);
				} else {
					byte[] userData = null;
					String payload64 = node.getAttribute("payload64", null);
					// A missing payload64 leaves userData null; a decode failure fails the session
					// and returns before onEvent.
					if (payload64 != null) {
						try {
							userData = BaseEncoder.decodeBase64(payload64);
						} catch (LocatedException e) {
							fail("Could not base-64 decode umeta data: " + e);
							return;
						}
					}
					AbstractXmlNode umeta = (AbstractXmlNode) node.findChild(
							"umeta", (AbstractXmlNode) null);
					streamListener.gotUMetaData(umeta.toString(), userData);
				}
			}
			streamListener.onEvent(cmdName, node);
		}

	}

	private void sendPlayerTypes() {
		if (playerTypesNode != null)
			sendNode(playerTypesNode);
	}

	public void setPlaying(PlaySession session) {
		this.playing = session;
		this.updatePlayback();
	}

	/**
	 * Pre-increments, so the first call returns 1, the second 2.
	 */
	protected int incrementCounter() {
		this.counter++;
		return this.counter;
	}

	public PullSession(Program program, XmlSource target,
			StreamEventListener listener, String streamId, String userId,
			String pullServer, MediaPlayerInfo[] playerTypes) {
		super(program, target);
		this.streamListener = listener;
		this.pullName = streamId;
		this.connector = new OpenSession(this, streamId, userId, pullServer);
		this.playerHandler = new ListenSession(this);
		this.attach(this.playerHandler);

		this.logPrefix = "{%]sIe" + target.toString();
		this.playerTypesNode = new XmlNode("e")
				.setAttribute("cmd", "playertype");
		// One player child per entry, each with id, name and version; an empty array gives a node
		// with no children.
		for (int i = 0; i < playerTypes.length; i++) {
			this.playerTypesNode.addChild(new XmlNode("player").setAttribute(
					"id", playerTypes[i].id).setAttribute("name",
					playerTypes[i].name).setAttribute("version",
					playerTypes[i].version));
		}
	}

	/**
	 * Runs queued tasks first, then takes the first branch that fits: begin an unstarted play
	 * session, else start the handler if ready, else log the state.
	 */
	private void updatePlayback() {
		runPendingTasks();
		if (isOpen() && playing != null && !playing.isStarted()) {
			// The play session is begun before it is attached, and the handler is started as well
			// if it has not started yet.
			this.playing.begin(this);
			this.attach(this.playing);

			if (!this.playerHandler.isStarted())
				playerHandler.start();

		} else if (isOpen() && ready && !playerHandler.isStarted()) {
			playerHandler.start();

			if (retryCallback != null)
				retryCallback.run();
		} else {
			String info = "toPlay==null: " + (playing == null);
			String pullSession = "pull.isRunning():" + isInProgress() + ", isOpen:"
					+ connector.isConnected() + ", waitingForAuth:" + waitingForAuth;

			Log2.log("{%]F32" + pullSession + "{%]ZVM"
					+ (playing != null ? (info + ", playing.isStarted(): " + playing.isStarted()) : info),
					15, logPrefix);

			if (retryCallback != null)
				retryCallback.run();
		}
	}

	protected void gotUrl(String url, long duration, long seekOffset,
			boolean autoPlay) {
		this.streamListener.gotNewOnDemandStreamDuration(duration);
		this.streamListener.gotUrl(url, seekOffset, autoPlay);
	}

	@Override
	protected void onReady() {
		Log2.log(this + "{%]89D", 15, logPrefix);
		// The callback is queued on the connector before start() is called on it.
		this.connector.submit(new Runnable() {
			@Override
			public void run() {
				if (!connector.isConnected()) {
					// On a failed connection, the connector's value is cast to ProblemReport and
					// adopted as this session's outcome.
					ProblemReport problem = (ProblemReport) connector.getValue();
					adoptOutcome(problem);
				} else {
					sendPlayerTypes();

					// With an on-demand handler and an authenticated connector, playback waits:
					// the flag blocks isOpen until setOptions runs.
					if (onDemandStream != null && connector.isAuthenticated()) {
						waitingForAuth = true;
						onDemandStream.handle(connector.getAuthId());
					} else
						updatePlayback();
				}
			}
		});

		this.connector.start();
	}

	@Override
	public String toString() {
		return "PullSes(" + this.pullName + ") ";
	}

	@Override
	public boolean isOpen() {
		return isInProgress() && this.connector.isConnected() && !this.waitingForAuth;
	}

	protected boolean isPlaying(PlaySession playSession) {
		// Compares by identity, not equals.
		return this.playing == playSession;
	}
}
