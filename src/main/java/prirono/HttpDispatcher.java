package prirono;

import prirono.collections.util.BaseCollection;
import prirono.collections.util.ObjectHashMap;
import prirono.collections.util.CollectionCursor;
import prirono.util.ByteReader;
import prirono.util.RingBuffer;

/**
 * Routes HTTP requests for one resource to handlers bound by path prefix. Bound paths never nest,
 * so at most one bound prefix can match a request.
 */
public final class HttpDispatcher extends CompletableChannel {

    public static final int[] ports = new int[] {17231,17477,18245,18501,20304,20545,20559,20565};
    
    private static final ExchangeHandler registry = new NotFoundHandler();
    private final ObjectHashMap pathMap = new ObjectHashMap();
    private final Monitor lock = Monitor.monitorOf(this);
    private final SocketSystem hub;
    private final ConnectionContext context;
    private final ContainerNode resource;

    HttpDispatcher(final ConnectionContext context, final ContainerNode resource) {
        super(context.config);
        hub = context.owner;
        this.context = context;
        this.resource = resource;
        // A root resource always fails the state check, so dispatchers exist only below the root.
        if (resource.isRoot()) {
            Preconditions.checkStateMessage(false, resource.getName() + "{%]gHW");
        }
        PrefixBinding.bind(context, resource, ports, this);
    }

    @Override
    public boolean isDone() {
        return true;
    }

    @Override
    public ConfigNode getRouteInfo() {
        return resource;
    }

    /**
     * Returns the path actually bound. Returns null when the dispatcher is closed, when the path
     * conflicts with an existing binding, or when the wildcard size limit is reached. The handler
     * is attached only on success.
     */
    private String registerPath(final String path, final HttpRequestHandler handler) {
        String ourPath = null;
        if (isInProgress()) {
            synchronized (lock) {
                if (path.equals("/*") || path.startsWith("/*/")) {
                    String suffix = path.substring("/*".length());
                    if (pathMap.size() < 21834) {
                        // a wildcard binding gets the first numeric prefix that is not bound yet
                        final ShortIdGenerator generator = handler.context.randomSource;
                        short id = generator.current();
                        do {
                            Object existing;
                            final String path2 = "/" + id;
                            if ((existing = findMatchingPrefix(pathMap, path2)) == null) {
                                ourPath = path2 + suffix;
                                break;
                            }
                            id = generator.nextNonReserved();
                        } while ( true );
                    } else {
                        Log2.log("{%]1iI" + resource + "{%]+CJ", 10, "{%]ZSx");
                        return null;
                    }
                } else {
                    Object fullPath;
                    // Any existing ancestor, equal or descendant binding is a conflict. This keeps
                    // bindings non-nested, which resolveHandler depends on.
                    if ((fullPath = findMatchingPrefix(pathMap, path)) != null) {
                        Log2.log("{%]K8Y" + resource + "{%]ZAC" + path + "{%]z2y" + resource + "{%]ZAC" + fullPath, 5, "{%]ZSx");
                        return null;
                    }
                    ourPath = path;
                }
                // The handler is attached after the lock is released, so attach never runs under
                // the path lock.
                pathMap.put(ourPath, handler);
            }
            if (hub.config.logEnabled) {
                Log2.log("{%]cBz" + resource + "{%]ZAC" + ourPath, 15, "{%]ZSx");
            }
            handler.enqueueNamed(this, "http-dispatch");
        }
        return ourPath;
    }

    /**
     * Removing the last path schedules FailTask on the config executor, outside the lock. A map
     * that still has paths only loses the entry.
     */
    public void removePath(final String path) {
        if (hub.config.logEnabled) {
            Log2.log("{%]uNf" + resource + "{%]ZAC" + path, 15, "{%]ZSx");
        }
        synchronized (lock) {
            pathMap.remove(path);
            if (!pathMap.isEmpty()) {
                return;
            }
        }
        context.config.submit(new FailTask(this));
    }

