/*
 * Exposes one stream as a player backed by its own PullConnection, built from the system's client
 * and the stream link. Public requests do no work directly: each wraps its arguments in a task
 * object and submits it to the connection's timer, and the tasks reach the connection through the
 * package-level coreOf. Status handling, problem and progress listeners and closing come from
 * StreamSuperClass through getCore. A static helper derives a maximum live latency from the
 * arguments of a "tooold" problem.
 */
package prirono.osa2;

import prirono.Log2;
import prirono.osa2.listeners.MultiStreamInfoListener;
import prirono.osa2.listeners.ProblemListener;
import prirono.osa2.listeners.StreamConfigurationListener;
import prirono.osa2.listeners.StreamPlayerListener;
import prirono.osa2.listeners.StreamingAuthenticator;
import prirono.osa2.listeners.TimeInfoListener;
import prirono.osa2.listeners.UMetaDataListener;
import prirono.util.LocatedException;
import prirono.util.XmlValues;

public final class StreamPlayer
extends StreamSuperClass
{	public final static byte STATUS_PLAY_INITIALIZING = (byte) 3;
	public final static byte STATUS_PLAYING = (byte) 4;

	private final PullConnection core;
	private final String name;

	public StreamPlayer(PrironoSystem system, String octolink)
	{ this.core = new PullConnection(system.core,octolink,this);
	  // The name combines the connection's instanceSuffix with the link and is what toString
	  // returns.
	  this.name = "STMP-"+core.instanceSuffix+"-"+octolink;
	}
	
	  /**
	   * Lets task classes in this package, such as SetMultiStreamInfoTask and
	   * SetPlayerListenerTask, reach the player's connection.
	   */
	  static PullConnection coreOf(StreamPlayer player)
	  {  return player.core;}


	/**
	 * Like every request method here, this only queues a task on the connection's timer and
	 * returns before the task has run.
	 */
	public void initialize(boolean execute)
	{	getCore() . timer . submit(new ApplyBoolTask(this,execute));
	}

	public void setAuthorization(String authentication_url,String query_data)
	{ core.timer.submit(new SetAuthorizationTask(this,authentication_url,query_data));
	}

	@Override
	protected StreamConnection getCore()
	{	return core;
	}


	public void setStreamingAuthenticator(StreamingAuthenticator authenticator)
	{   core.timer.submit(new SetAuthenticatorTask(this,authenticator));
	}


	public void setUMetaDataListener(UMetaDataListener stamper)
	{   core.timer.submit(new SetMetaDataListenerTask(this,stamper));
	}


	public void setMultiStreamInfoListener(final MultiStreamInfoListener listener)
	{	core.timer.submit(new SetMultiStreamInfoTask(this,listener));
	}

	public void setStreamConfigurationListener(StreamConfigurationListener listener)
	{	core.timer.submit(new SetStreamConfigurationTask(this,listener));
	}


	/** set the general event listener for this client */
	public void setListener(final StreamPlayerListener listener)
	{	core.timer.submit(new SetPlayerListenerTask(this,listener));
	}


    public void requestPlay()
    {   core.timer.submit(new SetStartPositionTask(this));
    }

	public void requestPlayLiveWithLatency(long seconds)
	{   core.timer.submit(new SetSeekTask(this,seconds));
	}

	public void requestPlayLiveTimePosition(long time)
	{	core.timer.submit(new SetLongParamTask(this,time));
	}

	public void requestPlayOndemandTimePosition(long time)
	{   core.timer.submit(new SeekTask(this,time));
	}

	public void requestPlayOndemandPermilPosition(int offsetPromille)
	{	core.timer.submit(new SetIntParamTask(this,offsetPromille));
	}

	public void requestPlayOndemandMediaTimePosition(long msStamp)
	{	core.timer.submit(new MediaTimeSeekTask(this,msStamp));
	}

	public void requestPlayAbort()
	{	core.timer.submit(new FlushTask(this));
	}

	public void requestTimeInfoOnNewFrame(TimeInfoListener listener)
	{	core.timer.submit(new SetTimeInfoTask(this,listener));
	}

	public void requestTimeInfo(TimeInfoListener listener)
	{	core.timer.submit(new SetTimeInfoListenerTask(this,listener));
	}

	@Override
	public byte getStatus()
	{	return super.getStatus();
	}

	public String getOctolink()
	{	return core.streamName;
	}

	@Override
	public String toString()
	{	return name;
	}


	@Override
	public void setProblemListener(ProblemListener listener)
	{ super.setProblemListener(listener);
	}

    /** computes the maximum live latency from the arguments of a "tooold" problem; 0 if they are not available */ 
	public static long getMaxLiveLatencyFromToooldProblem(Problem problem)
	{	long maxLiveLatencySeconds = 0;
		Log2.log((Object)("{%]PaV"+problem),15,"{%]qR3");
		// At least five arguments are required, though only arguments 1 to 3 are read, as current
		// packet, oldest and latency.
		if (problem.hasProblemId("tooold") && problem.numArguments("tooold")>=5){
	        try{
	        	long currentPacket = XmlValues.parseLongLiteral(problem.getArgument("tooold",1));
	        	long oldest = XmlValues.parseLongLiteral(problem.getArgument("tooold",2));
	        	long latency = XmlValues.parseLongLiteral(problem.getArgument("tooold",3));
	        	// Example: current packet 100, oldest 500 and latency 30 give 500 - 30 - 100 =
	        	// 370.
	        	maxLiveLatencySeconds = oldest-latency-currentPacket;
	        	
	        }catch(LocatedException lex){
	        	Log2.log((Object)"{%]rTN",5,"{%]qR3");
	        }
		}else{
			Log2.log((Object)"{%]ysS",15,"{%]qR3");
		}		
		return maxLiveLatencySeconds;
	}
}
