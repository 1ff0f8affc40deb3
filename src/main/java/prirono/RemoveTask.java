package prirono;

public class RemoveTask implements Runnable {

    /**
     * Acts only if the route for key still points to the listener captured at creation. If the
     * route was replaced meanwhile, nothing is done.
     */
    public void run() {
        if (AddressRouter.routesOf(owner).transform(key) == target) {
            Log2.log((Object) ("{%]0jt" + key + "{%]X8o"), 12, "{%]ZSx");
            AddressRouter.tryRoute(owner, target, key.toString());
        }
    }

    final AddressRouter owner;
    private final ConfigNode key;
    private final TaskQueue target;

    RemoveTask(AddressRouter owner, ConfigNode key, TaskQueue currentListener) {
        this.owner = owner;
        this.key = key;
        target = currentListener;
    }
}
