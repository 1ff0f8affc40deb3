/*
 * Exposes JVM memory and garbage-collector figures as an indexed statistic source backed by the
 * management beans held statically in f. Indices 0-2 are heap used, max and committed, and 3-5 are
 * the same for non-heap memory. From 6 on, each collector takes a count/time pair, followed by one
 * pair of totals when there are two or more collectors. The name, value and flag methods decode an
 * index the same way, and size bounds it.
 */
package prirono.sysinfo;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.MemoryUsage;

import prirono.StatisticsSource;

public final class JvmMetrics implements StatisticsSource {

  @Override
  public long getStatValue(int i) {
    long retval=java.lang.Long.MIN_VALUE;
    MemoryUsage usage = null;
    switch (i) {
      case 0 : case 1 : case 2 : usage = f.memoryBean.getHeapMemoryUsage();    break;
      case 3 : case 4 : case 5 : usage = f.memoryBean.getNonHeapMemoryUsage(); break;
      default                  : {
        // For i = 9 with two collectors, gc = 1 and command = 1, giving the second collector's
        // time; gc equal to the collector count selects the totals.
        final int gc      = (i-6)/2,
                  command = (i-6)%2;
        switch (command) {
            case 0 : return gc<f.gcBeans.length?
                f.gcBeans[gc].getCollectionCount():
                totalGcCount();
            case 1 : return gc<f.gcBeans.length?
                f.gcBeans[gc].getCollectionTime():
                totalGcTime ();
        }
      }
    }
    // Collector indices return from the switch above, so only memory indices 0-5 reach this step.
    if (usage!=null) {
      switch (i) {
          case 0 : case 3 : retval=usage.getUsed();      break;
          case 1 : case 4 : retval=usage.getMax();       break;
          case 2 : case 5 : retval=usage.getCommitted(); break;
          default : throw new RuntimeException(""+i);
      }
    }
    return retval;
  }

  @Override
  public String getNameAt(int i) {
    String retval;
    switch (i) {
      case 0 : retval="heap.used";      break;
      case 1 : retval="heap.max";       break;
      case 2 : retval="heap.committed"; break;
      case 3 : retval="perm.used";      break;
      case 4 : retval="perm.max";       break;
      case 5 : retval="perm.committed"; break;
      default : {
        String command;
        switch ((i-6)%2) {
            case 0 : command="count"; break;
            case 1 : command="time";  break;
            default: command=""+i;
        }

        final int gc = (i-6)/2;
        retval= gc<f.gcBeans.length?
                "gc."+f.gcBeans[gc].getName()+"."+command:
                "gc-total."+command;
      }        
    }
    return retval;
  }
  
  private static long totalGcCount() {
    long retval=0;
    for (GarbageCollectorMXBean b : f.gcBeans) {
      final long value = b.getCollectionCount();
      // Collectors report -1 when a figure is unavailable, so negative values are kept out of the
      // total.
      if (value>=0) retval+=value;
    }
    return retval;
  }
  /** Format flags of the statistic at the given index. */
  @Override
  public long getFormatFlags(int i) {
    // Base flags are 96; indices 0 and 3 add bit 32, giving 4294967392, while 3<<5 is also 96, so
    // the max and committed entries stay at 96.
    long retval=64+32;
    switch (i) {
        case 0 : case 3 : retval|=1l<<32; break;
        case 1 : case 2 : case 4 : case 5 : retval|=3<<5;  break;
        default : 
          switch ((i-6)%2) {
              // Collector entries ignore the base value: counts return 16 and times return 48.
              case 0 : return 16;
              case 1 : return 16+32;
              default: return 0;
                 
          }
    }
    return retval;
  }
  private static long totalGcTime() {
    long retval=0;
    for (GarbageCollectorMXBean b : f.gcBeans) {
      final long value = b.getCollectionTime();
      if (value>=0) retval+=value;
    }
    return retval;
  }

  @Override
  public int size() {
    // One collector gives 8 entries and no totals pair; three give 6 + 4*2 = 14, the last two
    // being totals.
    switch (f.gcBeans.length) {
        case 0     : return 6; 
        case 1     : return 6+2;
        default      : return 6+(f.gcBeans.length+1)*2;
    }
  }
  @Override
  public String getName2() {
    return "jdk";
  }
}
