package prirono;

import prirono.collections.util.ObjectHashMap;
import prirono.collections.util.MapCollection;
import prirono.util.ArrayUtils;
import prirono.util.BaseEncoder;
import prirono.util.LocatedException;
import prirono.util.RingBuffer;
import prirono.util.Runnables;
import prirono.util.StringFormat;
import prirono.util.TextAppender;
import prirono.util.TextBuffer;
import prirono.util.xml.XmlNode;

/**
 * Provides the basic definitions for HTTP routes.
 */
public final class HttpEndpoint extends ConfigNode {

	/**
	 * The destination container.
	 */
	public final ContainerNode target;

	/**
	 * The path on the destination host where this endpoint will be hosted.
	 */
	public final String path;

	/**
	 * The host-authority of the destination host. If this is <tt>null</tt>,
	 * the Host-header is taken from the route of the target. Otherwise, the
	 * Host-header will be set to it.
	 */
	public final String host;

	/** The nodelay mode (16: read, 32: write, 48: both). */
	public final int nodelayMode;
	

	
	/**
	 * Constructs an endpoint for the specified resource.
	 *
	 * @param target      the destination resource
	 * @param path        the path on the destination host
	 * @param host        the host-authority for the destination host
	 * @param flags       the nodelay mode
	 */
	public HttpEndpoint(ContainerNode target, String path, String host, int flags) {
		// Trailing slashes are removed, so "/" becomes "". A non-empty path gets a leading slash
		// unless it is exactly "?" or ":". For example, "a/b//" becomes "/a/b". A null path
		// becomes "".
		super(null);
		if(path != null) {
			while(path.endsWith("/"))
				path = StringFormat.chopLast(path);

			/* Assure that paths are formatted correctly. */
			if(path.length() > 0 && !path.startsWith("/") &&
			   !path.equals("?") && !path.equals(":"))
				path = "/"+path;
		} else
			path = "";
			
		// An empty host is treated like null, so the Host header is then taken from the target's
		// route.
		if(host != null && host.length() == 0)
			host = null;

		this.target = target;
		this.path = path;
		this.host = host;
		this.nodelayMode = flags;
	}


	/**
	 * Serializes the specified request for sending to this endpoint. The
	 * request's path, version and its Host, Connection and Authorization
	 * headers are restored afterwards.
	 *
	 * @param bd         the current program instance
	 * @param type       the connection type, or null
	 * @param request    the request to serialize, or null
	 *
	 * @return the serialized request, or null if request is null
	 */
	private RingBuffer prepareRequest(Program bd, ConnectionType type, HttpRequestHeader request) {

		if(request != null) {
			logIfEmptyPost(request);

			/* Obtain all fields that must be changed. */
			String oldPath = request.getPath();
			// These values are saved before any change, so the header can be restored and reused
			// after serialization. setOrRemoveHeader removes a header that was absent (null)
			// before.
			String oldVersion = request.getVersion();
			String oldHost = request.getHeaderValue(HttpHeaderName.host);
			String oldConnection = request.getHeaderValue(HttpHeaderName.connection);
			String oldAuths = request.getHeaderValue(HttpHeaderName.authorization);

			/* Add the correct destination host. */
			boolean useFullUri = (type != null);
			// A non-null type gives an absolute URI in the path, which a proxy needs. A null type
			// gives only this.path followed by the old path.
			rewritePath(useFullUri, request, oldPath);
			request.setHeader(HttpHeaderName.host, (this.host != null) ? this.host : this.target.getRoute().toString());

			/* Rewrite HTTP/1.0 requests to 1.1 if the connection type has authentication. */
			boolean rewriteVersion = (type != null) && (type.auth != null);
			// Only when the type has authentication is an HTTP/1.0 request raised to 1.1 with
			// "Connection: close". The same flag selects toBuffer over toBytes.
			if(rewriteVersion) {
				String version = request.getVersion();
				if(version != null && version.equals("HTTP/1.0")) {
					request.setVersion("HTTP/1.1");
					/* Disable keep-alive explicitly. */
					request.addHeaderValue(HttpHeaderName.connection, "close");
				}
			}

			// A request passes through DigestSessionHandler only when this endpoint carries an
			// AUTHORIZATION attribute.
			String dauth = (String)getAttribute(NodeAttribute.AUTHORIZATION);
			if(dauth != null) {
				DigestSessionHandler.handleDigestUri(bd, request, dauth);
			}

			/* Convert request into a byte-buffer. */
			RingBuffer buffer = rewriteVersion ? request.toBuffer() : request.toBytes();
			
			/* Reset headers, to allow re-using the contained data. */
			request.setPath(oldPath);
			request.setVersion(oldVersion);
			request.setOrRemoveHeader(HttpHeaderName.host, oldHost);
			request.setOrRemoveHeader(HttpHeaderName.connection, oldConnection);
			request.setOrRemoveHeader(HttpHeaderName.authorization, oldAuths);
			
			return buffer;
		}

		// A null request gives a null buffer.
		return null;		
	}


