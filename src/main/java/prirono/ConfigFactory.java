package prirono;

import prirono.collections.util.ObjectHashMap;
import prirono.collections.util.LinkedEntryList;
import prirono.util.xml.XmlNode;

/**
 * Makes the current {@link AddressProvider}.
 */
public final class ConfigFactory
{
  /**
   * Creates an {@link AddressProvider}, starts it and installs it to be returned by {@link #get()} thereafter.
   */
  public static AddressProvider create(
      XmlNode xml,
      String path,
      String iAgree,
      String errorPrefix
  ) {
    ListenerRegistry options = new ListenerRegistry();
    // Proxy settings are passed twice: the first only when UseProxy is true, the second always.
    ClientSession result = new ClientSession(
        null,
        path,
        errorPrefix,
        xml,
        iAgree,
        false,
        options,
        NullService.defaultFactory,
        SocketFactorySelector.createDefault(xml),
        SocketFactorySelector.createSocket(xml,0),
        prirono.util.XmlValues.getBooleanFrom(xml,"UseProxy",false) ? prirono.client.ClientLog.getSettings() : null,
        prirono.client.ClientLog.getSettings(),
        null,
        null
    );
    result.startBackground();
    // The provider is installed only after startBackground returns.
    current = result;
    return result;
  }
  
  private static AddressProvider current;

  /**
   * @return the installed {@link AddressProvider}, or one made from an empty configuration if none is installed yet
   */
  public static AddressProvider get()
  {
    AddressProvider result;
    if (current != null)
      result = current;
    else {
      ObjectHashMap attributes = new ObjectHashMap();
      attributes.put("srcaddr","255.255.255.255");
      XmlNode xml = new XmlNode(
          "e",
          attributes,new LinkedEntryList(),
          new prirono.util.TextPath("empty configuration")
      );
      result = create(xml,null,null,null);
    }
    return result;
  }
}
