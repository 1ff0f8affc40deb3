package prirono.osa2;

import prirono.ConfigFactory;
import prirono.Log2;
import prirono.Program;
import prirono.osa2.listeners.PrironoLauncher;
import prirono.osa2.listeners.ProblemListener;
import prirono.osa2.listeners.ProgressListener;

public final class PrironoSystem 
{	public static final String MEDIA_PLAYER_FLASH = "flashplayer";
	
	public static final String MEDIA_PLAYER_FLASH_ANDROID = "androidflashplayer";
	
	public static final String MEDIA_PLAYER_ANDROID_NATIVE = "androidmediaplayer";
	
	public static final String MEDIA_PLAYER_IOS_NATIVE = "iosmplayer";
	
	public static final String MEDIA_PLAYER_IOS_SHOUTCAST = "iosscplayer";
		
	public static final String MEDIA_PLAYER_WINDOWS_MEDIA_PLAYER = "windowsmediaplayer";
	
	/**
	 * Static and shared by all instances. enableLog sets it and the next constructor clears it, so
	 * one system receives the log context.
	 */
	private static boolean logPending = false;
	
	/** logging enabled before a system is created is attached to the next system's context */
	public static void enableLog(boolean isLogging, String logfilePath){
		// File logging is requested only when a path is given.
		Log2.logConfig(isLogging,
				false,
				logfilePath != null,
				logfilePath,
				false,
				2000,
				0L);
		
		logPending = true;
	}

    protected final PrironoClient core;

    private PrironoSystem(Program configLocation,PrironoLauncher launcher,String namespace,String playerName,boolean init)
    {   this.core = new PrironoClient(configLocation,launcher,namespace,playerName);
    	// This runs after the client is built and before it is attached to the scheduler.
    	if (logPending){
    		Log2.setContext(configLocation.getContext());
    		logPending = false;
    	}
        // Only when init is true is the client attached to its scheduler.
        if (init) core.timer.start(core);
    }

    public PrironoSystem(PrironoLauncher launcher,String playerName)
    {   this(launcher, "", playerName);
    }

    public PrironoSystem(PrironoLauncher launcher, String namespace, String playerName)
    {   this(Program.create(ConfigFactory.get(),"cpctrl",8),launcher,namespace,playerName,true);
    }


    /**
     * Always the fixed string "unknown".
     */
    public String version()
    {   return "unknown";
    }

    /** set a listener for problems raised in the system */
    public void setProblemListener(final ProblemListener listener)
    {   core.timer.submit(new SetProblemListenerTask(this,listener));
    }

    /** set the listener for events happening during startup of the system */
    public void setStartupListener(final ProgressListener listener)
    {   core.timer.submit(new SetProgressListenerTask(this,listener));
    }

	/**
	 * Like every other call here, this only queues a task; the effect happens when the scheduler
	 * runs it, after this returns.
	 */
	public void open()
	{	core.timer.submit(new ClientStarter(this));
	}


	public void addPlayerNameAndVersion(final String name,final String version,final String extra)
	{	core.timer.submit(new StreamInfoTask(this,name,version,extra));
	}

    /**
     * Set the language in which descriptions of problems are to be made.
     * @param iso3Language For example ENG for english, FRA for french, GER for German.
     */
    public void setProblemMessageLanguage(String iso3Language)
    {
        core.timer.submit(new SetProblemLanguageTask(this, iso3Language));
    }

	/**
	 * end_task goes to the queued task and is not run on the caller's thread.
	 */
	public void close(final Runnable end_task)
	{	core.timer.submit(new StartSystemTask(this,end_task));
	}

}
