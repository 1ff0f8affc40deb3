package prirono;

import prirono.collections.util.CollectionCursor;
import prirono.collections.util.LinkedEntryList;
import prirono.util.TextBuffer;

/** Keeps track of available / active worker threads */
public final class ThreadRegistry {
  /**
   * poolSize is only stored and reported here.
   */
  ThreadRegistry(int poolSize) {
    this.poolSize = poolSize;
  }
  private final int poolSize;
  
  /**
   * Removes the thread from whichever list holds it.
   */
  void release(WorkerThread thread) {
    synchronized(lock) {
      idleThreads.removeKey(thread);
      activeThreads.removeKey(thread);
    }
  }

  /** Puts a thread back on the idle list, or lets it finish when threads are not reused */
  void recycle(WorkerThread thread) {
    synchronized(lock) {
      if(reuse) {
        idleThreads.addLast2(thread);
      } else {
        thread.finishTask();
      }
    }
  }
  
  /** For resource debugging: dumps the stack traces of all threads created here
   * 
   * @return the stack traces 
   */
  String dumpStacks() {
    // Lists only threads in activeThreads. Each entry shows the last run time in hex and, when the
    // thread is busy, its task name and status.
    synchronized(lock) {
      TextBuffer sb = new TextBuffer();
      CollectionCursor i = activeThreads.iterator2();
      while(i.hasNext()) {
        WorkerThread tt = (WorkerThread) i.next();
        ManagedThread task = tt.currentTask();
        if(task==null) {
          sb.appendOrNull("Sleeping Thread (0x").appendOrNull(Long.toHexString(tt.getLastRunTime())).appendOrNull(")\n\n");
        } else {
          sb.appendOrNull("Thread: ").appendOrNull(task.getName()).appendOrNull(" (0x").appendOrNull(Long.toHexString(tt.getLastRunTime())).appendOrNull(")\n");
          sb.appendOrNull("Stacktrace:\n").appendOrNull(task.getStatus()).appendOrNull("\n\n");
        }
      }
      return sb.toString();
    }
  }
  
  /** Returns an idle thread, or starts a new one when none is available
   * 
   * @return the thread 
   */
  WorkerThread acquire() {
    synchronized(lock) {
      WorkerThread thread;
      // Idle threads are taken oldest first, because recycle appends at the end.
      if(reuse && this.idleThreads.size()!=0) {
        reusedCount++;
        thread = (WorkerThread) idleThreads.removeFirst();
      } else {
        // The new thread is started while the lock is held.
        thread = new WorkerThread(this);
        activeThreads.add(thread);
        thread.start();
        createdCount++;
        reusedCount++;
      }
      return thread;
    }
  }

  int getPoolSize() {
    return poolSize;
  }
  
  /**
   * One monitor guards both lists, the reuse flag and the counters.
   */
  final private Monitor lock = Monitor.monitorOf("{%]3Fe");
  final private LinkedEntryList idleThreads = new LinkedEntryList();
  final private LinkedEntryList activeThreads = new LinkedEntryList();

  private boolean reuse=true;
  private int createdCount=0,reusedCount=0;
}
