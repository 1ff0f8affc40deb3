package prirono;

public class ComponentSendTask extends DelayedTask {

  @Override
  protected void execute() {
    // The optional callback runs before the state check.
    if (component.callback != null) {
      component.callback.run();
    }
    // The check and the finish happen under the state's lock, so the status cannot change between
    // them.
    synchronized (ManagedComponent.stateOf(component)) {
      if (!(ManagedComponent.stateOf(component).outgoing.isReady())) {
        ManagedComponent.stateOf(component).closer.finish();
      }
    }
    // One-shot: the task cancels itself after one run.
    cancel();
  }

  ComponentSendTask(ManagedComponent component,
               TaskQueue3 queue,
               int delay) {

    super(queue, delay);
    this.component = component;
  }

  final ManagedComponent component;

}
