/*
 * Runnable that removes one key and value pair, captured at construction, from a MultiValueMap
 * when run; toString lists the map, the key and the value.
 */
package prirono.util;

import prirono.collections.util.MultiValueMap;

public class DeferredPut implements Runnable {
  private final MultiValueMap queue;
  private final Object obj;
  private final Object key;

  DeferredPut(MultiValueMap queue, Object keyx, Object objx) {
    this.queue = queue;
    key = keyx;
    obj = objx;
  }

  @Override
  public String toString() {
    return "{%]cko" + queue + "{%]OvC" + key + "{%]SFx" + obj;
  }

  @Override
  public void run() {
    queue.removeEntry(key, obj);
  }
}
