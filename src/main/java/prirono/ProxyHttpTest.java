package prirono;

import prirono.client.AuthHandler;
import prirono.client.ClientLog;
import prirono.util.LocatedException;
import prirono.util.MathUtil;
import prirono.util.xml.XmlNode;
import prirono.util.xml.XmlParser;

/**
 * Test rigs for figuring out how various proxy behavours looks like.
 */
public final class ProxyHttpTest extends SequentialTaskRunner implements XmlConvertible {

    private ChannelHandler owner;
    private AuthHandler proxyInfo;
    private ConfigRequest subTest;
    private XmlNode xmlResult;
    /**
     * Cleared only when a reply carries X-BlueCoat-Via; read through isReady3 once the test is
     * done.
     */
    private boolean transparent = true;
    private boolean authRequired = false;

    /**
     * Each step callback is one fixed instance bound to this rig, and the static accessors below
     * return these same instances.
     */
    private final Runnable startTask = new HeaderSender(this);
    private final Runnable examineTask = new HeaderWaitTask(this);
    private final Runnable failTask = new AuthHeaderSender(this);
    private final Runnable finishTask = new SessionStarter(this);
    private final Runnable nextTask = new AuthHeaderReceiver(this);

    /**
     * The proxy we are testing through.
     */
    private final HostPort2 proxyAddress;

    /**
     * Are we sending with an absolute URI (or just the relative sub path)?
     */
    private final boolean absoluteUri;

    /**
     * The host we ask the proxy to get for us.
     */
    private final HostPort2 host;

    /**
     * Are we doing the <code>CONNECT</code> method here?
     */
    private final boolean connectMethod;

    /**
     * Are we doing direct here or through some proxy/ies on the way?
     */
    private final boolean direct;
    private boolean debug;

    /**
     * Returns <code>false</code> if the proxy sent a header option
     * <code>X-BlueCoat-Via</code>.
     * @return <code>false</code> if the proxy sent the above header.
     */
    @Override
    public boolean isReady3() {
        // The result is only defined after completion; an earlier call fails the check.
        Preconditions.checkArgument(hasEnded());
        return transparent;
    }

    /**
     * Returns <code>true</code> if the proxy asked for authentication.
     * @return <code>true</code> if the proxy asked for authentication.
     */
    @Override
    public boolean isClosed2() {
        Preconditions.checkArgument(hasEnded());
        return authRequired;
    }

    /**
     * Creates a rig to test if the request was accepted by the proxy.
     * @param r The connector that knows how to connect to the proxy we are testing.
     * @param absoluteUri <code>true</code> if we should make an absolute HTTP
     *        request.
     * @param host The host to ask the proxy to contact for us.
     * @param connectMethod <code>true</code> if we should use the
     *        <code>CONNECT</code> HTTP method for this probe.
     */
    ProxyHttpTest(final MultiPortConnector r,
                 final boolean absoluteUri,
                 final HostPort2 host,
                 final boolean connectMethod) {
        super(r.getOwner());
        // Debug follows HttpConnector.isWarned(); when not yet warned, the rig logs once and drops
        // debug unless nextInt(4) returns 0.
        debug = HttpConnector.isWarned();
        if (debug && !HttpConnector.warned
                && (MathUtil.randomBelow(4) != 0)) {
            Log2.log((Object) ("{%]KIk"
                + host
                + "{%]h85"
                + absoluteUri), 15,
                "{%]h34");
            debug = false;
        }
        this.proxyAddress = r.getRequest();
        this.absoluteUri = absoluteUri;
        this.host = host;
        this.connectMethod = connectMethod;
        // The other constructor sets direct to true and connectMethod to false.
        this.direct = false;
    }

    /**
     * Creates a rig to test if the request was properly directly by the ISP and
     * not any proxy we did not expeced (<code>transparent</code> is
     * <code>true</code> after the test).
     * @param startupProgram The system to work within.
     * @param proxyAddress The proxy to ase.
     * @param absoluteUri <code>true</code> if we should make an absolute HTTP
     *        request.
     */
    ProxyHttpTest(final Program startupProgram,
            final HostPort2 proxyAddress,
            final boolean absoluteUri,
            final HostPort2 host) {
        super(startupProgram);
        this.proxyAddress = proxyAddress;
        this.absoluteUri = absoluteUri;
        this.host = host;
        this.connectMethod = false;
        this.direct = true;
    }

    static ChannelHandler getOwner(final ProxyHttpTest t) {
        return t.owner;
    }

    @Override
    protected void begin() {
        // Host is always required; an absolute URI also needs a proxy address because the
        // connection then goes to the proxy.
        Preconditions.checkArgument(host != null
            && (!absoluteUri || proxyAddress != null));
        // Absolute requests connect to the proxy, relative ones straight to the host.
        this.openVia(absoluteUri ? proxyAddress : host,
            startTask);
        if (debug) {
            // Debug rigs also run a FinishReportTask when the test finishes.
            submit(new FinishReportTask(this));
        }
    }

    /**
     * Builds the probe request; without <code>relative</code> the host and
     * version headers are added too.
     */
    private HttpRequestHeader buildRequest(final boolean relative) {
        final HttpRequestHeader request = new HttpRequestHeader();
        if (!connectMethod) {
            if (absoluteUri && !relative) {
                request.setPath("http://" + host + "/proxytest/protocol3/"
                    + timer.getNode().getId());
            } else {
                request.setPath("/proxytest/protocol3/"
                    + timer.getNode().getId());
            }
        } else if (connectMethod) {
            request.setMethod("CONNECT");
            request.setPath(host.toString());
        }
        // Relative requests omit Host, version and the standard headers.
        if (!relative) {
            request.setHostHeader(host.toString());
            request.setVersion("HTTP/1.1");
            request.addUserAgent();
        }
        return request;
    }

