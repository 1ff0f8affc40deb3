package prirono;

/**
 * Base of the byte channels: a task that holds the read and write handlers of one connection.
 * Subclasses move the bytes; this class keeps who waits for them and wakes them.
 */
public abstract class ConnectionHolder extends SequentialTaskRunner {
    /** The program the channel runs in (the same as timer). */
    protected final Program program;
    protected Stoppable readHandler;
    protected Reloadable writeHandler;
    protected int interestOps;
    /** Set when a handler tried to read or write; drainWhile clears them before each call. */
    protected boolean readRequested;
    protected boolean writeRequested;

    public ConnectionHolder(Program program) {
        super(program);
        this.program = program;
    }

    public void setReadHandler(Stoppable handler) {
        readHandler = handler;
        signalReady();
    }

    public void clearReadHandler(Stoppable handler) {
        if (readHandler == handler || handler == null)
            readHandler = null;
    }

    public void setWriteHandler(Reloadable handler) {
        writeHandler = handler;
        signalReady();
    }

    public void clearWriteHandler(Reloadable handler) {
        if (writeHandler == handler || handler == null)
            writeHandler = null;
    }

    public boolean isReadInterested() {
        return readHandler != null;
    }

    /**
     * Channels take no options by default; the previous value is null.
     */
    public Object setOption(int option, Object value) {
        return null;
    }

    /**
     * Wakes the handlers; subclasses with their own wake task override this.
     */
    protected void signalReady() {
    }

    protected final void updateInterest(int ops) {
        interestOps = ops;
        signalReady();
    }

    /**
     * True while a reader is installed and waits for input.
     */
    protected final boolean isWaiting() {
        return readHandler != null;
    }

    /**
     * Runs the read handler when input can be read and the write handler when output has room.
     * Returns true when a handler tried to move bytes, so callers loop until nothing moves.
     */
    final boolean drainWhile(boolean readable, boolean writable) {
        boolean again = false;
        if (readable && readHandler != null) {
            readRequested = false;
            readHandler.onReadyToRead();
            again = readRequested;
        }
        if (writable && writeHandler != null) {
            writeRequested = false;
            writeHandler.reload();
            again |= writeRequested;
        }
        return again;
    }

    /**
     * The channel changes hands: handlers of the old owner are dropped.
     */
    protected final void reset() {
        readHandler = null;
        writeHandler = null;
    }

    protected final void trace(String message) {
        Log2.log(this + " " + message, 15, "channel");
    }

    /**
     * A task that ends this channel with the given code and message.
     */
    protected final Runnable failTask(int code, String message) {
        return createIndexedTask(code, message);
    }
}
