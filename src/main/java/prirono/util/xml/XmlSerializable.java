package prirono.util.xml;

/**
 * An object that can describe itself as an XML node.
 */
public interface XmlSerializable {
  XmlNode toXml();
}
