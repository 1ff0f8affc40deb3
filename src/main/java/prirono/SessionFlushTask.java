package prirono;

import prirono.collections.util.CollectionCursor;

/**
 * Walks the connector's HTTPS host list and starts one lookup per host. After the walk it handles
 * reconnect accounting.
 */
public class SessionFlushTask implements Runnable {
    final ReconnectableSession session;

    @Override
    public void run() {
        // A failed session starts nothing; it only logs, and only when HttpConnector warnings are
        // on.
        if(this.session.hasEnded()) {
            if(HttpConnector.isWarned()) {
                Log2.log((Object)"{%]cGb", 15, "{%]6Bm");
            }
        } else {
            CollectionCursor cursor = ReconnectableSession.getMonitor(this.session).pendingQueue.iterator();

            while(cursor.hasNext()) {
                HostPort hostPort = (HostPort)cursor.next();
                // Retries cap at 10. Once reached, the remaining hosts are only logged, not looked
                // up.
                if(ReconnectableSession.getLimit(this.session) == 10) {
                    Log2.log((Object)("{%]U+4" + ReconnectableSession.channelIdOf(this.session) + "{%]LxM" + ReconnectableSession.getLimit(this.session) + "{%]FtF" + hostPort), 15, "{%]6Bm");
                } else {
                    Log2.log((Object)("{%]pF1" + ReconnectableSession.channelIdOf(this.session) + "{%]Xuq" + hostPort), 15, "{%]6Bm");
                    SourceList sources = ReconnectableSession.getServerPool(this.session).getOrCreate(hostPort);
                    ReconnectableSession attemptSession = this.session;
                    // Incremented per lookup started. Paired with the decrement below, where
                    // reaching zero reports 40001.
                    ReconnectableSession.setAttempts(attemptSession, ReconnectableSession.getAttempts(attemptSession) + 1);
                    sources.submit(new HostLookupResultTask(this, sources, hostPort));
                    ReconnectableSession retrySession = this.session;
                    int retries = ReconnectableSession.getLimit(retrySession) + 1;
                    ReconnectableSession.setLimit(retrySession, retries);
                    // The tenth retry closes the connector. The loop carries on, but later hosts
                    // take the cap branch.
                    if(retries == 10) {
                        ReconnectableSession.getMonitor(this.session).close();
                    }
                }
            }

            // Runs after the walk ends, including when the connector was closed inside it.
            ReconnectableSession.getMonitor(this.session).pendingQueue.clear();
            if(ReconnectableSession.getMonitor(this.session).isFailure()) {
                if(ReconnectableSession.getMonitor(this.session).getStateCode() == 40105) {
                    Log2.log((Object)("{%]Mjb" + ReconnectableSession.channelIdOf(this.session) + "{%]fYx"), 10, "{%]6Bm");
                }

                // The reconnecting flag is set here and never cleared in this task, so later runs
                // skip this decrement.
                if(!ReconnectableSession.isStopped(this.session)) {
                    ReconnectableSession.setStopped(this.session, true);
                    ReconnectableSession attemptSession = this.session;
                    int remaining = ReconnectableSession.getAttempts(attemptSession) - 1;
                    ReconnectableSession.setAttempts(attemptSession, remaining);
                    if(remaining == 0) {
                        ReconnectableSession.reportFailure(this.session, 40001);
                    }

                }
            }
        }
    }

    static ReconnectableSession getSession(SessionFlushTask task) {
        return task.session;
    }

    SessionFlushTask(ReconnectableSession session) {
        this.session = session;
    }
}
