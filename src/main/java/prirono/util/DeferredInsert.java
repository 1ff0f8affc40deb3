package prirono.util;

import prirono.collections.util.MapTable;

public class DeferredInsert implements Runnable {
  private final MapTable queue;
  private final Object obj;

  /**
   * Captures queue and obj at construction. run calls queue.remove(obj) and ignores the result.
   */
  DeferredInsert(MapTable queue, Object obj) {
    this.queue = queue;
    this.obj = obj;
  }

  @Override
  public String toString() {
    return "{%]cko" + queue + "{%]OvC" + obj;
  }

  @Override
  public void run() {
    queue.remove(obj);
  }
}