	/**
	 * Creates endpoints for the specified address set.
	 *
	 * @param addresses    the set of addresses
	 * @param path         the destination path to use
	 * @param authority    the destination authority to use
	 * @param port         the port to use
	 *
	 * @return endpoints for the specified addresses, in ascending order
	 */
	public static HttpEndpoint[] createEndpointsFrom(SourceList addresses, String path,
						      String authority, int port) {
		KeyValueAttribute auth = null;

		/* Extract user name and password from the authority. */
		int at = authority.indexOf('@');
		// Everything before the first '@' becomes a "Basic " authorization value and is removed
		// from the authority. For example, "u:p@h" gives the authority "h" and the header value
		// "Basic " plus the encoded "u:p". This value is applied to every endpoint created here.
		if(at >= 0) {
			String joint = authority.substring(0, at);
			authority = authority.substring(at + 1);

			joint = "Basic "+BaseEncoder.encodeBase64(BaseEncoder.toBytes(joint));
			auth = new KeyValueAttribute(joint, NodeAttribute.AUTHORIZATION);
		}

		IpAddress[] addr = addresses.getAll();
		// An empty address set yields one endpoint on IpAddress.ANY_V4. Otherwise the addresses
		// are sorted, so the result is in ascending order.
		if(addr.length == 0)
			addr = new IpAddress[] {IpAddress.ANY_V4};
		else
			ArrayUtils.sort(addr);

		HttpEndpoint[] result = new HttpEndpoint[addr.length];
		for(int i = 0; i < addr.length; i++) {
			HostPort2 resource = new HostPort2(addr[i], port);
			HttpEndpoint point = new HttpEndpoint(resource, path, authority);

			/* Add attributes. */
			if(auth != null)
				point = point.withTransform(auth);
			// A single endpoint is named "http". With several addresses each gets "http-" plus its
			// address text with dots replaced by dashes; for example, "a.b.c.d" gives
			// "http-a-b-c-d".
			String serverID = (addr.length == 1) ? "http" : "http-"+addr[i].toString().replace('.', '-');
			// withTransform may return a new endpoint, so the result must be reassigned.
			point = point.withTransform(new KeyValueAttribute(serverID, NodeAttribute.SERVER_ID));

			result[i] = point;
		}

		return result;
	}


	/**
	 * {@inheritDoc}.
	 */
	@Override
	protected XmlNode buildXml(ObjectHashMap attrs) {
		XmlNode x = new XmlNode("http", attrs);

		/* Add some attributes describing this endpoint. */
		x.setAttribute("root", this.path);
		if(this.host != null)
			x.setAttribute("host", this.host);

		// Modes 16, 32 and 48 map to read, write and both, and 0 writes no attribute. Any other
		// value is logged and left out of the XML.
		switch (this.nodelayMode) {
		case 16:
			x.setAttribute("nodelay", "read");
			break;

		case 32:
			x.setAttribute("nodelay", "write");
			break;

		case 48:
			x.setAttribute("nodelay", "both");
			break;

		case 0:
			break;

		default:
			Log2.log((Object)("{%]yRt"+this.nodelayMode), 5, "{%]ZSx");
			break;
		}

		// The target is written only when the host authority is not used as the destination.
		if(!usesHostHeader())
			this.target.writeXml(this, x);

		return x;
	}
	