    /**
     * Checks the path itself first, then each ancestor cut at a '/', longest first. For example,
     * "/a/b" tries "/a/b" and then "/a". If none is bound, it returns any key below fullPath +
     * "/", or null. The result may be an ancestor or a descendant of fullPath.
     */
    public static String findMatchingPrefix(final BaseCollection map, final String fullPath) {
        for (int pos = fullPath.length(); pos >= 0; pos = fullPath.lastIndexOf('/', pos - 1)) {
            if (map.containsKey(fullPath.substring(0, pos))) {
                return fullPath.substring(0, pos);
            }
        }
        // no bound prefix: look for a binding below this path
        final String prefix = fullPath + '/';
        final CollectionCursor it = map.iterator();
        String key;
        do {
            if (!it.hasNext()) {
                return null;
            }
            key = String.valueOf(it.next());
        } while (!key.startsWith(prefix));
        return key;
    }

    /**
     * Fills args[0] with the matched prefix and args[1] with the rest of the path. A ":" binding
     * takes every path that does not start with '/', including absolute URLs.
     */
    private HttpRequestHandler resolveHandler(final HttpRequestHeader request, final String[] args) {
        String path = request.getPath();
        int cut = path.indexOf('/');
        synchronized (lock) {
            Object obj;
            if (cut != 0 && (obj = pathMap.transform(":")) instanceof HttpRequestHandler) {
                args[0] = "";
                args[1] = path;
                return (HttpRequestHandler) obj;
            }
            if (path.startsWith("http://") || path.startsWith("https://")) {
                Log2.log("{%]Cws" + path, 15, "{%]ZSx");
                final int end = path.indexOf('/', cut + 2);
                if (end >= 0) {
                    request.setHeader(HttpHeaderName.host, path.substring(cut + 2, end));
                    path = path.substring(end);
                } else {
                    request.setHeader(HttpHeaderName.host, path.substring(cut + 2));
                    path = "/";
                }
                request.setPath(path);
                cut = 0;
            }
            // Tries each prefix that ends before a '/', shortest first. For example, "/a/b" tries
            // "" and "/a" here, then the whole path below. Because bindings never nest, the order
            // cannot change the result. args[1] keeps the leading '/'.
            while (cut >= 0) {
                obj = pathMap.transform(args[0] = path.substring(0, cut));
                if (obj instanceof HttpRequestHandler) {
                    args[1] = path.substring(cut);
                    return (HttpRequestHandler) obj;
                }
                cut = path.indexOf('/', cut + 1);
            }
            obj = pathMap.transform(args[0] = path);
            if (obj instanceof HttpRequestHandler) {
                args[1] = "";
                return (HttpRequestHandler) obj;
            }
            // When nothing matches, a "reconfig404handler" in the context wins over a "?" binding,
            // and it receives the whole path.
            if ((obj = timer.getContext().lookup("reconfig404handler")) == null) {
                obj = pathMap.transform("?");
            }
            if (obj instanceof HttpRequestHandler) {
                args[0] = "";
                args[1] = path;
                return (HttpRequestHandler) obj;
            }
            return null;
        }
    }

    /**
     * Reuses the open dispatcher registered for the resource. A closed one is logged and replaced
     * in the owner's connections.
     */
    private static HttpDispatcher getOrCreate(final ConnectionContext connection, final ContainerNode resource) {
        Object channel;
        HttpDispatcher instance;
        if ((channel = connection.owner.connections.transform(resource)) instanceof HttpDispatcher) {
            if ((instance = (HttpDispatcher) channel).isInProgress()) {
                return instance;
            }
            Log2.log("{%]hZj" + resource + "{%]uxo" + instance + "{%]V7w" + instance.describe(), 5, "{%]ZSx");
        }
        instance = new HttpDispatcher(connection.parent, resource);
        connection.owner.connections.put(resource, instance);
        return instance;
    }

