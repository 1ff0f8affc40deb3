/*
 * Holds a ChannelHandle and a Stoppable so that a later run call invokes clearReadHandler on that
 * handle with that Stoppable; toString shows both.
 */
package prirono.util;

import prirono.ChannelHandle;
import prirono.Stoppable;

public class CallbackTask implements Runnable{
    private final ChannelHandle target;
    private final Stoppable argument;

    @Override
    public String toString(){
        return "{%]9qp" + argument + "{%]GGu" + target;
    }

    @Override
    public void run() {
        target.clearReadHandler(argument);
    }
    
    CallbackTask(ChannelHandle target, Stoppable argument) {
        this.target = target;
        this.argument = argument;
    }
}
