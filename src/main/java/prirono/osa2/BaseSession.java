/*
 * Wraps an XML source as a session, and the constructor makes this object the source's handler, so
 * incoming nodes arrive at accept. accept offers each node to the registered listeners in turn and
 * stops as soon as one marks it hasBeenHandled=true. A node that no listener claims is checked as
 * a statusupdate and otherwise passed to the subclass's handleNode. registerListener either
 * replaces the source's handler or joins the listener set, and returns a SwitchSessionTask for the
 * caller to enqueue. Subclasses send through sendNode and report protocol errors through fail.
 */
package prirono.osa2;

import prirono.ErrorFactory;
import prirono.IntListener;
import prirono.Log2;
import prirono.Marker;
import prirono.Program;
import prirono.TaskScheduler2;
import prirono.XmlConsumer;
import prirono.XmlSource;
import prirono.collections.util.ObjectSet;
import prirono.collections.util.RingDeque;
import prirono.util.LocatedException;
import prirono.util.XmlValues;
import prirono.util.xml.XmlNode;

/**
 * Base class for sessions on an XML transport. Incoming nodes are offered to the registered listeners
 * first, then handled as status update or passed to handleNode.
 */
public abstract class BaseSession extends TaskScheduler2 implements XmlConsumer, Marker {
  public IntListener listener;
  private RingDeque pendingTasks3;
  private final XmlSource transport;
  private ObjectSet listeners;
  private final String tag;

  public BaseSession(Program program,XmlSource source){
    super(program);
    this.transport = source;
    sendTo(this.transport);
    this.listeners = new ObjectSet();
    this.transport.setHandler(this);
    this.tag = "{%]CxZ"+source.toString();
    enqueue(new LogTask(this));
  }

  @Override
  public final void accept(XmlNode node){
    Object[] t = this.listeners.toArray();
    for(int i = 0;i<t.length;i++){
      ((XmlConsumer)t[i]).accept(node);
      // A listener claims a node by setting hasBeenHandled to true (any case), so later listeners
      // and the statusupdate and handleNode fallback never see it.
      if(node.getAttribute("hasBeenHandled","").equalsIgnoreCase("true"))
        return;
    }
    if(!handleStatusUpdate(node))
      handleNode(node);
  }

  public abstract boolean isOpen();

  @Override
  public String toString(){
    return "Ses";
  }

  static XmlSource getTransport(BaseSession session){
    return session.transport;
  }

  protected abstract void handleNode(XmlNode node);

  protected final void runPendingTasks(){
    if(!isOpen())
      return;
    // Nothing runs while the session is closed or when no tasks are queued.
    if((this.pendingTasks3 == null)||(this.pendingTasks3.isEmpty()))
      return;
    // The deque is detached from the field before its tasks run, so each queued task runs at most
    // once per call.
    RingDeque r = this.pendingTasks3;
    this.pendingTasks3 = null;
    for(int i = 0;i<r.size();i++)
      ((Runnable)r.get(i)).run();
  }

  protected final void fail(String msg){
    adoptOutcome(ErrorFactory.protocolViolation(msg));
  }

  /**
   * Returns true for every cmd=statusupdate node, even when no listener is set or permille fails
   * to parse; a parse failure ends the session through fail. For example, permille="250" is passed
   * to the listener as 250.
   */
  protected final boolean handleStatusUpdate(XmlNode node){
    boolean b;
    if(node.getAttribute("cmd","").equals("statusupdate")){
      if(this.listener!=null){
        try{
          int i = XmlValues.parseInt(node.getAttributeValue("permille"));
          this.listener.onValue(i);
        }catch(LocatedException e){
          fail("Could not get permille from statusupdate: "+node.toXml());
        }
      }
      b = true;
    }else
      b = false;
    return b;
  }

  /**
   * With force, the given consumer replaces this session as the source's handler, so nodes bypass
   * this session's accept and its listeners; without force, it joins the set that accept consults.
   */
  protected final Runnable registerListener(XmlConsumer session,boolean force){
    if(force){
      Log2.log((Object) "{%]Ha7",15,this.tag);
      this.transport.setHandler(session);
    }else
      this.listeners.add(session);

    return new SwitchSessionTask(this,force,session);
  }

  static String getTag(BaseSession session){
    return session.tag;
  }

  protected final void sendNode(XmlNode node){
    this.transport.accept(node);
  }

  static ObjectSet getListeners(BaseSession session){
    return session.listeners;
  }
}
