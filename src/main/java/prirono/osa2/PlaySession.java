package prirono.osa2;

import prirono.ErrorFactory;
import prirono.Log2;
import prirono.Marker;
import prirono.Outcome;
import prirono.ProblemReport;
import prirono.Program;
import prirono.KeyedValue;
import prirono.TaskScheduler2;
import prirono.XmlConsumer;
import prirono.osa2.listeners.TimeInfoListener;
import prirono.util.LocatedException;
import prirono.util.XmlValues;
import prirono.util.xml.XmlNode;

/**
 * Represents and controls one play inside an open pull session.
 * <p>
 * When started it sends &lt;e cmd=play pid=&lt;pid&gt;/&gt; with optional seek parameters, then handles the
 * url, isstopped2, statusstream and timeinfo answers that carry its pid. When stopped while running it
 * sends &lt;e cmd=stop2 pid=&lt;pid&gt;/&gt;.
 */

public final class PlaySession extends TaskScheduler2 implements XmlConsumer, Marker {
    private boolean seekRequested = false;

    /**
     * Executed just before sending the play command.
     */
    public Runnable startCallback = null;

    /**
     * Has to be set before calling start.
     */
    private PullSession pullSession = null;

    /**
     * Id of this play, assigned when the session starts.
     */
    private String playId = null;

    /**
     * If a time info probe has been registered on this playsession, it is kept here. Otherwise it is
     * null.
     */
    private TimeInfoProbe timeProbe = null;

    /**
     * The name of the current stream, as reported by statusstream.
     */
    private String streamName = null;

    /**
     * The rateset of the current stream, as reported by statusstream.
     */
    private int rateSet = -1;

    /**
     * The name of the source that currently powers the stream, as reported by statusstream. Can be null.
     */
    private String sourceName = null;

    /**
     * Remember whether we have received a status stream node.
     */
    private boolean statusReceived = false;

    /*
     * Seek type and value for the seek that is requested with the play command.
     * The value has different meaning for different seek types.
     */
    private byte seekType;
    /**
     * seekValue is read according to seekType: 2 goes out as liveseek extralatency, 3 as liveseek
     * starttime, and 4, 5 and 6 as ondseek value with scale ot, mt and pm.
     */
    private long seekValue;

    /**
     * Sent as the localput attribute of the play command when not null.
     */
    private final String localPut;

    /**
     * Construct. Use begin(pullSession) to hook up to the session.
     * 
     * @param seekType The kind of seek that will be requested with the play command.
     * @param value The seek value, interpreted according to the seek type.
     * @param program The program the session is scheduled on.
     * @param localPut Sent as localput attribute when not null.
     */
    private PlaySession(byte seekType, long value, Program program, String localPut) {
        super(program);
        this.seekType = seekType;
        this.seekValue = value;
        this.localPut = localPut;
    } // PlaySession(byte,long,Program,String)

    /**
     * Plays built this way send no localput attribute.
     */
    public PlaySession(byte seekType, long value, Program program) {
        this(seekType, value, program, null);
    } // PlaySession(byte,long,Program)

    /**
     * Schedules the runnable to run once this session has been started.
     */
    public void runWhenStarted(Runnable runnable) {
        enqueue(new ConditionalRunTask(this, runnable));
    } // runWhenStarted(Runnable)

