/*
 * Session handler that holds and follows a ChannelHandler, and that turns a credential string into
 * request authorization. Strings with the "octodigest:" prefix are split on ':' and handed to
 * DigestAuth, which updates the header. Any other string is set verbatim as the Authorization
 * header.
 */
package prirono;

import prirono.util.StringFormat;

public final class DigestSessionHandler extends SocketResultBase {
    private ChannelHandler session;

    final void attachSession(final ChannelHandler session) {
        // The session is stored before it is attached, so getSession already returns it while
        // attach runs.
        this.session = session;
        this.attach((EventTarget)session);
    }

    static void handleDigestUri(final TimeSource2 timeSource, final HttpRequestHeader httpRequestHeader, final String s) {
        // A null string fails here with a NullPointerException.
        if (s.startsWith("octodigest:")) {
            final String[] split = StringFormat.split(s, ':', true);
            DigestAuth digestAuth;
            // "octodigest:a:b" gives three parts and uses DigestAuth(a, b). Four or more parts
            // pass the first three after the prefix, and fewer than three return without touching
            // the header.
            if (split.length == 3) {
                digestAuth = new DigestAuth(timeSource, split[1], split[2]);
            }
            else {
                if (split.length < 4) {
                    return;
                }
                digestAuth = new DigestAuth(timeSource, split[1], split[2], split[3]);
            }
            digestAuth.handle(httpRequestHeader);
        }
        else {
            httpRequestHeader.setHeader(HttpHeaderName.authorization, s);
        }
    }

    public final ChannelHandler getSession() {
        return this.session;
    }

    DigestSessionHandler(final ConnectionContext context, final HttpEndpoint httpEndpoint) {
        super(context, httpEndpoint);
    }
}