	/**
	 * The path is used as given, without the normalization done by the public constructor. Host
	 * and nodelay mode are copied from old.
	 */
	HttpEndpoint(ContainerNode resource, String path, HttpEndpoint old, MapCollection so) {
		super(so);

		this.target = resource;
		this.path = path;
		this.host = old.host;
		this.nodelayMode = old.nodelayMode;
	}


	/**
	 * Returns a reader for the response to the specified request.
	 */
	public SizedCache connect(ConnectionContext ctx, ConnectionType type, HttpRequestHeader request) {

		// logIfEmptyPost only logs; it never rejects the request.
		logIfEmptyPost(request);

		/* Check if an intercepting handler should process this request. */
		SizedCache reader;
		// Interception is tried only with a known connection type. A null type goes straight to
		// fetchBodyWith.
		if(type != null) {
			reader = ctx.owner.hub.intercept(ctx, this, type, request);
			if(reader != null)
				return reader;
		}

		AbstractRequest stream = fetchBodyWith(ctx, type, request);
		reader = new DataReader(stream);
		return reader;
	}
	
	/**
	 * Opens a connection to the destination for the specified context.
	 *
	 * @param type    the connection type to use, or <tt>null</tt>
	 *
	 * @return a future completion event
	 */
	public DigestSessionHandler openConnection(ConnectionContext ctx, ConnectionType type, HttpRequestHeader request) {
		// Fails fast on a null request, since the request is serialized below.
		Preconditions.requireNonNull(request);
		if(ctx.owner.config.logEnabled)
			Log2.log((Object)("{%]Z1I"+this+"{%]OvC"+type), 0xf, "{%]ZSx");		

		DigestSessionHandler source = new DigestSessionHandler(ctx, this);

		// With no connection type the source fails with 40027 and is still returned.
		if(type == null)
			source.applyState(40027);	    
		/* Handle proxy-connections. */
		else if(this.target instanceof TcpEndpoint && type.httpProxy) {
			// For an HTTP proxy the connection goes directly to the proxy address. The request is
			// serialized with the type, so it carries the absolute URI.
			TcpEndpoint route1 = new TcpEndpoint(type.proxyAddress);

			/* Prepare request for sending. */
			RingBuffer out = prepareRequest(ctx.config, type, request);

			// A proxy that needs authentication is connected through AuthConnectTask. Otherwise
			// the serialized request is sent on a direct route to the proxy.
			if(type.auth != null) {
				new AuthConnectTask(this, ctx, route1.resolve(ctx, ConnectionType.DIRECT), type, out, request, source).start();
			} else {
				attachRoute(source, route1, ConnectionType.DIRECT, out);
			}
		} else {
			/* Prepare request for sending. */
			RingBuffer out = prepareRequest(ctx.config, null, request);

			// Without a proxy the request keeps its path-only form and its original version.
			if(usesHostHeader()) {
				/* Parse host header. */
				HostPort hp;
				try {
					// The host authority is parsed with 80 passed as the port. A parse failure
					// fails the source with 40037 and returns it at once.
					hp = new HostPort(80, this.host);
				} catch (LocatedException e) {
					Log2.log(e, "{%]yyJ"+this.host+"{%]8wZ", 0xc, "{%]ZSx");
					source.applyState(40037);
					return source;
				}

				if(type.proxyTunnel) {
					ResultFuture pipe = TcpEndpoint.connectViaProxy(ctx, this.target, hp.toString(), type, out);
					attachPipe(source, pipe);
				} else {
					// A cached connection from the pool is reused when one exists. Otherwise the
					// host is resolved and connected from scratch.
					ResultFuture pipe = ctx.owner.network.open(ctx, hp, out);
					if(pipe != null)
						attachPipe(source, pipe);
					else {
						/* Open connection from scratch. */
						SourceList addresses = new SourceList(ctx.config, hp);
						source.attach(addresses);
						addresses.start();
						addresses.submit(new NextAddressConnectTask(this, source, addresses, hp, out));
					}
				}
			} else 
				attachRoute(source, this.target, type, out);
		}

		return source;
	}

