/*
 * Pairs a task with the SequentialTaskRunner that should execute it; running hands the task to
 * that owner's execute method. Two instances are equal when they have the same owner by identity
 * and equal tasks, and the hash is computed once from both at construction.
 */
package prirono;

import prirono.util.Hashes;

public final class BoundRunnable implements Runnable {

    @Override
    public void run() {
        owner.execute(task);
    }

    private boolean isOwnedBy(SequentialTaskRunner r_) {
        return owner == r_;
    }

    private final Runnable            task;

    private final int                 hash;

    final SequentialTaskRunner           owner;

    BoundRunnable(SequentialTaskRunner p_, Runnable r_) {
        owner = p_;
        task = r_;
        hash = Hashes.hashObjects(p_ , r_);
    }

    @Override
    public String toString() {
        return "{%]w5v" + owner;
    }

    @Override
    public boolean equals(Object obj_) {
        if (obj_ instanceof BoundRunnable) {
            BoundRunnable r_ = (BoundRunnable) obj_;
            if (r_.isOwnedBy(owner) && r_.task.equals(task)) return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        return hash;
    }
}
