package prirono.osa2;

import prirono.Log2;
import prirono.osa2.listeners.TimeInfoListener;
import prirono.TaskScheduler2;
import prirono.Marker;
import prirono.ErrorFactory;
import prirono.util.XmlValues;
import prirono.util.xml.AbstractXmlNode;
import prirono.util.xml.XmlNode;

/**
 * Sends a probetime request for a play and hands the matching timeinfo answer to its listener.
 */

public final class TimeInfoProbe extends TaskScheduler2 implements Marker {
  /**
   * The play session the probe is sent through.
   */
  private PlaySession session;

  /**
   * Id of this TimeInfoProbe, matched against the tid of timeinfo answers.
   */
  private String tid;

  /**
   * Id of the play. Has to be set before calling start.
   */
  private String pid = null;

  /**
   * This listener gets called when the answer arrives.
   */
  private TimeInfoListener listener;

  /**
   * Must be called before start; onReady reports a local interrupt when pid is null.
   */
  protected void setPid(String pid){
      this.pid = pid;
  } // setPid(String)

  /**
   * Handles the node if it is the timeinfo answer to this probe. Returns whether it was handled.
   */
  public boolean handleTimeInfo(XmlNode node){
    final boolean result;
    
    // Matches only while not done, with cmd timeinfo and this probe's tid. Other nodes are left
    // unmarked for the play session.
    if (!hasEnded() && node.getAttribute("cmd","").equals("timeinfo") && node.getAttribute("tid","").equals(tid)) {
        node.setAttribute("hasBeenHandled","true");
        final TimeInfo timeInfo = parseTimeInfo(node);
        
        Log2.log((Object) ("{%]GUM"+timeInfo), 15, getLogTag());
        // State is set before the listener runs.
        applyState(40001);

        listener.gotTimeInfo(timeInfo);
        
        result = true;
    }
    else  // Not my message
        result = false;    

    return result;
  } // handleTimeInfo(XmlNode)

  /**
   * Construct. start() must be called for the message to be sent, and the pid must be set before that.
   */
  public TimeInfoProbe(PlaySession session, String tid, TimeInfoListener listener){
    super(session.timer);
    this.session = session;
    this.tid = tid; 
    this.listener = listener;
  } // TimeInfoProbe(PlaySession,String,TimeInfoListener)

  protected static TimeInfo parseTimeInfo(XmlNode xml){
    // Getting the wallclock-time for both live and ond
    final long wallclock = XmlValues.getLong(xml, "wallclock", -1);
    // A VOD child means on demand, otherwise it is live
    final AbstractXmlNode vodInfo = xml.findChild("VOD",(AbstractXmlNode)null);

    final TimeInfo result;
    if (vodInfo == null)
        result = new TimeInfoLive(wallclock, xml);
    else
        result = new TimeInfoOnDemand(wallclock, vodInfo);

    return result;
  } // parseTimeInfo(XmlNode)

  /**
   * Sends the probe message. The answer is delivered to the TimeInfoListener registered at creation time.
   */
  @Override
  protected void onReady(){
      if (pid == null) {
        adoptOutcome(ErrorFactory.localInterrupt("Pid of probetime must be set before calling start."));
        
      } else {
        final XmlNode xml=new XmlNode("e");
        xml.setAttribute("cmd", "probetime");
        xml.setAttribute("pid", pid);
        xml.setAttribute("tid", tid);
        
        session.sendNode(xml);
      }
  } // onReady()

  private String getLogTag(){
      // Depends on the play session's tag, so it shows that play's connection and pid.
      return session.logTag() + "-ti";
  } // getLogTag()

} // TimeInfoProbe
