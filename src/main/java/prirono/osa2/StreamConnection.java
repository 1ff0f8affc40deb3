package prirono.osa2;

import prirono.IntListener;
import prirono.Log2;
import prirono.ProblemReport;
import prirono.TaskQueue3;
import prirono.TaskScheduler2;
import prirono.XmlSource;
import prirono.osa2.listeners.ProblemListener;
import prirono.osa2.listeners.ProgressListener;

/**
 * Base-functionality for a remote data-stream. Specialized further in sub-
 * classes.
 *
 */
public abstract class StreamConnection extends TaskScheduler2 {
	/**
	 * This is the progress-listener of this stream.
	 */
	protected ProgressListener progressListener;

	/**
	 * This is the problem-listener of this stream.
	 */
	protected ProblemListener problemListener;

	/**
	 * Returns the session that currently carries this stream.
	 */
	protected abstract BaseSession getCurrentStream();

	/**
	 * Called with the source opened for this stream's address.
	 */
	protected abstract void onStreamReady(XmlSource source);

	/**
	 * Reconnects now, or schedules the reconnect when the last one
	 * was less than ten seconds ago.
	 */
	protected final void retryIfDue() {
		if (ensureRunning()) {
			superClass.setStatus(StreamSuperClass.STATUS_INITIALIZING);
			long now=System.currentTimeMillis();
			long spent=now-lastRetryTime;
			long INTERVAL=10000L;
			if (spent>=INTERVAL) {
				Log2.log((Object)"{%]Jip", 15, "{%]tCa");
				lastRetryTime=now;
				reconnectAddress();
			} else {
				Log2.log((Object)(
				   "{%]X6j"+(INTERVAL-spent)+
				   "{%]6Pr"+spent+
				   "{%]uSg"), 15, "{%]tCa");
				timer.schedule((INTERVAL-spent),new ReconnectTask(this));
			}
		}
	}

	private void notifyProgress(int currentF) {
		if (progressListener!=null) {
			progressListener.gotProgress(currentF);
		}
	}

	/**
	 * A stream that is not yet started is started and false is returned. It returns true only when
	 * the current session has finished and the client session runs.
	 */
	private boolean ensureRunning() {
		boolean running=false;
		if (!hasEnded()) {
			if (!isStarted()) {
				start();
			} else {
				BaseSession stream=getCurrentStream();
				if (stream!=null&&stream.hasEnded()) {
					if (client.isClientRunning()) {
						running=true;
					}
				}
			}
		}
		return running;
	}

	/**
	 * Opens the stream's address again when the current session ended
	 * with a problem other than a connect problem.
	 */
	protected final void reconnectAddress() {
		if (ensureRunning()) {
			Log2.log((Object)"{%]sG1", 15, "{%]tCa");
			superClass.setStatus(StreamSuperClass.STATUS_INITIALIZING);
			BaseSession session=getCurrentStream();
			ProblemReport problem=ProblemReport.fromStatus(session);
			// Sessions that ended with no problem or with a connect problem are left alone.
			if (problem!=null&&!problem.hasItem("connect")) {
				XmlSource source=client.openStream(address);
				onStreamReady(source);
			}
		}
	}

	/**
	 * Sends 1000 at most once for each time the pending flag is set.
	 */
	protected final void finishProgress() {
		if (progressPending) {
			progressPending=false;
			notifyProgress(1000);
		}
	}

	protected final void startWith(BaseSession session) {
		Log2.log((Object)"{%]Wut", 15, "{%]tCa");
		// The listener is set before the session becomes a child so that none of its state changes
		// are missed. Its end triggers a retry.
		session.listener=connectionListener;
		Log2.log((Object)"{%]CYD", 15, "{%]tCa");
		attach((TaskQueue3)session);
		RetryConnectTask retry=new RetryConnectTask(this,session);
		session.submit(retry);
	}

	/**
	 * Adds this stream to the client and starts it once a source is available.
	 */
	@Override
	protected final void onReady() {
		superClass.setStatus(StreamSuperClass.STATUS_INITIALIZING);
		// The source is null while the client is not running. The handshake acceptance then calls
		// onStreamReady for this stream.
		XmlSource source=client.addStream(this);
		if (source!=null) onStreamReady(source);
	}

	public final void reportProblem(ProblemReport problem) {
		if (problemListener!=null) {
			String description=client.describeProblem(problem);
			Problem report=new Problem(problem,description);
			problemListener.gotProblem(report);
		}
	}

	/**
	 * Ids start at "1" and count up across all instances.
	 */
	protected static String nextId() {
		idCounter++;
		return ""+idCounter;
	}

	static void notifyProgressFor(StreamConnection stream,int progress) {
		stream.notifyProgress(progress);
	}

	static void setPendingFor(StreamConnection stream,boolean pending) {
		stream.progressPending=pending;
	}

	static StreamSuperClass getSuperClassFor(StreamConnection stream) {
		return stream.superClass;
	}

	protected StreamConnection(String urlid,PrironoClient client,StreamSuperClass superClass) {
		super(client.timer);
		this.client=client;
		this.instanceSuffix=nextId();
		this.address=urlid;
		this.superClass=superClass;
		// For example, hexId "7FFFFFF", suffix "3" and name "abc" give "7FFFFFF-3,abc".
		fullId=new StringBuilder().append(client.hexId).append("-").append(instanceSuffix).append(",")
		   .append(client.clientName).toString();
		submit(new SendControlMessageTask(this));
	}

	private static int idCounter=0;
	protected final PrironoClient client;
	protected final String fullId;
	protected final String instanceSuffix;
	protected final String address;
	private final StreamSuperClass superClass;
	private boolean progressPending=false;
	private long lastRetryTime=0;
	private final IntListener connectionListener=new PlaybackStateListener(this);

}
