/*
 * A SequentialTaskRunner that makes its inherited scheduling and listener methods public and
 * final. It also acts as an Acceptor2 by adopting each value it accepts as its own outcome. The
 * static broadcast method hands one value to each acceptor in a collection, which lets several
 * such channels be finished together.
 */
package prirono;

import prirono.collections.util.BaseCollection;
import prirono.collections.util.CollectionCursor;

public class ForwardingChannel extends SequentialTaskRunner implements Acceptor2 {

   @Override
  public final boolean tryEnqueue(final Runnable runnable) {
      return super.tryEnqueue(runnable);
   }

   @Override
  public final void enqueueNamed(final StatusListener2 listener, final String id) {
      super.enqueueNamed(listener, id);
   }

   @Override
   public final void detach(final StatusListener2 listener) {
      super.detach(listener);
   }

   /**
    * Delegates to dispatchNamed, not to attach, and returns nothing.
    */
   public final void attachOnly(final StatusListener2 listener) {
      super.dispatchNamed(listener);
   }

   @Override
   public final boolean attach(final StatusListener2 listener) {
      return super.attach(listener);
   }

   /**
    * Passes the value to every acceptor in the collection
    */
   public static void broadcast(final BaseCollection broadcasters, final KeyedValue key) {
      // Every element must be an Acceptor2, or the cast throws ClassCastException. The boolean
      // each accept returns is ignored, so the loop visits every element whatever the result.
      for(final CollectionCursor it = broadcasters.iterator();it.hasNext();) {
         ((Acceptor2) it.next()).accept(key);
      }
   }

   public ForwardingChannel(final Program owner) {
      super(owner);
   }

   /**
    * Runs the subscription's cancel task once this channel is finished, so its callback is
    * removed.
    */
   public final void setSubscription(final Runnable cancel) {
      submit(cancel);
   }

   @Override
  public final boolean submitStatus(final StatusListener3 status) {
      return super.submitStatus(status);
   }

   @Override
   public final Runnable createTaskFor(final int result) {
      return super.createTaskFor(result);
   }

   @Override
   public final Runnable createRunnableFor(final KeyedValue result) {
      return super.createRunnableFor(result);
   }

   @Override
   public final boolean runNow(final TaskQueue3 runnable) {
      return super.runNow(runnable);
   }

   @Override
   public final void submitAsync(final TaskQueue3 task) {
      super.submitAsync(task);
   }

   @Override
   public final boolean submitSync(final TaskQueue3 task) {
      return super.submitSync(task);
   }

   @Override
   public final boolean accept(final KeyedValue key) {
      // Accepting a value ends this channel with that value as its outcome. The result is whatever
      // adoptOutcome reports.
      return super.adoptOutcome(key);
   }
}
