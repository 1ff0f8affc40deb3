/*
 * A windowed sender that passes BlockRequests to a StreamPipe and registers itself as that pipe's
 * only listener. Each handled item adds its request to this task, and the sender suspends while
 * the pipe still holds data; onWritable resumes it. The timeout drops from 20000 to 4000 while the
 * pipe has a flush pending. When onStart runs, the task detaches from the pipe. If the pipe's
 * stream has not ended, it then either fails the pipe (flush pending) or stamps bytesIn and sends
 * a close.
 */
package prirono;

import prirono.util.Runnables;

public final class DownloadTask extends WindowedSender
{
  final StreamPipe pipe;
  
  @Override
  protected int getTimeout()
  {
    return this.pipe.flushPending ? 4000 : 20000;
  }
  
  @Override
  protected void handle(QueueItem item)
  {
    ((BlockRequest)item).addRequest(this);
    if (!this.pipe.isEmpty()) {
      suspend();
    }
  }
  
  @Override
  protected void onStart()
  {
    this.pipe.listener = null;
    if (!this.pipe.stream.hasEnded()) {
      if (this.pipe.flushPending) {
        this.pipe.fail("{%]oLz");
      } else {
        // State 40125 stores a fixed negative value in bytesIn instead of the current time.
        if (this.state == 40125) {
          this.pipe.bytesIn = -4294967296L;
        } else {
          this.pipe.bytesIn = SystemClock3.currentTime();
        }
        this.pipe.sendClose();
      }
    }
    // The base class's start work runs only after the pipe has been failed or closed.
    super.onStart();
  }
  
  void prepare(DelegatingTask parent)
  {
    // Opens a per-channel stats task named from the channel id followed by the peer source key,
    // and submits it to the parent.
    DelegatingTask channelTask = parent.child(new StringBuilder(String.valueOf(this.pipe.channelId)).append(this.pipe.peer.source.key).toString()).createTask();
    
    attachStats(channelTask);
    parent.submit(Runnables.toRunnable2(channelTask));
    // The rate and byte counters are created only once per pipe; a later task on the same pipe
    // reuses them. gotBytes starts at position 0.
    if (this.pipe.gotRate == null) {
      DelegatingTask sharedTask = channelTask.createTask();
      this.pipe.gotRate = sharedTask.openWithFlag("gotRate", 64L, true);
      this.pipe.gotBytes = sharedTask.open("gotBytes", 116L);
      this.pipe.gotBytes.setPosition(0L);
      
      this.pipe.stream.submit(Runnables.toRunnable2(sharedTask));
    }
  }
  
  @Override
  public String toString()
  {
    return new StringBuilder().append("{%]YmO").append(this.pipe.channelId).append(this.pipe.peer.source.key).append("{%]ZBj").append(this.pipe.stream).append("{%]ZBl").toString();
  }
  
  public DownloadTask(StreamPipe pipe)
  {
    super(pipe.peer.scheduler);
    this.pipe = pipe;
    // A pipe may have only one listener at a time, so a second DownloadTask on a pipe that already
    // has one fails this check.
    Preconditions.checkArgument(pipe.listener == null);
    pipe.listener = this;
    if (pipe.owner.stats != null) {
      prepare(pipe.owner.stats);
    }
  }
  
 void onClosed(KeyedValue mgmtKey) {
    adoptOutcome(mgmtKey);
  }

  boolean isAlive()
  {
    return isOpen();
  }

  /**
   * The block reached the peer: it is acknowledged as a primary send of its data length.
   */
  void confirm(BlockRequest block)
  {
    // Ping blocks are acknowledged with length 0.
    acknowledge(block, block.isPing() ? 0 : block.dataLength, true);
  }

  /**
   * The pipe drained its output; a sender suspended by handle goes on.
   */
  void onWritable()
  {
    resume();
  }
}
