/*
 * Handles the listen step of a pull session: onReady joins the session's listener set, queues a
 * HandlerTask and sends cmd=listen. accept parses the listeninfo answer: live or ond type,
 * latencies or duration, an optional userconfig child and an optional map of base stream names to
 * bitrates. It ends in state 40001 on success, or 40029 on a bad type or basestream. resolve
 * combines that data with the url and seek flags from setResolveInfo and reports one resolved call
 * to the stream listener. It then runs onResolved, which is cleared first.
 */
package prirono.osa2;

import prirono.Log2;
import prirono.TaskScheduler2;
import prirono.XmlConsumer;
import prirono.Marker;
import prirono.collections.util.ChainedHashMap;
import prirono.collections.util.CollectionCursor;
import prirono.util.DurationFormat;
import prirono.util.StringFormat;
import prirono.util.XmlValues;
import prirono.util.xml.AbstractXmlNode;
import prirono.util.xml.XmlNode;

/**
 * Sends the listen command and collects the stream information from the listeninfo answer. Reports
 * the resolved seek capabilities to the stream listener.
 */

public final class ListenSession extends TaskScheduler2 implements XmlConsumer,Marker {
  @Override
  public void accept(XmlNode node){
    // Only listeninfo nodes are claimed; any other node is left for later listeners and the
    // session's own handling.
    if(node.getAttribute("cmd","").equals("listeninfo")){
      node.setAttribute("hasBeenHandled","true");
      String t = node.getAttribute("type",(String)null);
      if("live".equals(t)) live = true;
      else if("ond".equals(t)) live = false;
      else{
        // An unknown or missing type still sets live to true, but ends the step with 40029 before
        // any other field is read.
        live = true;
        Log2.log((Object) ("{%]GnHlisteninfo{%]Zce"+t),5,logTag);
        applyState(40029);
        return;
      }

      userConfig = node.findChild("userconfig",(AbstractXmlNode)null);

      if(live){
        // Missing or unparsable latencies become -1, which hasLatency treats as absent.
        minLatency = XmlValues.parseLongOr(node.getAttribute("minlatency","-1"),-1L);
        maxLatency = XmlValues.parseLongOr(node.getAttribute("maxlatency","-1"),-1L);
      }
      else
        duration = XmlValues.parseLongOr(node.getAttribute("duration","-1"),-1L);

      AbstractXmlNode ms = node.findChild("multistream",(AbstractXmlNode)null);
      if(ms!=null){
        // The map is rebuilt from each listeninfo that has a multistream child; without that child
        // multiStreams keeps its old value, null at first, which toString and resolve treat as a
        // single base stream.
        multiStreams = new ChainedHashMap(0L);
        CollectionCursor i = ms.getChildren("basestream").iterator2();

        while(i.hasNext()){
          AbstractXmlNode b = (AbstractXmlNode)i.next();
          String name = b.getAttribute("name",(String)null);
          int bitRate = XmlValues.parseIntOr(b.getAttribute("bitrate","-1"),-1);

          // A basestream without a name, or with a missing, unparsable or literal -1 bitrate,
          // stops parsing with 40029 and a session failure; entries put before it stay in the map.
          if((name==null)||(bitRate==-1)){
            applyState(40029);
            pullSession.fail("Basestream node of listeninfo error: "+node.toXml());
            return;
          }else
            multiStreams.put(name,bitRate);
        }
      }
      applyState(40001);
    }
  }
  private boolean ready = false;
  private boolean seekPending;
  public Runnable onResolved = null;
  boolean resolved = false;
  private AbstractXmlNode userConfig;
  private String url;
  private boolean live;
  private long minLatency;
  private long maxLatency;
  private long duration;
  private boolean nativeSeek;
  private boolean osaSeek;
  private boolean seekAllowed;
  private ChainedHashMap multiStreams;
  private PullSession pullSession;
  private final String logTag;

  @Override
  public String toString(){
    String r;
    if(isConnected()){
      r = "";
      if(live)
        r+= ("live, minLatency: "+minLatency+", maxLatency: "+maxLatency+", ");
      else
        r+= ("ond, duration: "+duration+", ");
      if(multiStreams==null)
        r+= ("basestream, ");
      else
        r+= ("multistream ("+StringFormat.objectArrayToString(multiStreams.toArray())+"), ");
      if(userConfig!=null)
        r+= (userConfig.toXml()+", ");
    }else
      r = "no data";
    return r;
  }

  /**
   * Acts only while canSeekNow holds, meaning an unresolved on-demand stream with osa seek and no
   * duration yet. For example, seek(600000) sets the duration, blocks further seeks through
   * seekPending and retries resolve, which can then report resolvedOsaSeek(false, 600000, url).
   */
  public void seek(long dur){
    if(canSeekNow()){
      Log2.log((Object) ("{%]zqL"+dur),15,logTag);
      duration = dur;
      seekPending = true;
      resolve();
    } // if
  } // seek(long)

  @Override
  protected void onReady(){
    enqueue(pullSession.registerListener(this,false));
    enqueue(new HandlerTask(this));
    XmlNode node = new XmlNode("e");
    node.setAttribute("cmd","listen");
    pullSession.sendNode(node);
  }

  public boolean isResolved(){
    return resolved;
  }

  /**
   * Example: minLatency 2000 and maxLatency 30000 give 28000; callers check hasLatency first.
   */
  private long getLatencySpan(){
    return maxLatency - minLatency;
  }

  private boolean hasLatency(){
    return (maxLatency != -1)&&(minLatency != -1);
  }

