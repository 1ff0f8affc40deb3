/*
 * Pull stream behind a StreamPlayer: once the client hands it a source, onStreamReady builds a
 * PullSession from the client's media players and the listeners set so far, then starts it. Seek
 * requests build a PlaySession that is attached to the current session and carried into later
 * sessions unless it ended by a user stop. Session events go to the matching listener when one is
 * set and are otherwise only logged, while playback problems go through reportProblem.
 */
package prirono.osa2;

import prirono.ErrorFactory;
import prirono.StringResponseHandler;
import prirono.Log2;
import prirono.Outcome;
import prirono.ProblemReport;
import prirono.XmlSource;
import prirono.osa2.listeners.MultiStreamInfoListener;
import prirono.osa2.listeners.StreamConfigurationListener;
import prirono.osa2.listeners.StreamPlayerListener;
import prirono.osa2.listeners.StreamingAuthenticator;
import prirono.osa2.listeners.TimeInfoListener;
import prirono.osa2.listeners.UMetaDataListener;
import prirono.util.xml.AbstractXmlNode;
import prirono.util.xml.XmlNode;

/**
 * The pull stream behind a StreamPlayer. It forwards the events of the
 * stream to the listeners set on it.
 */
public final class PullConnection extends StreamConnection implements StreamEventListener {
	/**
	 * Passes the authorization to the pull session. A null authHash
	 * is reported as a problem.
	 */
	protected void setAuthorization(String authInfo,String authHash) {
		// Ignored once ended. Without a session, the authorization is only logged and not kept. A
		// null authInfo is sent as an empty string.
		if (!hasEnded()) {
			if (authHash==null) {
				String description="authHash argument to StreamPlayer.setAuthorization(authInfo,authHash) was null.";
				Log2.log((Object)"{%]d9I", 5, "{%]2EQ");
				ProblemReport problem=ErrorFactory.configError(2413,description);
				reportProblem(problem);
			} else if (streamSession!=null) {
				if (authInfo==null) {
					authInfo="";
				}
				streamSession.setOptions(authInfo,authHash);
			} else {
				Log2.log((Object)"{%]bZP", 5, "{%]2EQ");
			}
		}
	}

	/**
	 * Hands the listener to the seek session, if there is one.
	 */
	protected void addTimeListener(TimeInfoListener listener) {
		// Without a seek session the listener is not kept, so it must be added after seekTo.
		if (seekSession!=null) {
			seekSession.startTimeProbe(listener);
		} else {
			Log2.log((Object)"{%]pX1", 15, "{%]2EQ");
		}
	}

	/**
	 * Stops a running seek session with a user stop, or drops one
	 * that is not running.
	 */
	protected void stopSeek() {
		Log2.log((Object)"{%]vf5", 15, "{%]2EQ");
		if (!hasEnded()) {
			// Only a seek that is in progress and started gets a user-stop status; any other seek
			// is simply dropped.
			if (seekSession!=null&&seekSession.isInProgress()&&seekSession.isStarted()) {
			  seekSession.onStatus(Outcome.of(ErrorFactory.userStop()));
			} else {
				seekSession=null;
			}
		}
	}

	/**
	 * Sets up a seek session with the given mode and offset and reconnects.
	 */
	protected void seekTo(byte mode,long offset) {
		// Replaces any earlier seek. StopTask becomes its start callback and PlayerStartTask runs
		// once it starts. reconnectAddress only reopens the stream when the current session ended
		// with a problem that is not a connect problem.
		seekSession=new PlaySession(mode,offset,timer);
		seekSession.startCallback=new StopTask(this);
		PlayerStartTask playerStart=new PlayerStartTask(this,seekSession);
		seekSession.runWhenStarted(playerStart);
		if (streamSession!=null) {
			streamSession.setPlaying(seekSession);
		}
		reconnectAddress();
	}

	@Override
	public boolean onEvent(String type,AbstractXmlNode data) {
		boolean handled=true;
		// Only "playbyosa" is handled; missing par or stream attributes become empty strings in
		// the playback error.
		if (type.equals("playbyosa")) {
			String[] arguments=new String[2];
			arguments[0]=data.getAttribute("par","");
			arguments[1]=data.getAttribute("stream","");
			ProblemReport problem=ErrorFactory.playbackError(arguments);
			Log2.log((Object)(this+"{%]xDD"+problem.toString()), 15, "{%]2EQ");
			reportProblem(problem);
		} else {
			handled=false;
		}
		return handled;
	}

	@Override
	protected void onStreamReady(XmlSource source) {
		boolean enabled=true;
		MediaPlayerInfo[] players=client.createMediaPlayers();
		// With no media players, a configuration error is reported and no session is built.
		if (players==null) {
			reportProblem(ErrorFactory.configError(2412,
			   "At least one media-player must be added before initializing a StreamPlayer"));
		} else {
			streamSession=new PullSession(timer,source,this,streamName,client.hexId,client.getUniqueId(),players);
			streamSession.ready=resumable;
			streamSession.playerTypeNode=new XmlNode("extralinkoptions").setAttribute("statid",fullId);
			// The session is marked paused whenever a time listener is set, and umeta is enabled
			// only when a metadata listener is set.
			streamSession.paused=timeInfoListener!=null;
			if (authenticator!=null) {
				streamSession.onDemandStream=authCallback;
			}
			streamSession.umetaEnabled=(metaDataListener==null)?false:enabled;
			streamSession.retryCallback=new PlayTask(this);
			startWith(streamSession);
			// A started seek that has not ended yet stops this method before setPlaying and start
			// are called.
			if (seekSession!=null&&seekSession.isStarted()) {
				Log2.log((Object)"{%]sQ/", 15, "{%]2EQ");
				if (!seekSession.hasEnded()) {
					Log2.log((Object)"{%]m33", 5, "{%]2EQ");
					return;
				}
				ProblemReport problem=ProblemReport.fromStatus(seekSession);
				Log2.log((Object)("{%]Yo9"+problem), 15, "{%]2EQ");
				// A seek that ended by anything other than a user stop is rebuilt from itself so
				// that it plays again in the new session.
				if (problem==null||!problem.hasItem("userstop")) {
					seekSession=new PlaySession(seekSession);
				}
			}
			if (seekSession!=null) {
				Log2.log((Object)"{%]q3b", 15, "{%]2EQ");
				streamSession.setPlaying(seekSession);
			}
			streamSession.start();
		}
	}

