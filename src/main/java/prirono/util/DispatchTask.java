/*
 * When run, reads the target's current value and reports it to the listener: an outcome built from
 * target and value when it is non-null, otherwise the STOP outcome for the target.
 */
package prirono.util;

import prirono.EventTarget;
import prirono.Outcome;
import prirono.StatusListener3;

public class DispatchTask implements Runnable {
    private final EventTarget target;
    private final StatusListener3 listener;

    @Override
    public void run() {
        Object result = this.target.getValue();
        if (result != null) {
            this.listener.onStatus(Outcome.create(this.target, result));
        } else {
            this.listener.onStatus(Outcome.STOP.of(this.target));
        }
    }

    DispatchTask(EventTarget target, StatusListener3 listener) {
        this.target = target;
        this.listener = listener;
    }
}
