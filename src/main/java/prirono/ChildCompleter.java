/*
 * Runs a child queue's completion step against its parent queue over one or more runs, with the
 * finished and restart flags carrying state between them. Equality is by identity of child and
 * parent. The hash is the difference of their identity hashes, so equal completers hash equally.
 */
package prirono;

public final class ChildCompleter implements Runnable, Tagged2 {

    /*package*/boolean finished;
    /*package*/boolean restart;
    
    /*package*/final DeferredTaskQueue parent;
    /*package*/final TaskQueue3 child;
    /*package*/final int hash;

    public ChildCompleter(final DeferredTaskQueue k, final TaskQueue3 a) {
        this.parent = k;
        this.child = a;
        this.hash = System.identityHashCode(a)-System.identityHashCode(k);
    }
    
    @Override
    public void run() {
        if ( this.finished ) {
            Preconditions.checkState(this.child.getRootKind());
            if ( this.restart ) this.parent.checkIn((Object)this);
            return;
        }
        
        // While the parent has a deferred list, this completer is added to it and finished stays
        // false, so a later run repeats this check.
        if ( DeferredTaskQueue.deferredOf(this.parent)!=null ) { 
            Preconditions.checkState(this.child.getRootKind());
            DeferredTaskQueue.deferredOf(this.parent).add(this); 
            return;
        }
        
        // Set before onStatus, so any further run takes the finished branch above.
        this.finished = true;
        this.child.onStatus(this.parent.getOutcome());
        if ( !this.child.getRootKind() ) {
            // A later run calls checkIn only when parent.enter returned true here.
            this.restart = this.parent.enter((Object)this);
        }
        return;
    }

    @Override
    public String toString() {
        return "ChildCompleter for "+this.parent;
    }

    @Override
    public boolean equals(final Object o) {
        if ( o instanceof ChildCompleter ) {
            final ChildCompleter n = (ChildCompleter)o;
            return this.child==n.child && this.getParent()==n.getParent();
        }
        return false;
    }
    
    @Override
    public int hashCode() {
        return this.hash;
    }

    private DeferredTaskQueue getParent() {
        return this.parent;
    }

}
