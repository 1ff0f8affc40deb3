/*
 * Opens a NodeConnection for a connection context toward either a UDP or an IP target.
 */
package prirono;

public interface HandlerFactory {

	NodeConnection open(ConnectionContext src, UdpAddress target);

	public NodeConnection open(ConnectionContext src, IpAddress target);
}
