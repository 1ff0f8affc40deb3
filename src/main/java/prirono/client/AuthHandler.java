/*
 * Terminable base whose levelHigh and levelLow constants name the proxyAuthorization and
 * proxyAuthenticate headers; the final authenticate method returns null for every response.
 */
package prirono.client;

import prirono.AbstractTerminable;
import prirono.HttpHeaderName;
import prirono.HttpResponse;
import prirono.p.cjava.noobfs.AuthenticateException;

public abstract class AuthHandler extends AbstractTerminable {
    public static final HttpHeaderName levelHigh = HttpHeaderName.proxyAuthorization;
    public static final HttpHeaderName levelLow = HttpHeaderName.proxyAuthenticate;

    public final String authenticate(final HttpResponse response) throws AuthenticateException {
        return null;
    }
}
