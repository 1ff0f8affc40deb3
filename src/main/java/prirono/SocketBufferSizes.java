/*
 * Chooses UDP send and receive buffer sizes from config, with defaults that depend on mode.
 */
package prirono;

import prirono.util.XmlValues;
import prirono.util.xml.AbstractXmlNode;

public final class SocketBufferSizes {
  public static int[] computeBufferSizes(int mode, AbstractXmlNode config) {
    int[] sizes = new int[]{XmlValues.getInt(config, "UdpSendBuffer", -1), XmlValues.getInt(config, "UdpRecvBuffer", -1)};
    // Mode 1 defaults to 65536 send and 131072 receive; any other mode defaults to 5242880 each. A
    // configured -1 counts as missing.
    if (mode == 1) {
      if (sizes[0] == -1) {
        sizes[0] = 65536;
      }
      if (sizes[1] == -1) {
        sizes[1] = 131072;
      }
    } else {
      if (sizes[0] == -1) {
        sizes[0] = 5242880;
      }
      if (sizes[1] == -1) {
        sizes[1] = 5242880;
      }
    }
    return sizes;
  }
}
