package prirono;

import prirono.collections.util.ObjectHashMap;
import prirono.collections.util.ObjectSet;
import prirono.util.ObjectPair;

/**
 * Runs one TransferStream per pair of ready session and active entry. Sets and map are touched
 * only under lock; jobs start and stop outside it.
 */
public final class TransferScheduler {

    /**
     * The job is built before the lock is taken. If the pair is no longer active it is stopped
     * instead, so every job built here is either started or stopped.
     */
    private void startJob(Session sh, ClosableHandle key) {
        boolean ok = false;
        Program mainLoop = sh.owner;
        TransferStream job = new TransferStream(mainLoop, false, sh, key.handle);
        synchronized (lock) {
            // The job is only registered while both the session and the entry are still active.
            if (readyRequests.containsKey(sh) && activeEntries.containsKey(key)) {
                pendingJobs.put(new ObjectPair(sh, key), job);
                ok = true;
            } else {
                Log2.log((Object) ("{%]NIO" + sh + "{%]SFx" + key), 138, "{%]Z4z");
            }
        }
        if (ok) {
            job.start();
        } else {
            job.close();
        }
    }

    void startAll(Session session) {
        Object[] entries;
        synchronized (lock) {
            // Adding an already ready session fails the check. Entries are snapshotted under the
            // lock, so the loop below sees a fixed list.
            Preconditions.checkArgument(readyRequests.add(session));
            entries = activeEntries.toArray();
        }
        session.owner.ensureProgramThread();
        for (int i = 0; i < entries.length; i++) {
            startJob(session, (ClosableHandle) entries[i]);
        }
    }

    void cancelAll(Session session) {
        Object[] entries;
        synchronized (lock) {
            // The session must have been added by startAll.
            Preconditions.checkArgument(readyRequests.removeKey(session));
            entries = activeEntries.toArray();
        }
        session.owner.ensureProgramThread();
        for (int i = 0; i < entries.length; i++) {
            cancelJob(session, (ClosableHandle) entries[i]);
        }
    }

    private TransferStream removeJob(Session sh, ClosableHandle key) {
        TransferStream dlc;
        synchronized (lock) {
            dlc = (TransferStream) pendingJobs.remove(new ObjectPair(sh, key));
        }
        return dlc;
    }

    private void cancelJob(Session sh, ClosableHandle key) {
        TransferStream dlc = removeJob(sh, key);
        // A pair with no registered job is only logged.
        if (dlc != null) {
            dlc.close();
        } else {
            Log2.log((Object) ("{%]5QO" + sh + "{%]e2s" + key), 138, "{%]Z4z");
        }
    }

    private final Monitor lock = Monitor.monitorOf(this);
    private final ObjectSet readyRequests = new ObjectSet();
    private final ObjectSet activeEntries = new ObjectSet();
    private final ObjectHashMap/*SessionEntryKey,TransferStream*/ pendingJobs = new ObjectHashMap();
}