	/**
	 * Converts a host and port into an address pair, falling back to the
	 * default address if the host cannot be parsed.
	 *
	 * @param hp    the host and port
	 *
	 * @return the address pair
	 */
	private static HostPort2 fromHostPort(HostPort hp) {
		HostPort2 pair;
		try {
			// If the host cannot be parsed as an address, the result is DEFAULT_ADDRESS and the
			// given port is dropped too.
			IpAddress resource = new IpAddress(hp.getHost());
			pair = new HostPort2(resource, hp.getPort());
		} catch (LocatedException e) {
			pair = HostPort2.DEFAULT_ADDRESS;
		}

		return pair;
	}


	/**
	 * Rewrites the request's path. If <tt>doFull</tt> is set, the path is
	 * prefixed with "http://" and the destination authority.
	 *
	 * @param doFull   <tt>true</tt>, if the full URI should be used,
	 *                 <tt>false</tt> otherwise
	 * @param request  the request
	 * @param oldPath  the request's old path
	 */
	void rewritePath(boolean doFull, HttpRequestHeader request, String oldPath) {

		TextBuffer name = new TextBuffer();
		if(doFull) {
			name.appendString("http://");
			if(this.usesHostHeader())
				name.appendString(this.host);
			else
				name.appendString(this.target.getRoute().toString());
		}

		name.appendString(this.path);
		name.appendString(oldPath);

		request.setPath(name.toString());

	}
	

	/**
	 * Fetches the complete body of the specified request, returning a stream to read the contents.
	 *
	 * @param program    the current program instance
	 * @param request    the request to fetch
	 *
	 * @return an asynchronous stream for reading the complete response
	 */
	public AbstractRequest fetchBody(Program program, HttpRequestHeader request) {
		// The connection type is chosen by the context's router for this endpoint.
		ConnectionContext ctx = program.getConnectionContext();
		return fetchBodyWith(ctx, ctx.getProxyConfig().evaluate(this), request);
	}

	
	/**
	 * Logs the request if it is a POST whose connection reports
	 * isGetOrHead() and this endpoint has no ALLOW_EMPTY_POST attribute.
	 *
	 * @param request   the request to check
	 */
	private void logIfEmptyPost(HttpRequestHeader request) {

		// Logs a POST that carries no body, unless the endpoint carries
		// ALLOW_EMPTY_POST. The request is never rejected.
		if(request.isPost() && !request.hasBody()
				&& getAttribute(NodeAttribute.ALLOW_EMPTY_POST) == null) 
			Log2.log(request, "{%]Ggv", 0x5, "{%]ZSx");
		
	}


	/**
	 * Creates an endpoint for accessing the specified route.
	 *
	 * @param resource    the endpoint resource for this endpoint
	 * @param path        the destination path, or <tt>null</tt>
	 * @param authority   the host-authority for the destination host
	 */
	public HttpEndpoint(ContainerNode resource, String path, String authority) {
		this(resource, path, authority, 0);
	}


	/**
	 * Compares the specified object with this one. This returns <tt>true</tt>
	 * if the specified object is an endpoint pointing to the same resource, with
	 * the same path and host.
	 *
	 * @param object    the object to compare with
	 */
	@Override
	public boolean accepts(Object object) {
		// Compares only target, path and host. Attributes and nodelay mode are ignored, matching
		// hashCode.
		boolean result = false;

		if(object instanceof HttpEndpoint) {
			HttpEndpoint uri = (HttpEndpoint)object;
			if(this.target.equals(uri.target) &&
			   (this.path.equals(uri.path)) && 
			   ((this.host == null) ? (uri.host == null) : this.host.equals(uri.host))) {
				result = true;
			}
		}

		return result;
	}


