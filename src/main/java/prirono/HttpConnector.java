/*
 * Decides how outbound HTTP traffic reaches the network. If a proxyConfig element parses and the
 * connection's address is set and not IPv4 loopback, the static configuration alone sets the
 * state: 40001 if it is enabled, 40027 otherwise. In that case no sessions are built. Otherwise it
 * builds plain and TLS ReconnectableSessions over one shared ServerPool, plus a ProxyConnector
 * over the plain session, and attaches them all; begin then starts them. Results come back through
 * handleResult, and the static accessors give the companion task classes access to private state.
 */
package prirono;

import prirono.util.LocatedException;
import prirono.util.xml.AbstractXmlNode;

/**
 * Starts HTTP and HTTPS sessions and a proxy connector, or uses a static proxy configuration.
 */
public final class HttpConnector
extends SequentialTaskRunner {
   private MultiStreamConnection proxyState;
   private ProxyConfig proxyConfig = null;
   private final ReconnectableSession httpsConn;
   private final ReconnectableSession httpConn;
   private final ProxyConnector connector;
   /**
    * Math.max(25000, Math.max(10000, 15000)) is 25000, so the total is 105000 + 25000 + 2000 =
    * 132000 ms.
    */
   static final int TIMEOUT = 105000 + Math.max(25000, Math.max(10000, 15000)) + 2000;

   @Override
   protected void begin() {
      // Returns before the session fields are touched when the runner has already finished.
      if(this.isFinished()) return;
      this.httpConn.setTimeout(60000);
      this.httpsConn.setTimeout(60000);
      this.httpConn.start();
      this.httpsConn.start();
      // start connecting the proxy
      this.connector.start();
      // The overall timeout is armed only when no static configuration was parsed. With one,
      // ProxyConnectorDoneTask handles the connector's completion.
      if(this.proxyConfig==null)
         this.setTimeout(TIMEOUT, new ConnectorTimeoutTask(this));
   }

   static ReconnectableSession httpConnOf(final HttpConnector httpConnector) {
      return httpConnector.httpConn;
   }

   static boolean checkResultOf(final HttpConnector httpConnector1, final StateReader v) {
      return httpConnector1.adopt(v);
   }

   /**
    * Constructs a new HttpConnector
    *
    */
   public HttpConnector(final Program e, final TaskFactory f) {
      super(e);
      if(isWarned()) Log2.log((Object) "{%]r++", 15, "{%]bsd");
      final AbstractXmlNode c = e.getContext().getConfig().findChild("proxyConfig", (AbstractXmlNode) null);
      if(c!=null) {
         try {
            this.proxyConfig = ProxyConfig.parse(c);
         } catch(final LocatedException ex) {
            // A parse failure is logged and leaves proxyConfig null, so construction falls through
            // to building sessions.
            Log2.log((Object) ("{%]dEM"+ex+"{%]0AL"), 138, "{%]bsd");
         }
         // False when the address is null or equals the IPv4 loopback address. In that case a
         // parsed configuration still leads to the session path below.
         final boolean nonLoopback = e.getConnectionContext().owner.getAddress()!=null && !IpAddress.LOOPBACK_V4.sameAs(e.getConnectionContext().owner.getAddress());
         if(this.proxyConfig!=null && nonLoopback) { // if there is a proxy config, no further tasks are needed
            // Every final field must be assigned on each path, so they are set to null on this
            // early return.
            this.httpsConn = this.httpConn = null;
            this.connector = null;
            if(this.proxyConfig.isEnabled()) {
               this.applyState(40001);
               return;
            }
            this.applyState(40027);
            return;
         }
      }

      final ServerPool pool = new ServerPool(e);
      this.attach(pool);

      this.httpConn = new ReconnectableSession(e, f, "http", pool);
      this.attach((StatusListener2) this.httpConn);
      this.httpsConn = new ReconnectableSession(e, f, "https", pool);
      this.attach((StatusListener2) this.httpsConn);
      this.connector = new ProxyConnector(e, this.httpConn);
      // Both branches attach the connector. They differ only in the task that runs when it is
      // done.
      if(this.proxyConfig!=null) { // static proxy config:
         this.attach((StatusListener2) this.connector);
         this.connector.onDone(new ProxyConnectorDoneTask(this));
      } else {
         this.attach((StatusListener2) this.connector);
         this.connector.onDone(new OwnerStarter(this));
      }
      if(HttpConnector.isWarned()) submit(new ConnectorStatusLogTask(this));
   }

   private void handleResult(final StateReader v) {
      // Success finishes with okOutcome when the resolved proxy is enabled, and with 40027
      // otherwise.
      if(!v.isConnected()) adopt(v);
      else if(resolveProxy().isEnabled()) adoptOutcome(TaskTypes.okOutcome);
      else applyState(40027);
   }

   static void setState(final HttpConnector c, final MultiStreamConnection serverStateProvided) {
      c.proxyState = serverStateProvided;
   }

   public ProxyConfig getProxyConfig() {
      // Valid only after finishing, since the proxyState snapshot must be available by then.
      Preconditions.checkArgument(this.isFinished());
      return resolveProxy();
   }

   private ProxyConfig resolveProxy() {
      // A parsed static configuration wins. Otherwise the snapshot comes from the
      // MultiStreamConnection supplied through setState.
      return this.proxyConfig!=null ? this.proxyConfig : this.proxyState.snapshot(true);
   }

   static void dispatch(final HttpConnector x, final StateReader v) {
     x.handleResult(v);
   }

   /**
    * A connector that did not get ready ends this connector with its result.
    */
   static void reconnectWith(final HttpConnector x, final ProxyConnector failed) {
     x.handleResult((StateReader) failed);
   }

   /**
    * Runs the task once this connector is finished.
    */
   void onFinished(final Runnable task) {
      submit(task);
   }

   /**
    * The sessions and the proxy connector, as text for the status log.
    */
   String getStatusText() {
      return this.httpConn + " " + this.httpsConn + " " + this.connector;
   }

   static ReconnectableSession httpsConnOf(
      final HttpConnector l) {
      return l.httpsConn;
   }

   static boolean attachOf(final HttpConnector l, final StatusListener2 bucket) {
      return l.attach(bucket);
   }

   static MultiStreamConnection stateOf(final HttpConnector httpConnector) {
      return httpConnector.proxyState;
   }

   static boolean handleSignal(final HttpConnector l, final KeyedValue signal) {
      return l.adoptOutcome(signal);
   }

   static ProxyConnector connectorOf(final HttpConnector l) {
      return l.connector;
   }

   public static boolean warned=false;
   static final boolean isWarned() {
      return warned;
   }
   static final void logOnce() {
      // The first call logs and sets warned, and later calls do nothing. isWarned gates the
      // constructor's log line and the status-log task.
      if (!warned) {
         Log2.log((Object) "{%]HHW", 15, "{%]bsd");
         warned=true;
      }
   }
}