    /**
     * This is the method that does protocol level processing on messages incoming from the server.
     */
    @Override
    public void accept(XmlNode node) {
        // If the playid is not ours, we are not interested in the message.
        if (!node.getAttribute("pid","").equals("" + playId)) 
          return;

        // Marking the node stops BaseSession.accept from offering it to later listeners or
        // handling it itself.
        node.setAttribute("hasBeenHandled","true");
        String cmd=node.getAttribute("cmd","");
        
        if (cmd.equals("url")) {
          // A url answer without playerurl fails the whole pull session, not just this play.
          String url=node.getAttribute("playerurl",(String)null);
          
          if (url==null) {
            pullSession.fail("no playerurl attribute in url");
         } else {
           try {
              boolean autoPlay = node.getAttribute("playafterbuffer", "false").equalsIgnoreCase("true"); 
              // Missing duration and seekoffset default to -1. Unparsable values throw
              // LocatedException, which fails the pull session below.
              long duration = XmlValues.parseLongLiteral(node.getAttribute("duration", "-1"));
              long seekOffset=XmlValues.parseLongLiteral(node.getAttribute("seekoffset","-1"));              
              // With no seekoffset from the server, the offset is derived from the seek requested
              // at construction.
              if (seekOffset==-1) {
                Log2.log((Object) "{%]JDm", 10, logTag());
                seekOffset=resolveSeekTime(duration);              
              }
              
              seekRequested=true;     
              
              // canSeekNow is true only while the listen session still waits for an on-demand
              // duration. Handing over the url's duration lets it resolve.
              if (pullSession.playerHandler.canSeekNow())
                pullSession.playerHandler.seek(duration);

              // Until the listen session resolves, gotUrl is deferred. Only one deferred call is
              // kept, so a later url answer replaces an earlier one.
              if(pullSession.playerHandler.isResolved())
                pullSession.gotUrl(url, duration,seekOffset, autoPlay);
              else {
                Log2.log((Object) "{%]Q8Y", 15, logTag());
                pullSession.playerHandler.onResolved = new StartUrlTask(this,url,duration,seekOffset,autoPlay);
              } // if - else
              
            } 
            catch (LocatedException f) {
              pullSession.fail("Integer parse error in url: " + f);
            }
          }
      }
      else if (cmd.equals("isstopped2")) {
          // isstopped2 is reported as a problem while running; otherwise it finishes the session
          // with the play id as result.
          if (isInProgress())
            adoptOutcome(ProblemReport.fromNode(node,true));
          else
            finish((Object) ("" + playId));
      } // else if
      else if (cmd.equals("statusstream")) {
          statusReceived = true;
          // A missing or unparsable rateset becomes -1. Stream and source may stay null.
          rateSet = XmlValues.parseIntOr(node.getAttribute("rateset","-1"),-1);
          streamName=node.getAttribute("stream",(String)null);
          sourceName=node.getAttribute("source",(String)null);            
          notifyBaseStreamInfo();
      } // else if
      else if (timeProbe!=null && timeProbe.handleTimeInfo(node))
        Log2.log((Object) "{%]eGc", 15, logTag());
      else if (cmd.equals("timeinfo") && !node.hasAttribute("tid")) {
        final TimeInfo timeInfo = TimeInfoProbe.parseTimeInfo(node);
        Log2.log((Object) ("{%]GUM"+timeInfo), 15, logTag());
        pullSession.streamListener.gotTimeInfo(timeInfo);
      } // else if
      else
        Log2.log((Object) ("{%]XP4"+playId+"{%]Zce"+cmd), 15, logTag());
  }

    /**
     * Forwards the stream info only while the pull session treats this play as the playing one;
     * otherwise it is only logged.
     */
    protected void notifyBaseStreamInfo() {
        if (pullSession.isPlaying(this))
          this.pullSession.streamListener.gotBaseStreamInfo(this.streamName,this.rateSet,this.sourceName);
        else
          Log2.log((Object) "{%]Dpu", 15, logTag());
  } // notifyBaseStreamInfo()

    /**
     * Ends the session with the given outcome. If the play is running and the pull session is not done,
     * the server is also asked to stop the play.
     */
    @Override
    public void onStatus(Outcome status) {
    Log2.log((Object) "{%]VOw", 15, logTag());

    // A play that is not running, or whose pull session is done, is only reported. stop2 is sent
    // only in the last branch.
    if (!isInProgress()) 
      adoptOutcome((KeyedValue)status);
    else if (pullSession!=null && pullSession.hasEnded()) {
      Log2.log((Object) "{%]urj", 15, logTag());
      adoptOutcome((KeyedValue)status);
    } 
    else {
      Log2.log((Object) (pullSession+"{%]q0A"), 15, logTag());
      abort(""+playId);
      adoptOutcome((KeyedValue)status);
      XmlNode stop=new XmlNode("e");
      stop.setAttribute("cmd", "stop2");
      stop.setAttribute("pid", ""+playId);
      pullSession.sendNode(stop);
    }
  } // onStatus(Outcome)

  /**
   * Sets the pull session and starts this play session. The pull session has to be set before start
   * is called.
   */
  public void begin(PullSession instance) {
      // pullSession must be set before start, because onReady reports a local interrupt when it is
      // null.
      this.pullSession = instance;
      start();
  } // begin(PullSession)

  /**
   * Returns a PlaySession instance with the seek settings of the prototype but does not start() it.
   */
  public PlaySession(PlaySession prototype) {
      // The copy takes seek type, seek value and scheduler, but no localput.
      this(prototype.seekType, prototype.seekValue, prototype.timer);
      this.startCallback = prototype.startCallback;
  } // PlaySession(PlaySession)

  /**
   * Generate a new unused playid.
   */
  private static String nextPlayId() {
      // Pre-increment makes the first id "1". The counter is static and shared by all plays; past
      // Integer.MAX_VALUE it wraps to negative ids.
      return "" + ++sessionCounter;
  } // nextPlayId()

  private static int sessionCounter = 0;

  /**
   * Needs pullSession set for the tid counter. Done sessions ignore the call, and only the latest
   * probe is kept.
   */
  public void startTimeProbe(TimeInfoListener net) {
      if (!hasEnded()) {
        final TimeInfoProbe information=new TimeInfoProbe(this,""+pullSession.incrementCounter(),net);
        attach(information);
        timeProbe = information;
        // After start the probe gets the pid and is sent at once; before start, onReady does this
        // once playId exists.
        if (isStarted()) {
          timeProbe.setPid(playId);
          timeProbe.start();
        }
      }
  }

