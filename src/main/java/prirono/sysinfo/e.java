/*
 * Provider variant chosen for android vendors. It keeps the default sink and sender and measures
 * time from System.nanoTime. It returns null for system info and JVM arguments, and describes a
 * thread by its name, id, state and priority followed by its stack frames.
 */
package prirono.sysinfo;

public final class e extends DefaultSystemInfo {
  public e() {
    // With a reading such as 5,000,000,000 ns, below 2^60, startNanos stays 0 and the first
    // currentTime returns about 5000.
    final long tmp = java.lang.System.nanoTime();
    // very large nanoTime origins are rebased to zero
    startNanos=tmp<(1l<<60)?0:tmp;
  }

  @Override
  public long currentTime() {
    // Stored so that timeSource can show the last call's elapsed value next to a fresh reading.
    elapsed=java.lang.System.nanoTime()-startNanos;
    return elapsed/1000000;
  }
  @Override
  public String getSystemInfo() {
    return null;
  }
  @Override
  public String timeSource() {
    return "System.nanoTime(last="+
           elapsed+
           ",now="+(java.lang.System.nanoTime()-
                    startNanos)+")";
  }
  @Override
  public String getJvmArgs() {
    return null;
  }
  private long elapsed;
  private long startNanos;
  @Override
  public String describeThread(final Thread thread) {
    final StackTraceElement[] stack=thread.getStackTrace();
    final StringBuffer buffy=new java.lang.StringBuffer();
    buffy.append("Stacktrace for thread: "+thread.getName()+'('+thread.getId     ()+')'+
                 " in state "             +thread.getState()+
	             " with (Java) priority "+thread.getPriority()+'\n');
    buffy.append(formatStack(stack));
    return buffy.toString();
  }
  public static String formatStack(final StackTraceElement[] stack) {
    // The capacity guesses 64 characters per frame; each frame becomes one " at " line.
    final StringBuffer buffy=new java.lang.StringBuffer(stack.length*64);
    for (int i=0;i<stack.length;i++) {
      buffy.append(" at ").append(stack[i]).append('\n');
    }
    return buffy.toString();
  }
}