    /**
     * Holding hub.sessionTag makes create-and-register atomic against other binds and against
     * drainHandlers. A conflict still returns the task, failed with 40106 and with its filter set.
     */
    public static HttpRequestHandler bind(final ConnectionContext connection, final HttpEndpoint endpoint, final PairComparator config) {
        final SocketSystem hub = connection.owner;
        final ContainerNode resource = endpoint.target.rebind(Transformer2.limitedFlow);
        synchronized (hub.sessionTag) {
            final HttpDispatcher instance = getOrCreate(connection.parent, resource);
            final HttpRequestHandler task = new HttpRequestHandler(connection, endpoint);
            String newPath;
            if ((newPath = instance.registerPath(endpoint.path, task)) == null) {
                task.failWithMessage(40106, "HTTP binding conflict for \"" + endpoint.path + '"');
            } else {
                // Reference comparison is enough: registerPath returns the argument object itself
                // unless a wildcard was rewritten.
                if (newPath != endpoint.path) task.endpoint = endpoint.withPath(newPath);
                task.submit(new RemovePathTask(instance, newPath));
            }
            task.filter = config;
            return task;
        }
    }

    @Override
    protected void onEnd(final ConfigNode url) {
    }

    /**
     * The handler snapshot is taken under the lock; attaching runs outside it.
     */
    @Override
    protected int swapMode(final int direction) {
        final int was = super.swapMode(direction);
        final Object[] handlers;
        synchronized (lock) {
            handlers = pathMap.valuesArray();
        }
        for (int i = 0; i < handlers.length; i++) {
            ((HttpRequestHandler) handlers[i]).enqueueNamed(this, "http-dispatch");
        }
        return was;
    }

    @Override
    public void accept(final RingBuffer frame, final ChannelHandler peer) {
        peer.setOption(2, Boolean.TRUE);
        final HttpBodyStream receiver = new HttpBodyStream(peer, true);
        if (frame != null) receiver.append((ByteReader) frame);
        receiver.start();
        receiver.getEndpoint().submitAsync(receiver);
        startTask(receiver, false, 7000);
    }

    void startTask(final HttpBodyStream sender, final boolean deferredOnContext, final int delay) {
        if (sender.isInProgress()) {
            new RequestProcessor(this, sender).onReady(delay);
        }
    }

    /**
     * Lock order is sessionTag, then lock, the same as bind. With onlyIfEmpty set, returns null if
     * any path is still bound. The connections entry is removed only while it still maps to this
     * instance, so a replacement dispatcher is kept.
     */
    private HttpRequestHandler[] drainHandlers(final boolean onlyIfEmpty) {
        final Monitor hub;
        final HttpRequestHandler[] handlers;
        synchronized ((hub = this.hub.sessionTag)) {
            synchronized (lock) {
                if (onlyIfEmpty && !pathMap.isEmpty()) return null;
                handlers = new HttpRequestHandler[pathMap.size()];
                pathMap.copyValues(handlers);
                pathMap.clear();
            }
            if (this.hub.connections.transform(resource) == this) this.hub.connections.remove(resource);
        }
        return handlers;
    }

    @Override
    public String toString() {
        return "{%]wF7" + resource;
    }

    static ContainerNode getResource(final HttpDispatcher object5) {
        return object5.resource;
    }

    static boolean applyStateOf(final HttpDispatcher object, final int port) {
        return object.applyState(port);
    }

    static HttpRequestHandler resolveHandler(final HttpDispatcher object, final HttpRequestHeader headers, final String[] path) {
        return object.resolveHandler(headers, path);
    }

    static SocketSystem getHub(final HttpDispatcher me) {
        return me.hub;
    }

    static HttpRequestHandler[] drainHandlers(final HttpDispatcher me, final boolean force) {
        return me.drainHandlers(force);
    }

    static ExchangeHandler getRegistry() {
        return registry;
    }
    
    /**
     * Handlers are drained before the state change so that no request resolves to them
     * mid-transition. They are detached afterwards under the "http-dispatch" key.
     */
    @Override
    protected Object transform(int swapAction, Object context) {
        final HttpRequestHandler[] consumers = drainHandlers(false);
        final Object result = super.transform(swapAction, context);
        applyStateValue(swapAction, result);
        final int length;
        if (consumers != null && (length = consumers.length) != 0) {
            final KeyedValue key = ProxyError.wrapNamed(this, "http-dispatch");
            for (int i = 0; i < length; i++) consumers[i].failWith(key);
        }
        return result;
    }

}