    private void examineReply3(final HttpResponse reply) {
        if (debug) {
            log("examineReply(connect=" + connectMethod + "): [" + host
                + "] responded\n" + reply);
        }
        // This header marks the path as not transparent whatever the status.
        if (reply.getHeader("X-BlueCoat-Via") != null) {
            if (debug) {
                log("Received the header option X-BlueCoat-Via [" + host + "]");
            }
            transparent = false;
        }
        // 407 is the HTTP status for proxy authentication required; the probe ends with 40023
        // without looking at the body.
        if (reply.getStatusCode() == 407) {
            authRequired = true;
            proxyInfo = ClientLog.getSettings().getSession();
            Log2.log((Object) ("{%]tLG"
                + host
                + "{%]ZBl"), 10,
                "{%]h34");
            applyState(40023);
        } else {
            finishExamination(reply);
        }
    }

    private void openVia(final HostPort2 address, final Runnable next) {
        final ResultFuture future = new TcpEndpoint(address)
            .resolve(timer.getConnectionContext(), ConnectionType.DIRECT);
        connect(future, new ProxyTestConnectedTask(this, future, address, next));
    }

    /**
     * Same header check as examineReply3, but with no 407 handling.
     */
    private void finishProbe(final HttpResponse reply) {
        if (reply.getHeader("X-BlueCoat-Via") != null) {
            transparent = false;
        }
        finishExamination(reply);
    }

    private void finishExamination(final HttpResponse reply) {
        if (debug) {
            log("finishExamination: [" + host + "] response\n" + reply);
        }
        // Any status but 200 ends with 40013. A successful CONNECT runs a ConfigRequest over owner
        // and ends with 40001 when it finishes; other requests parse the reply as XML.
        if (reply.getStatusCode() != 200) {
            applyState(40013);
        } else if (connectMethod) {
            subTest = new ConfigRequest(owner, false);
            subTest.prefix = "TestHttp(" + host + "): ";
            connect(subTest, createTaskFor(40001));
        } else {
            try {
                xmlResult = XmlParser.parseMessage(reply);
                applyState(40001);
            } catch (LocatedException e) {
                Log2.log(e, "{%]rey" + this, 12,
                    "{%]h34");
                applyState(40013);
            }
        }
    }

    private void handleNtlmChallenge(final HttpResponse reply) {
        if (debug) {
            log("replyNTMLChallengeHeader [" + host + "]");
        }
        if (reply.getHeader("X-BlueCoat-Via") != null) {
            transparent = false;
        }
        buildRequest(false);
        Log2.log((Object) ("{%]OqO"
            + host
            + "{%]1gh"), 10,
            "{%]h34");
        // An NTLM challenge ends the probe with 40108.
        applyState(40108);
    }

    /**
     * This owner is the channel handed to the ConfigRequest after a successful CONNECT.
     */
    static void setOwner(final ProxyHttpTest t, final ChannelHandler c) {
        t.owner = c;
    }

    /**
     * Returns the absoluteUri flag.
     */
    static boolean usesAbsoluteUri(final ProxyHttpTest t) {
        return t.absoluteUri;
    }

    static boolean isDebug(final ProxyHttpTest t) {
        return t.debug;
    }

    static boolean acceptSession(final ProxyHttpTest t,
            final StatusListener2 c) {
        return t.attach(c);
    }

    static void connectVia(final ProxyHttpTest t,
            final StatusListener2 c,
            final Runnable callback) {
        t.connect(c, callback);
    }

    static void examineReply2(final ProxyHttpTest t, final HttpResponse reply) {
        t.examineReply3(reply);
    }

    static HttpRequestHeader buildRequest(final ProxyHttpTest t,
            final boolean relative) {
        return t.buildRequest(relative);
    }

    static void handleNtlmChallenge(final ProxyHttpTest t,
            final HttpResponse reply) {
        t.handleNtlmChallenge(reply);
    }

    static void finishProbe(final ProxyHttpTest t, final HttpResponse reply) {
        t.finishProbe(reply);
    }

    static Runnable getFinishTask(final ProxyHttpTest t) {
        return t.finishTask;
    }

    static boolean isConnect(final ProxyHttpTest t) {
        return t.connectMethod;
    }

    static boolean isDirect(final ProxyHttpTest t) {
        return t.direct;
    }

    static HostPort2 getHost(final ProxyHttpTest t) {
        return t.host;
    }

    static void log(final ProxyHttpTest t, final String message) {
        t.log(message);
    }

    static Runnable getExamineTask(final ProxyHttpTest t) {
        return t.examineTask;
    }

    /**
     * Runs next once the given step has finished; the step is kept as a child of this rig.
     */
    private void connect(final StatusListener2 step, final Runnable next) {
        attach(step);
        step.submit(next);
    }

    static void acceptSession(final ProxyHttpTest t,
            final StatusListener2 c, final Runnable next) {
        t.connect(c, next);
    }

    @Override
    public XmlNode toXml() {
        // The CONNECT sub test's XML takes precedence; otherwise the parsed reply, or null when
        // neither exists.
        return (subTest != null) ? subTest.toXml() : xmlResult;
    }

    @Override
    public String toString() {
        return "TestHttp(" + proxyAddress + "," + host + "," + connectMethod
            + "," + direct + "," + absoluteUri + "," + owner + ",true,"
            + transparent + "," + proxyInfo + ")";
    }

    /**
     * Messages are dropped unless debug is on.
     */
    private void log(final String msg) {
        if (debug) {
            Log2.log((Object) ("" + msg), 15, "{%]h34");
        }
    }
}
