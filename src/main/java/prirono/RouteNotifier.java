/*
 * On run, unsubscribes the owning ConfigLoader from each non-null slot that ConfigLoader.getSlots
 * returns. Null slots are skipped.
 */
package prirono;

public class RouteNotifier implements Runnable
{
  final ConfigLoader owner;

  public void run()
  {
    for(int i = 0; i < ConfigLoader.getSlots(this.owner).length; ++i) {
      if( ConfigLoader.getSlots(this.owner)[i] != null) {
        (ConfigLoader.getSlots(this.owner)[i]).unsubscribe( this.owner);
      }
    }
  }

  RouteNotifier(ConfigLoader owner) {
    this.owner = owner;
  }

}
