/*
 * Holds an EventHandler and an EventTarget so that run passes the handler an Outcome built from
 * the target and the value it reports at run time, not at construction.
 */
package prirono.util;

import prirono.EventHandler;
import prirono.EventTarget;
import prirono.Outcome;

public class SinkTask implements Runnable {
    private final EventHandler sink;
    private final EventTarget value;

    @Override
    public String toString(){
        return "{%]g8W" + sink;
    }

    @Override
    public void run() {
        sink.handle(Outcome.create(value, value.getValue()));
    }
    
    SinkTask(EventHandler sink, EventTarget value) {
      this.sink = sink;
      this.value = value;
    }
}