  static void setStatusReceived(PlaySession session, boolean received) {
      session.statusReceived = received;
  }

  /**
   * Returns -1 when no offset can be derived. Types 2 and 5 pass seekValue unchanged.
   */
  private long resolveSeekTime(long duration) {    
    long impactTime=-1;
    switch (seekType) {
      case 2:
        impactTime = seekValue;
        break;
      case 5:
        impactTime = seekValue;
        break;
      case 6:
        // With no duration from the url, the listen session's seek duration is tried; if that is
        // also -1, the result stays -1.
        if (duration==-1) 
          duration = pullSession.playerHandler.getSeekDuration();
                  
        if (duration != -1)
          impactTime = ((duration*seekValue)/1000);
        break;
      default:
        break;
    } // switch

    return impactTime;
  } // resolveSeekTime(long)

  protected void sendNode(XmlNode node) {
    pullSession.sendNode(node);
  } // sendNode(XmlNode)

    protected String logTag() {
      // Usable before begin and before start, when pullSession or playId are still null.
      final String connectionId=pullSession==null?"null":pullSession.logPrefix;
      final String sessionId=playId==null ? "X" : playId; 
      return connectionId + "-play"+sessionId;
    } // logTag()

  private XmlNode buildSeekNode() {
    XmlNode result;
    switch (seekType) {
    case 2:
        result = new XmlNode("liveseek").setAttribute("extralatency", "" + seekValue);
        break;

    case 3:
       result = new XmlNode("liveseek").setAttribute("starttime", "" + seekValue);
        break;

    case 4:
        result = new XmlNode("ondseek").setAttribute("value", "" + seekValue).setAttribute("scale", "ot");
        break;

    case 5:
        result = new XmlNode("ondseek").setAttribute("value", "" + seekValue).setAttribute("scale", "mt");
        break;

    case 6:
        result = new XmlNode("ondseek").setAttribute("value", "" + seekValue).setAttribute("scale", "pm");
        break;

    // Other seek types add no seek child to the play command.
    default:
        result = null;
        break;
    }
    return result;
  } // buildSeekNode()

  static void setRateSet(PlaySession session, int rateSet) {
      session.rateSet = rateSet;
  }

  static void setStreamName(PlaySession session, String streamName) {
      session.streamName = streamName;
  }

  static PullSession getPullSession(PlaySession session) {
      return session.pullSession;
  }

  static boolean isStatusReceived(PlaySession session) {
      return session.statusReceived;
  }

  static void setSourceName(PlaySession session, String sourceName) {
      session.sourceName = sourceName;
  }

    @Override
    protected void onReady() {
      // Start fails locally unless begin supplied a pull session that is open.
      if (pullSession==null) {
        adoptOutcome(ErrorFactory.localInterrupt("Pull session must be set before calling start."));
      } // if
      else if (!pullSession.isOpen()) {
        adoptOutcome(ErrorFactory.localInterrupt("Pull session must be open before calling start."));
      } // if - else
      else {
        // The callback runs before the play id is assigned and before anything is sent.
        if (this.startCallback != null)
          this.startCallback.run();
        playId = PlaySession.nextPlayId();                
        // Non-forced registration adds this play beside other listeners instead of replacing the
        // transport handler.
        enqueue(pullSession.registerListener(this, false));
        enqueue(new ResetSessionTask(this));
        
        final XmlNode play = new XmlNode("e");
        play.setAttribute("cmd", "play");
        play.setAttribute("pid", playId);
        if (localPut != null) 
          play.setAttribute("localput", localPut);
        
        if (pullSession.paused)
          play.setAttribute("sendtime", "true");
                
        if (pullSession.playerTypeNode != null)
          play.addChild(pullSession.playerTypeNode);
            
        final XmlNode seekNode = buildSeekNode();
        if (seekNode != null)
          play.addChild(seekNode);
        // Notifies before the play is sent, with whatever stream info is set at that point.
        this.notifyBaseStreamInfo();
        pullSession.sendNode(play);
  
        // A probe registered before start gets its pid only now, because playId did not exist
        // earlier.
        if (timeProbe != null) {
          timeProbe.setPid(playId);
          timeProbe.start();
        }
      } // if - else
  } // onReady()

    /**
     * Ends the session as stopped (40004) with the given value as its result. 40001 is not used
     * here because that state only goes with the connect task as value.
     */
    private boolean finish(Object value) {
      return applyStateValue(40004, value);
    } // finish(Object)

    /**
     * Called when a running play is stopped from this side; pending seeks are dropped.
     */
    private void abort(String pid) {
      Log2.log((Object) ("abort play " + pid), 15, logTag());
      seekRequested = false;
    } // abort(String)

} // PlaySession
