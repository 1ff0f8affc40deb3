package prirono;

/**
 * A base class for framework threads.
 * <p>
 * The class supports waiting for suspension and runs on a system thread taken from a pool per thread
 * priority.
 */
public class ManagedThread {

  /**
   * Slot 0 is unused; slots 1 to 10 hold one pool per priority.
   */
  private static final ThreadRegistry threadPool[] = new ThreadRegistry[11];
  static {
    for (int i = 1; i <= 10; i++) {
      threadPool[i] = new ThreadRegistry(i);
    }
  }
  private final String      suffix;
  /**
   * Source of the numeric name suffixes
   */
  final static prirono.util.Counter idGenerator      = new prirono.util.Counter();
  /**
   * Threads associated with plain Java threads
   */
  private final static prirono.collections.util.ObjectHashMap   threadMap        = new prirono.collections.util.ObjectHashMap();
  /**
   * Guards the thread map
   */
  private final static Monitor lock              = Monitor.monitorOf("{%]bJu");
  /**
   * The thread described by the status when no pooled thread is assigned
   */
  private Thread                    thread = null;
  /**
   * A monitor watching this and the runner thread
   */
  private final Monitor             monitor       = Monitor.monitorOf(this);
  /**
   * The pooled thread running this thread
   */
  private WorkerThread              underlying;
  /**
   * The handler to execute
   */
  private ThrowingTask              handler;
  /**
   * The run state: 0 new, 1 started, 2 sleeping
   */
  private int                       state         = 0;
  /**
   * The exception handler of all threads
   */
  private static ErrorReporter      exceptionHandler = new ErrorReporter();
  /**
   * The context of this thread
   */
  private Label                     context;
  /**
   * The pool number
   */
  private final int                 poolIndex;
  /**
   * The thread name including its suffix
   */
  private String                    name;

  /**
   * Create a new thread. The thread stays unstarted until {@link #start()} is called.
   * 
   * @param baseName The name of the thread
   * @param index The priority, from 1 to 10
   */
  public ManagedThread(String baseName, int index) {
    if (index < 1 || index > 10) {
      Preconditions.checkArgumentMessage(false, "{%]y3K" + index);
    }
    // Each thread gets a distinct numeric suffix from the shared generator.
    this.suffix = "-" + idGenerator.add(1);
    this.name = new StringBuilder(String.valueOf(baseName)).append(suffix).toString();
    this.poolIndex = index;
    // Set context
    {
      // The context is inherited from a creating ManagedThread. Otherwise it is labelled with the
      // creating Java thread's name.
      Thread creator = Thread.currentThread();
      ManagedThread thread2 = fromThread(creator);
      if (thread2 != null) {
        this.context = thread2.getContext();
      } else {
        // Use the creating thread's name
        String parentCxt = creator.getName();
        context = new Label(parentCxt);
      }
    }
  }

  /**
   * Create a new thread. The thread stays unstarted until {@link #start()} is called. Normal priority is used
   * 
   * @param name The name of the thread
   * @param k The task to execute
   */
  public ManagedThread(String name, ThrowingTask k) {
    this(name);
    this.handler = k;
  }

  /**
   * Create a new thread. The thread will stay in suspended mode until it is explicitly started by calling
   * {@link #start()}. Normal priority is used
   */
  public ManagedThread(String name) {
    this(name, 5);
  }

  /**
   * Create a new thread. The thread will stay in suspended mode until it is explicitly started by calling
   * {@link #start()}.
   */
  public ManagedThread(String name, int priority, ThrowingTask k) {
    this(name, priority);
    this.handler = k;
  }

  @Override
  public final String toString() {
    return "{%]mTf" + name;
  }

  /**
   * Waits until the thread has gone to sleep.
   */
  public final void awaitSleeping() {
    synchronized (monitor) {
      while (state != 2) {
        // Released by markSleeping, which sets state 2 and wakes all waiters.
        monitor.await();
      }
    }
  }

  /**
   * Gets the full name: the context name, if any, followed by a slash and the thread name.
   * 
   * @return The full name
   */
  private String buildName() {
    // A null context or label yields the plain name.
    return context == null || context.label == null ? name : new StringBuilder(String.valueOf(context.label)).append("/").append(name).toString();
  }

  /**
   * Gets the context name.
   * 
   * @return The context name
   */
  public final String getContextName() {
    synchronized (monitor) {
      // context is never null after construction, since both constructor branches and
      // setContextName assign it.
      return context.label;
    }
  }

  /**
   * Gets the thread name.
   * 
   * @return The name
   */
  public final String getName() {
    synchronized (monitor) {
      return name;
    }
  }

