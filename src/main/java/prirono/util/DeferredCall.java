package prirono.util;

import prirono.collections.util.ObjectCollection;

public class DeferredCall implements Runnable {
  private final ObjectCollection list;
  private final Object obj;

  /**
   * Package-private, so only prirono.util creates these. run removes obj via removeKey.
   */
  DeferredCall(ObjectCollection list, Object obj) {
    this.list = list;
    this.obj = obj;
  }

  @Override
  public String toString() {
    return "{%]cko" + list + "{%]OvC" + obj;
  }

  @Override
  public void run() {
    list.removeKey(obj);
  }
}
