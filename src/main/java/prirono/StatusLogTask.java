/*
 * When the owning PlanRunner's source is non-empty, logs the runner's name with its monitor count
 * and sets that count as the runner's current value.
 */
package prirono;

public class StatusLogTask implements Runnable {

    public void run() {
        if(!PlanRunner.getSource(owner).isEmpty()) {
        Log2.log((Object) (PlanRunner.getName(owner) + "{%]D9t" + PlanRunner.getMonitor(owner).count
                + "{%]ehB") , 15,
                "{%]eBa");
        owner.setCurrent(PlanRunner.getMonitor(owner).count);
        }
    }

    StatusLogTask(PlanRunner owner_) {
        this.owner = owner_;
    }
    
    final PlanRunner owner;

}