	/**
	 * Returns a hash-code for this endpoint.
	 */
	@Override
	public int hashCode() {
		// Uses the same three fields as accepts; a null host adds nothing.
		int result = this.target.hashCode() + this.path.hashCode();
		if(this.host != null) result += 5 * this.host.hashCode();
		return result - 29934813;
	}
	

	/**
	 * Attaches the specified pipe to the source.
	 *
	 * @param source    the source to complete
	 * @param pipe      the pipe to attach
	 */
	private void attachPipe(final DigestSessionHandler source, final ResultFuture pipe) {
		source.setSubscription(Runnables.toRunnable((StatusListener3) pipe));
		pipe.submit(new TcpConnectTask(this, source, pipe));
	}


	/**
	 * Creates an endpoint for the specified address.
	 *
	 * @param address     the destination address
	 * @param path        the destination path, or <tt>null</tt>
	 * @param host        the host-authority for the destination host
	 * @param flags       the nodelay mode
	 */
	public HttpEndpoint(HostPort2 address, String path, String host, int flags) {
		this(new TcpEndpoint(address), path, host, flags);
	}


	/**
	 * Creates an endpoint for the specified host and port.
	 *
	 * @param path    the destination path, or <tt>null</tt>
	 * @param hp      the destination host and port
	 */
	public HttpEndpoint(String path, HostPort hp) {
		// The host-port text becomes the host authority, so usesHostHeader can hold for this
		// endpoint.
		this(fromHostPort(hp), path, hp.toString());
	}


	static void dispatch(HttpEndpoint endpoint, DigestSessionHandler source, ContainerNode route, ConnectionType connType, RingBuffer out) {
	
		endpoint.attachRoute(source, route, connType, out);
		
	}

	
	private void attachRoute(DigestSessionHandler source, ContainerNode route, ConnectionType connType, RingBuffer out) {

		ResultFuture pipe = route.resolveWithCallback(source.config, connType, out);
		attachPipe(source, pipe);
	}
	

	/**
	 * Creates an endpoint for accessing the default address.
	 *
	 * @param path        the destination path, or <tt>null</tt>
	 * @param host        the host-authority for the destination host
	 */
	public HttpEndpoint(String path, String host) {
		this(HostPort2.DEFAULT_ADDRESS, path, host);
	}


	/**
	 * Returns the destination container.
	 */
	@Override
	public ConfigNode getParent() {
		return this.target;
	}


	public HttpEndpoint allowingEmptyPost() {
		// Adds ALLOW_EMPTY_POST only when it is absent and returns this otherwise. The attribute
		// stops logIfEmptyPost from logging.
		return (this.getAttribute(NodeAttribute.ALLOW_EMPTY_POST) == null)
			? this.withTransform
					(new KeyValueAttribute(Boolean.TRUE, NodeAttribute.ALLOW_EMPTY_POST))
			: this;
	}


	/**
	 * Applies the specified transformer to the target and the attributes.
	 * Returns this endpoint if neither changed.
	 */
	public HttpEndpoint withTransform(Transformer2 naconda) {
		ContainerNode resource = naconda.applyToUr(this.target);
		MapCollection attributes = naconda.reconcile(this);

		// Identity comparisons: a new endpoint is built only when the target or attributes object
		// changed, keeping path, host and nodelay mode.
		return (resource != this.target || 
			attributes != this.attributes)
			? new HttpEndpoint(resource, this.path, this, attributes)
			: this;
	}	


	/**
	 * {@inheritDoc}.
	 */
	@Override
	public int getRouteCost() {
		return this.target.getRouteCost() + 30;
	}
	
	@Override
	public ConfigNode resolve(Transformer2 naconda) {
		return withTransform(naconda);
	}
	

