package prirono;

public class DeferredSubmit implements Runnable {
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
    this.task.handleDeferred(this);
    this.handler.attachOnly(this);
    this.handler.setRequest(this.task);
  }
}
