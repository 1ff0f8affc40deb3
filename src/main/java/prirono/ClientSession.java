/*
 * Holds one client's configuration and services. It builds a settings writer over the config node
 * and data directory, a background Program, a SocketSystem, and a time source chosen from the
 * config. A map guarded by lock stores both named properties and the sessions made by each
 * transport factory. startBackground starts the connection manager and the background executor,
 * which is handed the time source. Static package accessors expose internal parts to other classes
 * in the package.
 */
package prirono;

import java.io.File;

import prirono.collections.util.ObjectHashMap;
import prirono.collections.util.MapCollection;
import prirono.util.ByteData;
import prirono.util.BaseEncoder;
import prirono.util.FrameBuilder;
import prirono.util.Counter;
import prirono.util.Runnables;
import prirono.util.XmlValues;
import prirono.util.xml.AbstractXmlNode;
import prirono.util.xml.XmlAttributed;

public final class ClientSession extends AddressProvider {
    
    
    /**
     * Starts the background actions.
     */
    public void startBackground() {
        connectionManager.start();
        // The time source is queued first, and the executor is then started if it has not been
        // started yet.
        backgroundExecutor.enqueue(Runnables.toRunnable(timeSource));
        ensureBackgroundRunning();
        // A non-null value stores an empty-string marker under backgroundActionsStarted.
        getProperty("backgroundActionsStarted","");
        
    }
    
    /**
     * Set only through the package-level setOwnerHandle.
     */
    private ByteData ownerHandle;
    
    private void ensureBackgroundRunning() {
        if ( !backgroundExecutor.isStarted() ) {
            backgroundExecutor.start(null);
        }
    }
    
    
    /**
     * Keyed both by property-name strings and by TransportFactory instances (see createSession),
     * and accessed only while holding lock.
     */
    private final ObjectHashMap attributes = new ObjectHashMap();
    private final Monitor lock = Monitor.monitorOf(this);
    
    private final Counter idCounter = new Counter(0);
    
    @Override
    public Object getProperty(String propname) {
        synchronized (lock) {
            return attributes.transform(propname);
        }
    }

    @Override
    public Object getProperty(String propname,Object obj) {
        // Acts as a setter: a null value removes the key, any other value replaces it, and
        // whatever the map's remove or put returns is returned.
        synchronized (lock) {
            if ( obj==null ) {
                return attributes.remove(propname);
            } else {
                return attributes.put(propname,obj);
            }
        }
    }
    
    
    private final String agentName;
    private final String variant;
    private final String clientId;
    private final TimestampedEntry timeSource;
    private final HostName clientInfo;
    private final Program backgroundExecutor;
    private final TaskFactory eventSink;
    
    private final ListenerRegistry listener;
    private File dataDir;
    private StreamFactory3 config;
    private final SocketSystem connectionManager;
    private final Extension storage;
    private Monitor uniqueKey;
    private final Runnable startupTask = new DatabaseWarningCheck(this);
    
    
    
