/*
 * Ordered collection of ConfigNode addresses, with helpers that build, map, sort and render it.
 * Results are normalized by size: no elements give the shared EMPTY, one gives the ConfigNode
 * itself, and more give a ValueSet. groupByLabel and toXml turn the elements into XML. They group
 * consecutive elements with the same label under a serveraddrs node, and use matchesEndpoint to
 * merge neighbouring endpoint nodes that differ only in port.
 */
package prirono;

import prirono.collections.util.ObjectHashMap;
import prirono.collections.util.Comparison;
import prirono.collections.util.MapCollection;
import prirono.collections.util.MapTable;
import prirono.collections.util.ObjectDeque;
import prirono.collections.util.RingDeque;
import prirono.util.xml.XmlNode;

public abstract class AddressSet
  implements
    prirono.util.Transformer2
{
  public static final AddressSet EMPTY = new EmptyHostList();

  public abstract void copyElementsTo(ConfigNode[] elements);

  public abstract ConfigNode[] getElements();

  public abstract boolean equals(Object obj);

  public abstract int size();

  public final boolean isEmpty() { return size() == 0; }

  public abstract prirono.util.TextAppender transform(prirono.util.TextAppender appender);

  public abstract int hashCode();

  public abstract EntryListBase getRoutes();

  /**
   * Each element maps to zero or more addresses, and a null mapping drops the element. All mapped
   * addresses are gathered, then normalized by count as of() does.
   */
  public AddressSet expand(NodeMapper mapper)
  {
    ConfigNode[] elems = this.getElements();
    RingDeque set = new RingDeque(elems.length);
    for (int i = 0; i < elems.length; ++i) {
      AddressSet expansion = mapper.map(elems[i]);
      if (expansion != null) {
        ConfigNode[] expanded = expansion.getElements();
        for (int j = 0; j < expanded.length; ++j) {
          set.add(expanded[j]);
        }
      }
    }
    AddressSet result;
    if (set.isEmpty()) {
      result = EMPTY;
    } else if (set.size() == 1) {
      // A single ConfigNode is itself an AddressSet, so it is returned without a wrapper.
      result = (ConfigNode) set.firstKey();
    } else {
      ConfigNode[] merged = new ConfigNode[set.size()];
      set.copyKeys(merged);
      result = new ValueSet(merged, null);
    }
    return result;
  }

  /**
   * The set with every element passed through the mapper, as expand does; parsed address lists
   * are resolved this way.
   */
  public final AddressSet resolveWith(NodeMapper mapper)
  {
    return this.expand(mapper);
  }

  public static AddressSet of(ConfigNode[] elements) {
    // Example: an empty array gives EMPTY, [a] gives a itself, and [a, b] gives a ValueSet.
    return (elements.length <= 0) ? EMPTY : (elements.length == 1) ? elements[0] : new ValueSet(elements, null);
  }

  // Folds the "ipp" of n2 into the ip/port of n1 when both name the same ip and otherwise match
  private boolean matchesEndpoint(XmlNode n1, XmlNode n2)
  {
    // n1 is the last node already listed and n2 the new one. Both must have the same name and no
    // children, and n2 must carry an "ip:port" value in ipp.
    boolean retval = false;
    if ((n1.getName() == n2.getName()) &&
      n1.getChildList2().isEmpty() && n2.getChildList2().isEmpty())
    {
      String alt1 = n2.getAttribute("ipp", null);
      if( alt1 == null)
        return false;

      final MapCollection attrs2 = n2.getAttributes2();
      String ip1, port1, ip2;

      final MapTable attrs1 = n1.getAttributes2();
      // n1 still carries ipp if nothing has been merged into it yet. Its attribute count must then
      // equal n2's.
      if (n1.hasAttribute("ipp")) {
        if (attrs1.size() != attrs2.size())
          return false;
        final String alt1ip = n1.getAttribute("ipp", null);
        final int colon1 = alt1ip.indexOf(':');
        ip1 = alt1ip.substring(0, colon1);
        port1 = alt1ip.substring(colon1 + 1);
      } else {
        // Here n1 holds ip and port instead of ipp, so it must have exactly one attribute more
        // than n2.
        if (attrs1.size() != (1 + attrs2.size()))
          return false;
        ip1 = n1.getAttribute("ip", null);
        port1 = n1.getAttribute("port", null);
        if ((ip1 == null) || (port1 == null)) {
          return false;
        }

      }

      final int colon2 = alt1.indexOf(':');
      ip2 = alt1.substring(0, colon2);

      if (!ip1.equals(ip2))
        return false;
      // Every other attribute of n2 must have the same value on n1. ipp is skipped because its ip
      // was already compared.
      final prirono.collections.util.BidirectionalIterator it = attrs2.reverseIterator();
      while( it.hasNext()) {
        final String attr = (String) it.next();
        if( attr.equals("ipp") || it.currentValue().equals(attrs1.transform(attr))) {
          continue;
        }
        return false;
      }
      // n1 is rewritten in place and its port list grows by n2's port. Example: n1 ip=A port=80
      // with n2 ipp=A:81 leaves n1 with port=80,81.
      attrs1.remove("ipp");
      attrs1.put("ip", ip2);
      attrs1.put("port", port1 + "," + alt1.substring(colon2 + 1));

      retval = true;
    }
    else {
      return false;
    }
    return retval;
  }

  public XmlNode toXml()
  {
    // A lone group is returned as is. Zero or several groups become children of an alternatives
    // node.
    final ObjectDeque groups = this.groupByLabel();
    return
      (groups.size() == 1) ?
        (XmlNode) groups.firstKey() :
        new XmlNode("alternatives", new ObjectHashMap(), groups);
  }

  /**
   * ConfigNode items are added singly. Other non-null items are taken as AddressSets and their
   * elements are appended, while nulls are skipped. An iterator with nothing left gives EMPTY.
   */
  private static AddressSet fromIterator(prirono.collections.util.CollectionCursor it) {
    if (it.hasNext()) {
      final RingDeque result = new RingDeque(it.size());
      while (it.hasNext()) {
        Object item = it.next();
        if (item instanceof ConfigNode) {
          result.add(item);
        } else if( item != null) {
          result.appendArray(((AddressSet) item).getElements());
        }
      }
      ConfigNode[] elements = new ConfigNode[result.size()];
      result.copyKeys(elements);
      return of(elements);
    }
    return EMPTY;
  }

  public final AddressSet sortedBy(Comparison comparison)
  {
    AddressSet result = this;
    // Sorting is considered only when size() exceeds 1. An already ordered set is returned
    // unchanged, and sorting works on a clone.
    if( this.size() > 1) {
      final ConfigNode[] elements = this.getElements();
      boolean lt = false;
      // The scan stops at the first adjacent pair where compare returns more than 0, and equal
      // neighbours count as ordered. Example: [1, 3, 2] stops at (3, 2) and is sorted, while [1,
      // 1, 2] is returned as is.
      for(int i = 1; !lt && (i < elements.length); ++i) {
        lt = (comparison.compare(elements[i-1], elements[i]) > 0);
      }
      if( lt) {
        final ConfigNode[] sorted = elements.clone();
        prirono.util.ArrayUtils.sort(comparison, sorted);
        result = new ValueSet(sorted, null);
      }
    }
    return result;
  }







  public void requirePacketAddresses() throws prirono.util.LocatedException {
    final ConfigNode[] elements = this.getElements();
    // The first element that is not a StreamFactory2 raises the error, located at that element. An
    // empty set passes.
    for( int i = 0; i < elements.length; ++i) {
      if( !(elements[i] instanceof StreamFactory2)) {
        throw new prirono.util.LocatedException(elements[i], "Only packet addresses are allowed here");
      }
    }
  }





  public final prirono.collections.util.ObjectDeque groupByLabel() {
    final RingDeque groups = new RingDeque();
    final ConfigNode[] elements = this.getElements();
    String label = null;
    String oldLabel = null;
    XmlNode lastEntry = null;
    for (ConfigNode element : elements) {
      label = element.getLabel();
      XmlNode elementNode = element.attributesToXml();
      // An unlabeled element ends the current run, so a later element with the same label opens a
      // new serveraddrs group.
      if (label == null) {
        oldLabel = null;
        addTo(groups, elementNode);
      } else {
        // Only consecutive equal labels share a group: labels A, B, A give three groups.
        if (!label.equals(oldLabel)) {
          oldLabel = label;
          lastEntry = new XmlNode("serveraddrs");
          lastEntry.setAttribute("id", label);
          groups.add(lastEntry);
        }
        addTo(lastEntry.getChildList2(), elementNode);
      }
    }
    return groups;
  }





  private void addTo(prirono.collections.util.ObjectDeque dst, XmlNode val)
  {
    // The new node is merged into the last node when matchesEndpoint allows it, and appended
    // otherwise.
    if (dst.isEmpty()) {
      dst.addLast(val);
    }
    else {
      final XmlNode last = (XmlNode) dst.getLast();
      if (!this.matchesEndpoint(last, val))
        dst.addLast(val);
    }
  }

  @Override
  public String toString()
  {
    return this.transform(new prirono.util.TextBuffer()).toString();
  }

  public final boolean getScheduler() {
    // Identity test against the EMPTY singleton, so another set of size 0 yields false.
    return this == EMPTY;
  }

  public static AddressSet fromGroup(prirono.collections.util.BaseCollection g)
  {
    return AddressSet.fromIterator(g.iterator());
  }

}
