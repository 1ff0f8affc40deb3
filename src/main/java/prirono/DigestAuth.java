package prirono;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import prirono.util.BaseEncoder;

/**
 * Authorization for an "octodigest:user:secret[:realm]" setting: the request carries the user,
 * the current time in seconds and a SHA-1 digest over user, realm, time, method, path and secret,
 * so the secret itself is never sent and an old header goes stale.
 */
public final class DigestAuth {
    private final TimeSource2 timeSource;
    private final String user;
    private final String secret;
    private final String realm;

    public DigestAuth(TimeSource2 timeSource, String user, String secret) {
        this(timeSource, user, secret, "");
    }

    public DigestAuth(TimeSource2 timeSource, String user, String secret, String realm) {
        this.timeSource = timeSource;
        this.user = user;
        this.secret = secret;
        this.realm = realm;
    }

    /**
     * Sets the Authorization header of the request.
     */
    public void handle(HttpRequestHeader request) {
        long seconds = timeSource.currentTime() / 1000L;
        String response = digest(user + ":" + realm + ":" + seconds + ":" + request.getMethod() + ":"
                + request.getPath() + ":" + secret);
        StringBuilder value = new StringBuilder("Digest username=\"").append(user).append('"');
        if (realm.length() > 0)
            value.append(", realm=\"").append(realm).append('"');
        value.append(", ts=\"").append(seconds).append("\", response=\"").append(response).append('"');
        request.setHeader(HttpHeaderName.authorization, value.toString());
    }

    private static String digest(String text) {
        try {
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            return BaseEncoder.encodeHex(sha1.digest(text.getBytes("UTF-8")));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
