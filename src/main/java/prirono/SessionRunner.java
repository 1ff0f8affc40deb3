package prirono;

import java.io.IOException;

import prirono.collections.util.BaseCollection;

/**
 * The selector thread of a TcpSelector. It runs the runnables posted to the selector, waits in
 * select, and hands each batch of ready events to the selector's program, waiting until the
 * program has dispatched it. A failing select fails the selector with its fatal error.
 */
public class SessionRunner extends Relay implements ThrowingTask {

    private final ManagedThread thread;

    /**
     * The select loop, opened with the runner so that sessions made before its thread runs are
     * registered with it; null when it could not be opened.
     */
    private SelectorBase loop;

    SessionRunner(TcpSelector owner) {
        super(owner);
        this.thread = new ManagedThread(owner.name, this);
        try {
            loop = owner.streamFactory.open(false);
            // Posts wake this select through the connect target; the program makes it the select
            // target too.
            TcpSelector.setConnectTarget(owner, loop);
        } catch (IOException e) {
            loop = null;
        }
    }

    public void start() {
        thread.start();
    }

    @Override
    public void run() throws Throwable {
        final TcpSelector selector = owner;
        if (loop == null) {
            selector.timer.submit(new RelayTask(this, new Acceptor2[0], TcpSelector.fatalError()));
            return;
        }
        selector.timer.submit(new SetSelectTargetTask(this, loop));
        try {
            while (!selector.stopping && !selector.hasEnded()) {
                final DeferredRunner posted;
                synchronized (selector.lock) {
                    posted = selector.deferred;
                    selector.deferred = null;
                }
                if (posted != null) {
                    posted.run();
                }
                final BaseCollection events;
                try {
                    events = loop.selectReady(0L);
                } catch (IOException e) {
                    selector.timer.submit(new RelayTask(this, new Acceptor2[0], TcpSelector.fatalError()));
                    return;
                }
                if (events == null || events.isEmpty()) {
                    continue;
                }
                // The program dispatches the batch in TcpSelector.run, which signals doneSignal.
                selector.readyEvents = events;
                if (!selector.timer.submit(selector)) {
                    return;
                }
                selector.doneSignal.awaitSignal();
            }
        } finally {
            loop.dispose();
        }
    }
}
