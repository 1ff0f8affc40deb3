package prirono.client.android.dalvik;

/**
 * One reading of the network connection, sent to the client as an nwstatus element.
 */
public final class NetworkStatus {
  public NetworkStatus(final String state, final String detailedstate, final String type, final String subtype) {
    this.state = state;
    this.detailedstate = detailedstate;
    this.type = type;
    this.subtype = subtype;
  }

  final String state;
  final String detailedstate;
  final String type;
  final String subtype;
}
