/*
 * A transport whose open finishes the current round of its SlotScheduler and whose close2
 * reapplies the scheduler's current state to it.
 */
package prirono;

public class ReplyFlowTask extends AbstractTransport {
    
    ReplyFlowTask(SlotScheduler sl, Program context, Position position, Object description, String extendedDescription) {
        super(context, position, description, extendedDescription);
        this.scheduler = sl;
    }

    @Override
    protected void open() {
        SlotScheduler.finishRoundOf(scheduler);
    }

    @Override
    protected void close2() {
        SlotScheduler.applyStateOf(scheduler, SlotScheduler.getState(scheduler));
    }

    final SlotScheduler scheduler;
}
