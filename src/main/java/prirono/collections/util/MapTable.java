/*
 * Extends MapCollection with key-based insertion and removal and with bidirectional views starting
 * at either end.
 */
package prirono.collections.util;

public interface MapTable extends MapCollection {
  public Object put(Object key, Object value);

  public void putAll(MapCollection collection);

  public Object remove(Object key);

  public BidirectionalView first();

  public BidirectionalView last();
}