  /**
   * Gets the thread object associated with a Java thread.
   * 
   * @return The thread, or null
   */
  private static ManagedThread fromThread(Thread thread) {
    // Pooled workers know their owner directly. Other threads are looked up in the map under the
    // shared lock.
    if (thread instanceof WorkerThread) {
      return ((WorkerThread) thread).getOwner();
    }
    synchronized (lock) {
      ManagedThread t = (ManagedThread) threadMap.remove(thread);
      return t == null ? null : t;
    }
  }

  /**
   * Gets the context of this thread.
   * 
   * @return The context
   */
  public final Label getContext() {
    synchronized (monitor) {
      return context;
    }
  }

  /**
   * Marks the thread as sleeping and wakes all waiters.
   */
  final void markSleeping() {
    synchronized (monitor) {
      // The pooled thread is renamed, since its name shows this owner only while running.
      this.underlying.setName("Sleeping OctoThread");
      state = 2;
      monitor.wakeAll();
    }
  }

  /**
   * Waits until the thread sleeps or the time has passed; 0 waits without limit.
   */
  final public void sleepFor(long milliseconds) {
    // 0 waits without limit. Otherwise there is a single timed wait, and the state is not checked
    // again afterwards.
    if (milliseconds == 0) {
      awaitSleeping();
    } else {
      synchronized (monitor) {
        if (state != 2) {
          monitor.timedWait(milliseconds);
        }
      }
    }
  }

  /**
   * This method allows context names to be built with slashes to facilitate hierarchy
   * 
   * @param string The new context
   */
  public final void setContextName(String string) {
    synchronized (monitor) {
      context = new Label(string);
      if (underlying != null) {
        underlying.setName(buildName());
      }
    }
  }

  /**
   * Report an exception.
   * 
   * @param e The unexpected exception
   */
  public void reportError(Throwable e) {
    exceptionHandler.report(this, e);
  }

  /**
   * Sets the check that start() runs on the starting thread.
   */
  public final void setHandler(Runnable check) {
    this.startCheck = check;
  }

  /**
   * Run by start() on the starting thread; null for none
   */
  private Runnable startCheck;

  /**
   * Start the thread on a pooled system thread
   */
  public final void start() {
    // The start check runs on the calling thread, before a pooled thread is assigned.
    if (startCheck != null) {
      startCheck.run();
    }
    synchronized (monitor) {
      // A thread starts only once; a second call throws IllegalThreadStateException.
      if (state != 0) {
        throw new IllegalThreadStateException();
      } else {
        state = 1;
      }
      // Pooled threads are acquired until one accepts this assignment. The monitor stays held
      // throughout.
      do { // Request thread
        this.underlying = threadPool[poolIndex].acquire();
      } while (!this.underlying.assign(this, buildName()));
    }
  }

  /**
   * Runs the handler
   */
  public void runTask() throws Throwable {
    // handler is set only by the constructors taking a ThrowingTask.
    handler.run();
  }

  public final String getStatus() {
    synchronized (monitor) {
      String threadStatus;
      // Only state 1 is described. New and sleeping threads report NOT RUNNING.
      if (state == 1) {
        if (underlying == null) {
          threadStatus = prirono.sysinfo.SystemInfo.describeThread(thread);
        } else {
          threadStatus = prirono.sysinfo.SystemInfo.describeThread(underlying);
        }
      } else {
        threadStatus = "NOT RUNNING";
      }
      return threadStatus;
    }
  }

  public static String currentName() {
    Thread jt = Thread.currentThread();
    ManagedThread tt = fromThread(jt);
    return tt != null ? tt.getName() : jt.getName();
  }

  public static String describeThreads() {
    prirono.util.TextBuffer yb = new prirono.util.TextBuffer();
    for (int i = 0; i < threadPool.length; i++) {
      if (threadPool[i] != null) {
        String da = threadPool[i].dumpStacks();
        yb.appendString(da);
      }
    }
    return yb.toString();
  }

  public static void sleepMillis(long milliseconds) {
    // Negative values are rejected; 0 does not sleep.
    if (milliseconds < 0) {
      Preconditions.checkStateMessage(false, "{%]Rft");
    }
    if (milliseconds != 0) {
      prirono.client.ClientLog.getSettings().sleepMillis((int) milliseconds);
    }
  }

  public static void setLimit(int i) {
    Preconditions.checkState(i >= 0);
    // 0 does not sleep.
    if (i > 0) {
      prirono.client.ClientLog.getSettings().sleepMillis(i);
    }
  }

  public static String currentContextName() {
    ManagedThread current = current();
    // Threads without a ManagedThread get a fixed fallback name.
    return current != null ? current.getContextName() : "defbr";
  }

  public static ManagedThread current() {
    Thread jt = Thread.currentThread();
    return fromThread(jt);
  }

}
