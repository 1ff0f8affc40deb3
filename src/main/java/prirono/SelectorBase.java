package prirono;

import java.io.IOException;
import prirono.collections.util.BaseCollection;

public abstract class SelectorBase extends LoggedObject implements Task {

    /**
     * Attaching to a program does nothing, and subclasses cannot change that.
     */
    public final void onAttach(final Program i) {
    }

    protected SelectorBase(final StreamFactory _p) {
        factory = _p;
    }

    /**
     * Same as selectReady with timeout 0.
     */
    public final BaseCollection selectReady() throws IOException {
        return selectReady(0);
    }

    public abstract BaseCollection selectReady(long timeout) throws IOException;

    @Override
    public abstract void dispose();

    public abstract SelectorBase wakeUp();

    protected final StreamFactory factory;

}
