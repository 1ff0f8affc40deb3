package prirono;

/**
 * Holds a host, its address and a port in final fields.
 */
public final class ServerEntry {
  public final String host;
  public final SizeLimits address;
  public final int port;

  public ServerEntry(String host, SizeLimits address, int port) {
    this.host = host;
    this.address = address;
    this.port=port;
  }
}
