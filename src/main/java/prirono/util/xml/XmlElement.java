package prirono.util.xml;

/**
 * Read access to the named values of a node, as the XmlValues readers take it.
 */
public interface XmlElement {
  /** The value stored under name, or null when there is none. */
  Object get(String name);
}
