package prirono;

import java.net.UnknownHostException;

/**
 * Resolves a host name to its addresses. Throws UnknownHostException when it cannot.
 */
public interface HostResolver {
    IpAddress[] resolve(String host) throws UnknownHostException;

    /**
     * Same as resolve.
     */
    default IpAddress[] lookupHost(String host) throws UnknownHostException {
        return resolve(host);
    }
}