	@Override
	protected BaseSession getCurrentStream() {
		return streamSession;
	}

	@Override
	public void gotNewOnDemandStreamDuration(long duration) {
		// -1 means no duration and is skipped; a repeat of the last value is not reported again,
		// so 5000 followed by 5000 gives one call.
		if (duration!=-1) {
			Log2.log((Object)(
			   "{%]1mn"+streamName+
			   "{%]E9G"+duration), 15, "{%]2EQ");
			if (lastDuration!=duration) {
				lastDuration=duration;
				if (playerListener==null) {
					Log2.log((Object)"{%]Mrf", 10, "{%]2EQ");
				} else {
					playerListener.gotNewOnDemandStreamDuration(lastDuration);
				}
			}
		}
	}

	@Override
	public void resolvedNoSeek(boolean valid,String url) {
		if (playerListener==null) {
			Log2.log((Object)"{%]uOP", 10, "{%]2EQ");
		} else {
			playerListener.resolvedNoSeek(valid,url);
		}
	}

	@Override
	public void resolvedNativeSeek(boolean valid,String url) {
		if (playerListener==null) {
			Log2.log((Object)"{%]MMZ", 10, "{%]2EQ");
		} else {
			playerListener.resolvedNativeSeek(valid,url);
		}
	}

	@Override
	public void resolvedOsaSeek(boolean valid,long delta,String url) {
		if (playerListener==null) {
			Log2.log((Object)"{%]KgL", 10, "{%]2EQ");
		} else {
			playerListener.resolvedOsaSeek(valid,delta,url);
		}
	}

	@Override
	public void gotUrl(String name,long bytes,boolean relinkable) {
		Log2.log((Object)(
		   "{%]1mn"+streamName+
			"{%]9Ft"+name), 15, "{%]2EQ");
		if (playerListener==null) {
			Log2.log((Object)"{%]Yit", 10, "{%]2EQ");
		} else {
			playerListener.gotUrl(name,bytes,relinkable);
		}
		// The player is marked playing even when no listener is set.
		player.setStatus(StreamPlayer.STATUS_PLAYING);
	}

	@Override
	public void gotTimeInfo(TimeInfo info) {
		if (timeInfoListener!=null) timeInfoListener.gotTimeInfo(info);
	}

	@Override
	public void gotUMetaData(String name,byte[] data) {
		if(metaDataListener!=null) {
			metaDataListener.gotUMetaData(name,data);
		}
	}

	@Override
	public void gotMultiStreamInfo(String[] fullnames,int[] types) {
		if (multiStreamListener==null) {
			Log2.log((Object)(
			   "{%]tib"+(fullnames.length)+
			   "{%]Nii"), 15, "{%]2EQ");
		} else {
			Log2.log((Object)(
			   "{%]rtB"+(fullnames.length)+
			   "{%]u2/"), 15, "{%]2EQ");
			multiStreamListener.gotMultiStreamInfo(fullnames,types);
		}
	}

	@Override
	public void gotBaseStreamInfo(String mainname,int total,String postfix) {
		if (multiStreamListener==null) {
			Log2.log((Object)"{%]7ms", 15, "{%]2EQ");
		} else {
			multiStreamListener.gotBaseStreamInfo(mainname,total,postfix);
		}
	}

	@Override
	public void gotStreamConfiguration(String parameters) {
		if (streamConfigListener==null) {
			Log2.log((Object)"{%]FJF", 15, "{%]2EQ");
		} else {
			Log2.log((Object)"{%]xjY", 15, "{%]2EQ");
			streamConfigListener.gotStreamConfiguration(parameters);
		}
	}

	/**
	 * "pull" becomes this stream's address for openStream.
	 */
	protected PullConnection(PrironoClient client,String streamName,StreamPlayer player) {
		super("pull",client,player);
		this.streamName=streamName;
		this.player=player;
	}

	static StreamPlayer getPlayerFor(PullConnection connection) {
		return connection.player;
	}

	static PlaySession getSeekFor(PullConnection connection) {
		return connection.seekSession;
	}

	public final String streamName;
	public StreamingAuthenticator authenticator;
	public boolean resumable=false;
	/**
	 * -1 matches the value gotNewOnDemandStreamDuration skips, so the first real duration is
	 * always reported.
	 */
	private long lastDuration=-1;
	/**
	 * Created once per connection and handed to each new session only while an authenticator is
	 * set.
	 */
	private final StringResponseHandler authCallback=new AuthListener(this);
	private final StreamPlayer player;
	public MultiStreamInfoListener multiStreamListener;
	public UMetaDataListener metaDataListener;
	public StreamPlayerListener playerListener;
	public TimeInfoListener timeInfoListener;
	public StreamConfigurationListener streamConfigListener;
	private PullSession streamSession;
	/**
	 * Outlives individual sessions so that onStreamReady can attach it to each new one.
	 */
	private PlaySession seekSession;
}
