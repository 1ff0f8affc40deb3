/*
 * Result of parsing a whole document: XML declaration attributes, top-level nodes, the DOCTYPE
 * root name and its external id.
 */
package prirono.util.xml;

import prirono.collections.util.ObjectHashMap;
import prirono.collections.util.LinkedEntryList;

public final class XmlDocument {
  public final ObjectHashMap  attributes = new ObjectHashMap();
  public LinkedEntryList children = new LinkedEntryList();
  public String           rootName = null;
  public DocType          doctype  = null;
}
