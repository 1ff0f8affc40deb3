package prirono;

public class DeferredSubmit implements Runnable, ByteSource {
  final IntercomAddress owner;
  private final PeerHandler task;
  private final RequestHandle handler;

  DeferredSubmit(IntercomAddress owner, PeerHandler task, RequestHandle handler) {
    this.owner = owner;
    this.task = task;
    this.handler = handler;
  }

  /**
   * The task is notified first, then the handler is attached, and only then is it given the task
   * as its request.
   */
  public void run() {
    this.task.removeListener(this);
    this.handler.attachOnly(this.task);
    this.handler.setRequest(this.task);
  }

  /**
   * Queued on the task as a source: once the task drains its sources, the submit runs. It
   * supplies no bytes itself.
   */
  @Override
  public prirono.util.RingBuffer view() {
    run();
    return null;
  }
}
