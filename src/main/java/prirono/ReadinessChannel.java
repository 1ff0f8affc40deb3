package prirono;

import prirono.util.TextBuffer;

/**
 * Holds at most one handler per kind. State bits 1, 2, 4 and 8 record which of accept, connect,
 * read and write are registered. A handler runs only when its bit is also set in the separately
 * supplied interestOps mask.
 */
public abstract class ReadinessChannel
    extends AbstractTerminable
    implements EventSource, EmptyMarker
{

    /**
     * Zeroed just before the read or write handler runs. A handler that calls addPendingFlags with
     * its own bit (4 or 8) during that call stays installed.
     */
    private int pendingFlags;


    /**
     * Clears unconditionally, even when the given handler is not the installed one. A mismatch is
     * only logged.
     */
    public final void clearReadHandler(Stoppable handler)
    {
        warnIfReplacing(readHandler, handler, "reading");
        readHandler = null;
        setState(state & ~4);
    }


    /**
     * Returns false when nothing is registered (state 0). The dump is logged before reset because
     * reset wipes the handlers and state it reports.
     */
    public final boolean abort(String reason)
    {
        boolean ok;
        if (state == 0) {
            ok = false;
        }
        else {
            Log2.log(dump(), 15, "{%]LoT");
            Log2.log("{%]nsr" + reason + "{%]R27", 5, "{%]LoT");
            reset();
            ok = true;
        }
        return ok;
    }


    /**
     * Fixed order: accept, connect, read, write. Read and write handlers are one-shot unless they
     * re-arm through addPendingFlags.
     */
    public final void runHandlers()
    {
        if (acceptHandler != null && (interestOps & 1) != 0) {
            acceptHandler.run();
        }
        if (connectHandler != null && (interestOps & 2) != 0) {
            connectHandler.run();
        }
        if (readHandler != null && (interestOps & 4) != 0) {
            // Kept in a local because onReadyToRead() may clear or replace the field.
            Stoppable tmp = readHandler;
            pendingFlags = 0;
            tmp.onReadyToRead();
            // The handler is dropped only if it did not flag bit 4 and is still the installed one.
            // A replacement set during onReadyToRead() is kept.
            if ((pendingFlags & 4) == 0 && readHandler == tmp) {
                Log2.log(tmp + "{%]bxE" + pendingFlags + "{%]Vx5", 5, "{%]LoT");
                readHandler = null;
            }
        }
        if (writeHandler != null && (interestOps & 8) != 0) {
            Reloadable tmp = writeHandler;
            pendingFlags = 0;
            tmp.reload();
            if ((pendingFlags & 8) == 0 && writeHandler == tmp) {
                Log2.log(tmp + "{%]fb0" + pendingFlags + "{%]Vx5", 5, "{%]LoT");
                writeHandler = null;
            }
        }
    }


    /**
     * Ignored after reset(), so a closed channel never gets a new reader.
     */
    public final void setReadHandler(Stoppable handler)
    {
        if (!closed) {
            warnIfOverwriting(readHandler, handler, "reading");
            readHandler = handler;
            setState(state | 4);
        }
    }


    public ReadinessChannel(Program owner)
    {
        this.owner = owner;
    }

    /**
     * Silent when nothing was installed or the same handler is set again.
     */
    private void warnIfOverwriting(Object mine, Object theirs, String mode)
    {
        if (mine != null && mine != theirs) {
            Log2.log(mine + "{%]n0U" + mode + "{%]osd" + theirs, 5, "{%]LoT");
        }
    }


    /**
     * closed is never cleared, so read and write handlers cannot be set afterwards.
     * onStateChanged(0) is called even if state was already 0.
     */
    public final void reset()
    {
        closed = true;
        acceptHandler = null;
        connectHandler = null;
        readHandler = null;
        writeHandler = null;
        state = 0;
        onStateChanged(0);
    }

    public final void setConnectHandler(Runnable handler)
    {
        warnIfOverwriting(connectHandler, handler, "connect");
        connectHandler = handler;
        setState(state | 2);
    }


    public final void clearConnectHandler(Runnable handler)
    {
        warnIfReplacing(connectHandler, handler, "connect");
        connectHandler = null;
        setState(state & ~2);
    }


    public final String dump()
    {
        TextBuffer text = new TextBuffer(this + "\n{%]xvo" + state + "{%]yQt" + interestOps);
        if (readHandler != null) {
            text.appendOrNull("\nreadHandler: ").appendObject(readHandler);
        }
        if (writeHandler != null) {
            text.appendOrNull("\nwriteHandler: ").appendObject(writeHandler);
        }
        if (acceptHandler != null) {
            text.appendOrNull("\nacceptHandler: ").appendObject(acceptHandler);
        }
        if (connectHandler != null) {
            text.appendOrNull("\nconnectHandler: ").appendObject(connectHandler);
        }
        return text.toString();
    }

    protected abstract void onStateChanged(int state);

    public final boolean isWriteInterested()
    {
        return (state & 8) != 0;
    }

    /**
     * Listeners hear only real changes. Setting the same bits twice notifies once.
     */
    private void setState(int value)
    {
        if (value != state) {
            state = value;
            onStateChanged(value);
        }
    }

    /**
     * Sets the registration bits as a whole, e.g. 1 to wait for connections to accept.
     */
    public final void setStage(int value)
    {
        setState(value);
    }


    /**
     * A null argument clears without any warning. A warning is logged only when a different
     * non-null handler is named.
     */
    private void warnIfReplacing(Object mine, Object theirs, String mode)
    {
        if (theirs != null && mine != theirs && mine != null) {
            Log2.log("{%]xIS" + theirs + "{%]utH" + mode + "{%]Eoe" + mine, 138, "{%]LoT");
        }
    }


    /**
     * Stored as given. It is independent of the registration bits in state.
     */
    public final void setInterestOps(int mask)
    {
        interestOps = mask;
    }


    public final void clearWriteHandler(Reloadable handler)
    {
        warnIfReplacing(writeHandler, handler, "writing");
        writeHandler = null;
        setState(state & ~8);
    }


    public final void setAcceptHandler(Runnable handler)
    {
        warnIfOverwriting(acceptHandler, handler, "accepting");
        acceptHandler = handler;
        setState(state | 1);
    }


    public final void setWriteHandler(Reloadable handler)
    {
        if (!closed) {
            warnIfOverwriting(writeHandler, handler, "writing");
            writeHandler = handler;
            setState(state | 8);
        }
    }


    /**
     * Meaningful only while runHandlers is inside the read or write handler, because the flags are
     * reset before each of those calls.
     */
    public final void addPendingFlags(int flags)
    {
        pendingFlags |= flags;
    }


    public final int getState()
    {
        return state;
    }


    /**
     * Reflects registration (state bit 4), not interestOps.
     */
    public final boolean isReadInterested()
    {
        return (state & 4) != 0;
    }


    public final int getInterestOps()
    {
        return interestOps;
    }

    public final Program getScheduler()
    {
        return owner;
    }

    private Stoppable readHandler = null;
    private Reloadable writeHandler = null;
    private Runnable acceptHandler = null;
    private Runnable connectHandler = null;
    private int interestOps = 0;
    private int state = 0;
    private boolean closed = false;
    private final Program owner;
}