	public CallbackHandler resolve(ConnectionContext ctx) {
		
		if(ctx.owner.config.logEnabled)
			Log2.log((Object)("{%]rN1"+this), 0xf, "{%]ZSx");

		return HttpDispatcher.bind(ctx, this, (PairComparator)this.getAttribute(NodeAttribute.FILTER));

	}

	public CallbackHandler resolveWith(ConnectionContext ctx, Registry config) {
		
		CallbackHandler hdlr = resolve(ctx);
		
		hdlr.handle(config);
		return hdlr;
	}
	

	/**
	 * {@inheritDoc}.
	 */
	@Override
	public int combinedFlags() {

		// A TCP target always reports 4; any other target reports its own flags.
		if(this.target instanceof TcpEndpoint)
			return 4;
		else
			return this.target.combinedFlags();
	}

	/**
	 * Returns a reader for the response to the specified request.
	 */
	public SizedCache connect(Program bd, HttpRequestHeader request) {
		ConnectionContext ctx = bd.getConnectionContext();
		return connect(ctx, ctx.getProxyConfig().evaluate(this), request);
	}
	
	
	/**
	 * Creates an endpoint for the specified address.
	 *
	 * @param address     the destination address
	 * @param path        the destination path, or <tt>null</tt>
	 * @param host        the host-authority for the destination host
	 */
	public HttpEndpoint(HostPort2 address, String path, String host) {
		this(new TcpEndpoint(address), path, host);
	}

	
	/**
	 * Creates endpoints for the specified address set.
	 *
	 * @param addresses    the set of addresses
	 * @param authority    the destination host and port
	 *
	 * @return endpoints for the specified addresses, in ascending order
	 */
	public static HttpEndpoint[] createEndpoints(SourceList addresses, HostPort authority) {
		// Uses an empty path and the authority's host as the authority text. An '@' in the host
		// would be split off as credentials.
		return createEndpointsFrom(addresses, "", authority.getHost(), authority.getPort());
	}
	
	
	/**
	 * Returns a copy of this endpoint with the specified path.
	 */
	public HttpEndpoint withPath(String name) {
		// The name is stored as given, without the trailing-slash and leading-slash normalization.
		return new HttpEndpoint(this.target, name, this, this.attributes);
	}
	

	/**
	 * Appends the textual representation of this route.
	 */
	@Override
	public TextAppender transform(TextAppender text) {
		
		if(this.usesHostHeader())
			text.appendOrNull(this.host);
		else
			this.target.transform(text);

		// For example, a host-header endpoint with host "h" and path "/p" gives "h/HTTP/p".
		return text.appendOrNull("/HTTP").appendOrNull(this.path);
	}

	
	/**
	 * Returns <tt>true</tt>, if this endpoint uses its host-authority as destination.
	 *
	 * @return <tt>true</tt> if this endpoint uses host-header,
	 *         <tt>false</tt> otherwise
	 */
	public boolean usesHostHeader() {
		// True only for a TCP target with a host set whose route kind is alive.
		return ((this.target instanceof TcpEndpoint) && 
			(this.host != null) && this.target.getRoute().getKind().acceptsAnyHost());
	}


	/**
	 * Fetches the complete body of the specified request, returning a stream to read the contents.
	 *
	 * @param ctx       the current connection context
	 * @param type      the connection type to use, or <tt>null</tt>
	 * @param request   the request header
	 *
	 * @return an asynchronous stream for reading the complete response
	 */
	public AbstractRequest fetchBodyWith(ConnectionContext ctx, ConnectionType type, HttpRequestHeader request) {

		logIfEmptyPost(request);
		
		/* Check if an intercepting handler should process this request. */
		AbstractRequest body;
		// Interception works as in connect: only a non-null type is offered to the hub. A null
		// result falls back to ConnectionSource.
		if(type != null) {
			body = ctx.owner.hub.interceptBody(ctx, this, type, request);
			if(body != null)
				return body;
		}
		
		body = ConnectionSource.create(ctx, this, type, request);
		return body;			
	}

}
