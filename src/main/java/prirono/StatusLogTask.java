package prirono;

public class StatusLogTask implements Runnable {

    /**
     * Does nothing while the source is empty. Otherwise it logs the monitor count and records it
     * as current.
     */
    public void run() {
        if(!owner.getSource().isEmpty()) {
        Log2.log((Object) (owner.getName() + "{%]D9t" + owner.getMonitor().count
                + "{%]ehB") , 15,
                "{%]eBa");
        owner.setCurrent(owner.getMonitor().count);
        }
    }

    StatusLogTask(PlanRunner owner_) {
        this.owner = owner_;
    }
    
    final PlanRunner owner;

}
