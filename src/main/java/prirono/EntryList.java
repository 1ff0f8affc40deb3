/*
 * Presents a fixed array of names as an indexed list. size and describeAt read the array directly.
 * elementAt looks up the name at that index in the map, casts the result to a deque and wraps it
 * as an address set.
 */
package prirono;

import prirono.collections.util.ObjectHashMap;
import prirono.collections.util.RingDeque;

public class EntryList extends EntryListBase {
  final ValueSet        registry;
  private final String[]          names;
  private final ObjectHashMap resolver;
  
  EntryList(final ValueSet foodstore, final String[] values, final ObjectHashMap groceries) {
    registry = foodstore;
    names    = values;
    resolver = groceries;
  }
  
  @Override
  public int size() {
    return names.length;
  }
  @Override
  public String describeAt(int i) {
    return names[i];
  }
  @Override
  public AddressSet elementAt(int i) {
    return AddressSet.fromGroup((RingDeque)resolver.transform(names[i]));
  }
}
