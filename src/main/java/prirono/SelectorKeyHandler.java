/*
 * Adapts an NIO SelectionKey to the task framework, translating between SelectionKey op bits and
 * internal flags. It attaches itself to the key; a cancelled key gives status 0 and ignores new
 * interest.
 */
package prirono;

import java.nio.channels.CancelledKeyException;
import java.nio.channels.SelectionKey;

public final class SelectorKeyHandler extends AbstractTask {
    private final SelectionKey key;

    // Maps NIO ready ops to the internal flag set.
    static int toSelectionOps(int i) {
        int ops = 0;
        if ((i & 0x10) != 0)
            ops = 1;
        if ((i & 0x1) != 0)
            ops |= 0x4;
        if ((i & 0x4) != 0)
            ops |= 0x8;
        if ((i & 0x8) != 0)
            ops |= 0x2;
        return ops;
    }

    // Maps internal flags to NIO interest ops.
    static int toNioOps(int i) {
        // Inverse of toSelectionOps: OP_READ | OP_WRITE (5) becomes 4 | 8 = 12, and 12 maps back
        // to 5.
        int ops = 0;
        if ((i & 0x1) != 0)
            ops = 16;
        if ((i & 0x4) != 0)
            ops |= 0x1;
        if ((i & 0x8) != 0)
            ops |= 0x4;
        if ((i & 0x2) != 0)
            ops |= 0x8;
        return ops;
    }

    public void setStatus(int i) {
        try {
            // On a cancelled key the change is dropped; a null pointer is logged instead.
            key.interestOps(toNioOps(i));
        } catch (NullPointerException e) {
            Log2.log(new StringBuilder("{%]sEk").append(e).toString(),
                    15, "{%]jaB");
        } catch (CancelledKeyException e) {
        }
    }

    public void dispose() {
        key.cancel();
    }

    public int getStatus() {
        int i = 0;
        try {
            // A cancelled key reads as no ready ops.
            i = toSelectionOps(key.readyOps());
        } catch (CancelledKeyException e) {
        }
        return i;
    }

    public SelectorKeyHandler(TunnelConnection tunnelconnection,
            SelectorBase abstractstream2, SelectionKey selectionkey) {
        super(tunnelconnection, abstractstream2);
        key = selectionkey;
        // Attached so code holding the key can reach this handler through attachment().
        selectionkey.attach(this);
    }

}
