/*
 * Provider built on java.lang.management. A static initialiser captures the memory bean and the
 * collector beans once, and JvmMetrics reads them through getStats. Instance methods dump each
 * live thread's lock and stack details and report the JVM's input arguments. They also measure
 * time in milliseconds from System.nanoTime.
 */
package prirono.sysinfo;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.List;

import prirono.StatisticsSource;
import prirono.Log2;

public class f extends DefaultSystemInfo {
  /**
   * Null when the platform has no memory bean or the bean cannot report non-heap usage; getStats
   * then returns null.
   */
  static final MemoryMXBean memoryBean;
  /**
   * Empty rather than null when the memory bean is unusable or no list is returned, so loops and
   * length checks over it still work.
   */
  static GarbageCollectorMXBean[] gcBeans;
  
  static {
    MemoryMXBean tempMem=ManagementFactory.getMemoryMXBean();
    List<GarbageCollectorMXBean> gcBeanList=null;
    if (tempMem==null)
      Log2.log("{%]sLy",            5, "{%]0QN");
    else
      try {
        // A probe call: a platform that throws UnsupportedOperationException here is treated as
        // having no memory bean, so JvmMetrics never hits the exception later.
        tempMem.getNonHeapMemoryUsage();
      } catch (UnsupportedOperationException e) {
        Log2.log("{%]VBO", 5, "{%]0QN");
        tempMem=null;
      }
    memoryBean=tempMem;
    // Collector beans are only fetched when memory figures are available.
    if (memoryBean!=null) gcBeanList=ManagementFactory.getGarbageCollectorMXBeans();
    if (gcBeanList==null) gcBeans=new GarbageCollectorMXBean[0];
    else {
      gcBeans=new GarbageCollectorMXBean[gcBeanList.size()];
      gcBeanList.toArray(gcBeans);
    }
  }

  public static String formatThread(final ThreadInfo thread) {
    final StringBuffer buffy=new StringBuffer();
    
    buffy.append("Thread: ")    .append(thread.getThreadName())
         .append('(')           .append( thread.getThreadId())
         .append(")\n");
    // For a thread not blocked on a lock, these fields print as null with an owner id of -1.
    buffy.append(" Waiting for: ").append( thread.getLockName     ()).
          append(" owned by "   ) .append( thread.getLockOwnerName ())
          .append('(')            .append( thread.getLockOwnerId   ())
          .append(")\n");
    buffy.append(" State: ")    .append( thread.getThreadState  ()).append('\n');
    buffy.append(" Stacktrace:\n") .append( formatStack(thread.getStackTrace())).append('\n');
    return buffy.toString();
  }
  @Override
  public final String describeThread(final Thread thread) {
    final StackTraceElement[] stack=thread.getStackTrace();
    final StringBuffer buffy=new java.lang.StringBuffer();
    buffy.append("Stacktrace for thread: "+thread.getName()+'('+thread.getId     ()+')'+
                 " in state "             +thread.getState()+
	             " with (Java) priority "+thread.getPriority()+'\n');
    buffy.append(formatStack(stack));
    return buffy.toString();
  }

  
  @Override
  public final String getSystemInfo() {
    final ThreadMXBean threadBean = ManagementFactory.getThreadMXBean();
    final long[]       threadIds  = threadBean.getAllThreadIds();
    // Integer.MAX_VALUE asks for each thread's full stack; threads that ended after the id list
    // was taken come back as null entries, which formatThreads skips.
    final ThreadInfo[] threadInfos= threadBean.getThreadInfo(threadIds, Integer.MAX_VALUE);
    
    return formatThreads(threadInfos);
  }

  public static String formatStack(final StackTraceElement[] stack) {
    final StringBuffer buffy=new java.lang.StringBuffer(stack.length*64);
    for (int i=0;i<stack.length;i++) {
      buffy.append(" at ").append(stack[i]).append('\n');
    }
    return buffy.toString();
  }

  @Override
  public final StatisticsSource getStats() {
    return memoryBean==null?
           null:
           new JvmMetrics();
  }
  
  private static String formatThreads(final ThreadInfo[] threads) {
    final StringBuffer buffy=new StringBuffer();
    for (int i=0;i<threads.length;i++) {
      if (threads[i]!=null) buffy.append(formatThread(threads[i]));
    }
    return buffy.toString();
  }

  @Override
  public final long currentTime() {
    // elapsed is kept for timeSource, which prints it beside a fresh reading.
    elapsed=java.lang.System.nanoTime()-startNanos;
    return elapsed/1000000;
  }
  public f() {
    // As in e, a start reading below 2^60 leaves startNanos at 0, so currentTime is nanoTime
    // itself divided by 1,000,000.
    final long tmp = java.lang.System.nanoTime();
    // very large nanoTime origins are rebased to zero
    startNanos=tmp<(1l<<60)?0:tmp;
  }
  @Override
  public final String getJvmArgs() {
    return java.lang.String.valueOf(ManagementFactory.getRuntimeMXBean().getInputArguments());
  }
  @Override
  public final String timeSource() {
    return "System.nanoTime(last="+
           elapsed+
           ",now="+(java.lang.System.nanoTime()-
                    startNanos)+")";
  }
  private long elapsed;
  private long startNanos;
}
