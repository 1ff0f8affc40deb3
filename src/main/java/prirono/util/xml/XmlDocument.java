package prirono.util.xml;

import prirono.collections.util.ChainedHashMap2;
import prirono.collections.util.LinkedEntryList;

public final class XmlDocument {
  public final ChainedHashMap2  attributes = new ChainedHashMap2();
  public LinkedEntryList children = new LinkedEntryList();
  public String           rootName = null;
  public DocType          doctype  = null;
}
