package prirono;

import prirono.util.xml.XmlNode;

/**
 * A component that consumes XML settings.
 */
public interface XmlSource extends StartableTaskQueue, XmlConsumer, Marker {

  public void setHandler(XmlConsumer handler);

  /**
   * Handle message
   * 
   * @param config The config containing settings
   */
  @Override
  public void accept(XmlNode config);

}
