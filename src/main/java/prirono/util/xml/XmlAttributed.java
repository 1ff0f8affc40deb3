package prirono.util.xml;

import prirono.util.Labeled;
import prirono.util.LocatedException;

/** Access to the named attributes of an XML node.
 */
public interface XmlAttributed {
  String requireAttribute(String name) throws LocatedException;
  String getAttribute    (String name,String defaultValue);
  boolean  hasAttribute  (String name);
  Labeled  getNode       (String name);
}
