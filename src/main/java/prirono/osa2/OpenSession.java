/*
 * Drives the open step of a pull session. onReady force-registers this object as the source's
 * handler and sends an open node of type pull with protocol2, the unexpanded link, the osa name,
 * the optional variant and the optional player type child. accept reads the isopen answer and
 * stores its authid. It ends the step with 40001 only when protocol2=true is confirmed; other
 * nodes are checked as status updates or logged. The authid is exposed only after the step has
 * ended.
 */
package prirono.osa2;

import prirono.Log2;
import prirono.XmlConsumer;
import prirono.TaskScheduler2;
import prirono.Marker;
import prirono.ErrorFactory;
import prirono.util.xml.XmlNode;

/**
 * Opens a pull session on the server connection and waits for the isopen answer.
 */

public final class OpenSession extends TaskScheduler2 implements XmlConsumer, Marker {
  private String authId = null;
  private PullSession pullSession;
  private final String osaName;
  private final String variant;
  private final String unexpandedOctolink;
  private final String logTag;

  public String getAuthId(){
    return hasEnded() ? authId : null;
  }

  public boolean isAuthenticated(){
    return (hasEnded())&&(this.authId != null);
  }

  @Override
  protected void onReady(){
    Log2.log((Object) "{%]OTU",15,logTag);
    // The forced registration means server answers come straight here, bypassing the session's
    // accept and its listener set.
    enqueue(pullSession.registerListener(this,true));
    XmlNode openNode=new XmlNode("e");
    openNode.setAttribute("cmd","open");
    openNode.setAttribute("type","pull");
    openNode.setAttribute("protocol2","true");
    openNode.setAttribute("unexpandedoctolink",unexpandedOctolink);
    openNode.setAttribute("externalplayer","false");
    openNode.setAttribute("osa",osaName);
    if(variant!=null)
      openNode.setAttribute("variant",variant);
    if(pullSession.playerTypeNode!=null)
      openNode.addChild(pullSession.playerTypeNode);
    pullSession.sendNode(openNode);
  }

  public OpenSession(PullSession session,String node,String name,String variant){
    super(session.timer);
    this.authId = null;
    this.pullSession = session;
    this.osaName = name;
    this.variant = variant;
    this.unexpandedOctolink = node;
    this.logTag = new StringBuilder(String.valueOf(session.logPrefix)).append("{%]7NY").toString();
  }

  @Override
  public void accept(XmlNode node){
    // Once the step has ended, later nodes are only logged, so authId cannot change.
    if(hasEnded()){
      Log2.log((Object) "{%]26Q",15,logTag);
      return;
    }
    String cmd = node.getAttribute("cmd","");
    if(cmd.equals("isopen")){
      Log2.log((Object) "{%]Py/",15,logTag);
      this.authId = node.getAttribute("authid",(String)null);
      // A missing protocol2 counts as false and fails the step with a protocol failure, although
      // authId has already been stored by then.
      if(node.getAttribute("protocol2","false").equalsIgnoreCase("true"))
        applyState(40001);
      else
        adoptOutcome(ErrorFactory.protocolFailure("isopen had no protocol2=true attribute"));
    }
    else if(pullSession.handleStatusUpdate(node));
    else
      Log2.log((Object) (pullSession+"{%]e0C"+cmd+"{%]Yr1"),15,logTag);
  }
}
