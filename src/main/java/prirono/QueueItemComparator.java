package prirono;

import prirono.collections.util.Comparison;

/**
 * Orders items by ascending priority, so lower values come first.
 */
public class QueueItemComparator implements Comparison {
  QueueItemComparator() {}

  @Override
  public int compare(Object o1,Object o2) {
     QueueItem a = (QueueItem) o1;
     QueueItem b = (QueueItem) o2;
     return a.priority - b.priority;
  }
}
