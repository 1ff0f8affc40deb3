/*
 * Captures a probe, a channel and an integer code when constructed, and each run hands those same
 * three values unchanged to the static PortProbe.onAttemptResult.
 */
package prirono;

/**
 * Passes the <code>channel</code> and <code>code</code> on to the owner.
 */
public class ReplyTask implements Runnable {

    final PortProbe owner;
    private final ResultHandler4 channel;
    private final int code;

    ReplyTask(final PortProbe owner,
                 final ResultHandler4 channel,
                 final int code) {
        this.owner = owner;
        this.channel = channel;
        this.code = code;
    }

    @Override
    public void run() {
        PortProbe.onAttemptResult(this.owner, this.channel, this.code);
    }
}
