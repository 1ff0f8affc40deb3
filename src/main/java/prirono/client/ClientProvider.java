/*
 * Supplies the AuthHandler that a client session uses.
 */
package prirono.client;

public interface ClientProvider {
    AuthHandler getSession();
}