    public ClientSession(final String variant, final String agentName, final String version, AbstractXmlNode nodeWantingWrapper, final String dataDirectoryPath, final boolean useActualTime, final ListenerRegistry listener, final ServiceChannelFactory sessionFactory, final TcpNetwork logSink, final HandlerFactory sender, final TaskFactory eventSink, final Extension storage, final IpAddress hostAddressHint, MapCollection sessionAttributes) {
        // Given session attributes are copied in first, before any other setup.
        if ( sessionAttributes!=null) attributes.putAll(sessionAttributes);
        final AbstractXmlNode nonWrapped = nodeWantingWrapper.getWrapper();
        dataDir = dataDirectoryPath==null?null:new File(dataDirectoryPath);
        this.config = new AtomicFileWriter(nonWrapped,this.dataDir);
        // A null agent name becomes android-sdk.
        this.agentName = agentName==null?"android-sdk":agentName;
        this.listener = listener;
        this.storage = storage;
        // The id comes from the config's super id, falling back to version, or to NOID when
        // version is null.
        this.clientId = ServerRoles.getSuperIdOr(nonWrapped,version==null?"NOID":version);
        // Label 3 carries the agent name and label 1 the client id; the background executor's name
        // adds label 5.
        this.clientInfo = HostName.EMPTY.withLabel(3,this.agentName).withLabel(1,this.clientId);
        final String actualVersion = nonWrapped.getAttribute("Version","1208150");
        // A missing Version attribute defaults to 1208150 and passes; any other value fails the
        // state check.
        if ( !actualVersion.equals("1208150") ) {
            Preconditions.checkStateMessage( false, "{%]cFg{%]1GE {%]9I7{%]DRO"+actualVersion);
        }
        // An explicit variant argument wins over the config's Variant attribute, which defaults to
        // empty.
        this.variant = variant==null? nonWrapped.getAttribute("Variant",""): variant;
        this.backgroundExecutor = Program.create(this,ServerRoles.getSuperIdOr(nonWrapped,"background"),0,clientInfo.withLabel(5,"background"));
        this.backgroundExecutor.markStopping();
        this.connectionManager = new SocketSystem(this,logSink,sender,eventSink,sessionFactory,hostAddressHint);
        this.backgroundExecutor.getConnectionContext();
        // The config's UseTimeserver value overrides useActualTime: false gives a no-log entry,
        // true a TimeSync on the background executor.
        if ( !XmlValues.getBooleanDefault(nonWrapped,"UseTimeserver",useActualTime) ) {
            this.timeSource = TimestampedEntry.NO_LOG.create(this);
        } else {
            this.timeSource = new TimeSync(this.backgroundExecutor);
        }
        
        
        this.eventSink = eventSink;
        final String uniqueString = XmlValues.getStringOr((XmlAttributed)nonWrapped,"unique",(String)null);
        if (  uniqueString!=null ) {
            // The unique value is tried first as colon-separated hex, then as a HostPort2
            // converted to bytes.
            byte[] bytes = BaseEncoder.parseColonHex(uniqueString);
            if ( bytes==null ) {
                final HostPort2 unique = XmlValues.parseOctoippOr(uniqueString,(HostPort2)null);
                if ( unique!=null ) {
                    bytes = FrameBuilder.toBytes(unique);
                }
            }
            // Only when either parse yields bytes does uniqueKey get a monitor and a
            // ByteTransformTask get scheduled on the time source.
            if ( bytes!=null ) {
                this.uniqueKey = Monitor.monitorOf(this+"{%]GPJ");
                this.timeSource.schedule(new ByteTransformTask(this,bytes));
            }
        }
        // The startup check is wrapped by the background executor's scheduled and registered as a
        // listener on the region resolver.
        RegionData.resolver.addListener(this.backgroundExecutor.scheduled(this.startupTask));
    }
    
	
    @Override
	public Endpoint2 createSession(final TransportFactory streamProvider) {
        // The lookup and replacement happen under one lock, so concurrent callers with the same
        // factory get the same in-progress session.
        synchronized (this.lock) {
            Endpoint2 session = (Endpoint2)this.attributes.transform(streamProvider);
            // A cached session that is no longer in progress is replaced by a new one from the
            // factory.
            if ( session==null || !session.isInProgress() ) {
                session = streamProvider.create(this);
                this.attributes.put(streamProvider,session);
            }
            return session;
        }
    }
    
    /*package*/ static void setOwnerHandle(ClientSession cs,ByteData newOwner) {
        cs.ownerHandle = newOwner;
    }

    @Override
    public ListenerRegistry getClient() {
        return this.listener;
    }

   

    /*package*/ static TimestampedEntry timeSourceOf(final ClientSession session) {
        return session.timeSource;
    }

    @Override
    public SocketSystem getStats() {
        return this.connectionManager;
    }

    @Override
    public StreamFactory3 getSettings() {
        return this.config;
    }

    

    @Override
    public String getVariant() {
        return this.variant;
    }

    @Override
    public String getName() {
        return this.agentName;
    }

    /*package*/ static Counter getIdCounter(final ClientSession session) {
        return session.idCounter;
    }

    @Override
    public String getVersion() {
        return this.clientId;
    }
    
    /*package*/ static Program backgroundExecutorOf(ClientSession session) {
        return session.backgroundExecutor;
    }

    @Override
    public boolean isActive() {
        // Always reports active.
        return true;
    }

    @Override
    public AbstractXmlNode getConfig() {
        // Read through the settings writer rather than from the node given to the constructor.
        return this.config.getConfig();
    }

    @Override
    public TimestampedEntry getTimer() {
        return this.timeSource;
    }

    @Override
    public Program getExecutor() {
        return this.backgroundExecutor;
    }

    @Override
    public HostName getHostName() {
        return this.clientInfo;
    }

}