  /**
   * For on demand this is the duration, which may be -1; for live it is the latency span, or -1
   * when either latency is missing.
   */
  public long getSeekDuration(){
    long d;
    if(!live){
      d = duration;
    }else if(hasLatency()){
      d = getLatencySpan();
    }else{
      d = -1;
    }

    return d;
  } // getSeekDuration()

  /**
   * While this holds, resolve refuses to report, so an on-demand osa-seek stream without a
   * duration waits for seek to supply one.
   */
  public boolean canSeekNow(){
    return (!resolved)&&(isConnected())&&(!live)&&(!nativeSeek)&&(osaSeek)&&(duration==-1)&&(!seekPending);
  } // canSeekNow()

  public ListenSession(PullSession session){
    super(session.timer);
    this.ready = false;
    this.resolved = false;
    this.onResolved = null;
    this.pullSession = session;
    this.live = true;
    this.userConfig = null;
    this.maxLatency = -1;
    this.minLatency = -1;
    this.duration = -1;
    this.multiStreams = null;
    this.logTag = new StringBuilder(String.valueOf(session.logPrefix)).append("{%]4dx").toString();
  }

  private void resolve(){
    // Needs listeninfo parsed, resolve info set and no pending duration. Otherwise it only logs
    // and waits for setResolveInfo, seek or resolveNow to call again.
    if((isConnected())&&(ready)&&(!canSeekNow())){
      Log2.log((Object) "{%]ep3",15,logTag);
      // Names and bitrates are passed as parallel arrays in the order of the map's toArray.
      if(multiStreams!=null){
        String[] names = new String[multiStreams.count()];
        int[] bitRates = new int[multiStreams.count()];
        Object[] o = multiStreams.toArray();
        for(int i = 0;i<o.length;i++){
          names[i] = ((String)o[i]);
          bitRates[i] = (int)multiStreams.get(names[i]);
        }
        pullSession.streamListener.gotMultiStreamInfo(names,bitRates);
      }
      if(userConfig!=null)
        pullSession.streamListener.gotStreamConfiguration(userConfig.toString());
      // Choice of report: for live, both latencies lead to native seek, otherwise osa seek with
      // the latency span, otherwise no seek, and missing latencies also mean no seek. For ond it
      // is native seek, otherwise osa seek with a known duration, otherwise no seek. The first
      // argument is the live flag.
      if(live){
        if(hasLatency()){
          if(nativeSeek){
            Log2.log((Object) ("{%]HlC"+DurationFormat.compactString(getLatencySpan())+"{%]75q"+ready),15,logTag);
            pullSession.streamListener.resolvedNativeSeek(true,url);
          }else if(osaSeek){
            Log2.log((Object) ("{%]f9Q"+DurationFormat.compactString(getLatencySpan())+" {%]DHD"+DurationFormat.compactString(minLatency)+"{%]adN"+DurationFormat.compactString(maxLatency)+"{%]Q+j"+"{%]xs1"+seekAllowed+"{%]75q"+ready),15,logTag);
            pullSession.streamListener.resolvedOsaSeek(true,getLatencySpan(),url);
          }else{
            Log2.log((Object) ("{%]xHY"+"{%]DHD"+DurationFormat.compactString(minLatency)+"{%]adN"+DurationFormat.compactString(maxLatency)+"{%]Q+j"+"{%]QjF"),10,logTag);
            pullSession.streamListener.resolvedNoSeek(true,url);
          }
        }else{
          Log2.log((Object) ("{%]Nlp"+ready),15,logTag);
          pullSession.streamListener.resolvedNoSeek(true,url);
        }
      }else
      if(nativeSeek){
        Log2.log((Object) ("{%]qS6"+ready),15,logTag);
        pullSession.streamListener.resolvedNativeSeek(false,url);
      }else
      if(osaSeek){
        if(duration!=-1){
          Log2.log((Object) ("{%]HHP"+DurationFormat.compactString(duration)+"{%]dQr"+seekPending+"{%]4wc"+ready),15,logTag);
          pullSession.streamListener.resolvedOsaSeek(false,duration,url);
        }else{
          Log2.log((Object) "{%]y+g",10,logTag);
          pullSession.streamListener.resolvedNoSeek(false,url);
        }
      }else{
        Log2.log((Object) ("{%]+J0"+"{%]DHD"+DurationFormat.compactString(minLatency)+"{%]adN"+DurationFormat.compactString(maxLatency)+"{%]Q+j"+"{%]QjF"),10,logTag);
        pullSession.streamListener.resolvedNoSeek(false,url);
      }
      resolved = true;
      // onResolved is cleared before it runs, so each assigned callback runs at most once.
      if(this.onResolved!=null){
        Runnable r = this.onResolved;
        this.onResolved = null;
        r.run();
      }
    }else{
      Log2.log((Object) ("{%]dnx"+isConnected()+"{%]oNd"+ready),15,logTag);
    }
  }

  /**
   * Supplies the url and seek flags that resolve needs in addition to listeninfo, marks the
   * session ready and tries to resolve at once.
   */
  public void setResolveInfo(String url,boolean nativeSeek,boolean osaSeek,boolean seekAllowed){
    this.ready = true;
    this.url = url;
    this.nativeSeek = nativeSeek;
    this.osaSeek = osaSeek;
    this.seekAllowed = seekAllowed;
    resolve();
  }

  /**
   * Lets other classes in the package retry resolution.
   */
  static void resolveNow(ListenSession session){
    session.resolve();
  }
}
