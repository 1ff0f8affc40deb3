/*
 * Multiplexes several FramedChannel sessions over one channel, routing each incoming frame by a
 * 16-bit id read from its front. An id of -x selects slot x; any other id goes to slot 0, which
 * gets the frame with its id still in front. Sessions claim slots with registerSlot and give them
 * back with releaseSlot. When the last slot empties, the wake task is submitted, and
 * tryFinish(true) closes the channel only if no slot is occupied and the channel reports no
 * pending time. The slot array and its limits are guarded by lock. tryFinish takes the
 * environment's errorTag before lock.
 */
package prirono;

import prirono.util.EndOfInputException;
import prirono.util.RingBuffer;
import prirono.util.DurationFormat;

public final class MultiSlotChannel
    extends PendingRunner
    implements Listener, Runnable
{

    /**
     * A frame too short to hold the id is logged and recycled. Example: id -3 with four slots
     * routes to slots[3]; id 5 gives x = -5, so it goes to slot 0, which gets 5 pushed back in
     * front and is then handled as id 0.
     */
    public void handle(PooledFrame frame)
    {
        short id;
        try {
            id = frame.getReceiveBuffer().readShort();
        }
        catch (EndOfInputException e) {
            if (environment.config.logEnabled) {
                Log2.log("{%]AsH" + frame + "{%]eq5" + frame.getReceiveBuffer().length(), null, 15, "{%]ZSx");
            }
            frame.recycle();
            return;
        }
        FramedChannel slots[] = this.slots;
        FramedChannel channel;
        int x;
        if ((x = -id) > 0 && x < slots.length) {
            channel = slots[x];
        }
        else {
            channel = slots[0];
            if (channel != null) {
                frame.getReceiveBuffer().prependShort(id);
                id = 0;
            }
        }
        // With no session, unsigned ids at or above freeIdLimit are answered and other ids are
        // dropped; with freeIdLimit 65533, id -3 (65533) is answered and id -4 (65532) is dropped.
        if (channel == null) {
            if ((0xffff & id) >= freeIdLimit) {
                // A frame with an empty payload is dropped without an answer.
                if (frame.getReceiveBuffer().isEmpty()) {
                    if (environment.config.logEnabled) {
                        Log2.log("{%]jn1" + frame + "{%]mdY" + id, 15, "{%]ZSx");
                    }
                    frame.recycle();
                    return;
                }
                if (environment.config.logEnabled) {
                    Log2.log("{%]lyF" + frame + "{%]mdY" + id, null, 15, "{%]ZSx");
                }
                // The answer is only the 2-byte id, written back over the same frame.
                RingBuffer buffer = frame.getReceiveBuffer();
                buffer.clear();
                buffer.writeShort(id);
                frame.writeAll(buffer);
                frame.recycle();
                return;
            }
            if (environment.config.logEnabled) {
                Log2.logNoSpam("{%]QXE" + frame + "{%]aTW" + id, null, 15, "{%]ZSx", "{%]VC2");
            }
            frame.recycle();
            return;
        }
        else {
            // Non-zero ids are written ahead of the session's outgoing data; for slot 0 the id
            // stays inside the payload.
            if (id != 0) {
                frame.sendBuffer.writeShort(id);
            }
            frame.session = channel;
            frame.cachedKey = null;
            frame.attach(channel);
            return;
        }
    }

    /**
     * Adopts an established connection as the initiating side, which allows registerSlot mode 4,
     * and installs this object as its handler.
     */
    MultiSlotChannel(ConnectionContext context, FramedChannel connection)
    {
        super(context.config);
        channel = null;
        slots = new FramedChannel[4];
        slotLimit = 65535;
        lock = Monitor.monitorOf(this);
        freeIdLimit = 65533;
        wakeTask = new IdleCloseTask(this);
        environment = context.owner;
        peerAddress = connection.getRequest();
        channel = connection;
        initiator = true;
        connection.setHandler(this);
        attach(channel);
        channel.setAcceptHandler(this);
        channel.setConnectHandler(this);
    }


    /**
     * Proceeds only while isInProgress() is true. Mode 5 may take over an occupied slot (logged as
     * "Re-"). Any other mode refuses it.
     */
    boolean registerSlot(int id, FramedChannel session, int mode)
    {
        if (!isInProgress()) {
            Log2.log("{%]tKj" + peerAddress, 5, "{%]ZSx");
            return false;
        }
        int severity;
        // Mode 4 is accepted only on the initiating side; its refusals are logged at severity 15,
        // other modes at 12.
        if (mode == 4) {
            if (!initiator) {
                return false;
            }
            severity = 15;
        }
        else {
            severity = 12;
        }
        String type = "";
        int x;
        if (id < 0) {
            x = -id;
            synchronized (lock) {
                if (x >= slots.length) {
                    // Grows to a quarter beyond the needed index, capped at slotLimit. Example:
                    // four slots and id -10 give (11 * 5) / 4 = 13 slots, so index 10 fits; if the
                    // cap were below 11, the id would be refused.
                    int newSize = (x + 1) * 5 / 4;
                    if (newSize > slotLimit) {
                        newSize = slotLimit;
                    }
                    if (x >= newSize) {
                        Log2.log("{%]K8Y" + peerAddress + "{%]ZBj" + id + "{%]cjx", severity, "{%]ZSx");
                        return false;
                    }
                    FramedChannel tmp[] = new FramedChannel[newSize];
                    for (int i = 0; i < slots.length; i++) {
                        tmp[i] = slots[i];
                    }
                    slots = tmp;
                }
                if (slots[x] != null) {
                    if (mode == 5) {
                        type = "Re-";
                    }
                    else {
                        Log2.log("{%]K8Y" + peerAddress + "{%]ZBj" + id + "{%]bKh", severity, "{%]ZSx");
                        return false;
                    }
                }
                slots[x] = session;
            }
        }
        else {
            synchronized (lock) {
            if (slots[0] != null) {
                if (mode == 5) {
                    type = "Re-";
                }
                else {
                    Log2.log("{%]K8Y" + peerAddress + "{%]Zt5" + id + "{%]bKh", severity, "{%]ZSx");
                    return false;
                }
            }
            // A slot 0 registration with id n caps the array at 65537 - n entries; for n = 65533
            // only indices 0 to 3 remain, so only ids -1 to -3 can hold slots. A larger array is
            // shrunk to the cap, but if a slot above it is still occupied the cap returns to 65535
            // and the registration is refused. The cap is stored even when no shrinking is needed
            // and limits later growth.
            if (slots.length > (slotLimit = 65537 - id)) {
                for (int i = slotLimit; i < slots.length; i++) {
                    if (slots[i] != null) {
                        slotLimit = 65535;
                        Log2.log("{%]K8Y" + peerAddress + "{%]Zt5" + id + "{%]1OG" + -i + "{%]LkL", severity, "{%]ZSx");
                        return false;
                    }
                }
                FramedChannel tmp[] = new FramedChannel[slotLimit];
                for (int i = 0; i < slotLimit; i++) {
                    tmp[i] = slots[i];
                }
                slots = tmp;
            }
            slots[0] = session;
            }
        }
        if (environment.config.logEnabled) {
            Log2.log(type + "{%]eRo" + id + "{%]ao5" + peerAddress, 15, "{%]ZSx");
        }
        // Each accepted session is queued under the name prefixgram, as run() does again after a
        // channel failure.
        session.enqueueNamed(this, "prefixgram");
        return true;
    }


    /**
     * Cancels the wake task and closes through tryFinish(false), which skips the emptiness checks.
     * It then stores the state and fails each occupied slot's session with an error key named
     * prefixgram.
     */
    protected Object transform(int stateCode, Object result)
    {
        timer.cancel(wakeTask);
        tryFinish(false);
        Log2.log("{%]Xaz" + peerAddress + "{%]f6F" + result, 15, "{%]ZSx");
        result = super.transform(stateCode, result);
        setState(stateCode, result);
        KeyedValue key = ProxyError.wrapNamed(this, "prefixgram");
        for (int i = 0; i < slots.length; i++) {
            FramedChannel slot = slots[i];
            if (slot != null) {
                slot.failWith(key);
            }
        }

        return result;
    }


    /**
     * Maps the id to a slot as handle does, and ignores a release from a session that no longer
     * holds that slot, so a newer registration is not cleared.
     */
    void releaseSlot(int id, FramedChannel slot)
    {
        if (environment.config.logEnabled) {
            Log2.log("{%]1+M" + id + "{%]ao5" + peerAddress, 15, "{%]ZSx");
        }
        int slotId;
        if (id < 0) {
            slotId = -id;
        }
        else {
            slotId = 0;
        }
        synchronized (lock) {
            if (slotId >= 0 && slotId < slots.length) {
                if (slots[slotId] != slot) {
                    if (environment.config.logEnabled) {
                        Log2.log(slot + "{%]gDF" + slots[slotId], 138, "{%]ZSx");
                    }
                    return;
                }
                // Freeing slot 0 sets freeIdLimit from the cap it imposed, for example cap 4 gives
                // 65533. Freeing slot x lowers the limit to the id's unsigned value, for example
                // id -5 gives 65531, so handle answers frames for released ids.
                if (slotId == 0) {
                    freeIdLimit = 65537 - slotLimit;
                }
                else if (freeIdLimit > (id & 0xffff)) {
                    freeIdLimit = id & 0xffff;
                }
                slots[slotId] = null;
                if (slotId == 0) {
                    slotLimit = 65535;
                }
                // The wake task is submitted only when every slot is empty.
                for (int i = 0; i < slots.length; i++) {
                    if (slots[i] != null) {
                        return;
                    }
                }
            }
            else {
                return;
            }
        }
        timer.submit(wakeTask);
    }

    /**
     * On the first run after the address constructor, it creates and attaches the channel. Later
     * runs, while still in progress, adopt the channel's result when it completes, or reactivate
     * and re-queue each slot's session when it has failed.
     */
    public void run()
    {
        if (channel == null) {
            channel = peerAddress.createConfigured(timer.getConnectionContext(), this);
            attach(channel);
            channel.setAcceptHandler(this);
            channel.setConnectHandler(this);
        }
        else if (isInProgress()) {
            if (channel.isComplete()) {
                adoptResult((StateReader)channel, "prefixgram-base");
            }
            else if (channel.isFailed()) {
                activate();
                FramedChannel slots[] = this.slots;
                for (int i = 0; i < slots.length; i++) {
                    FramedChannel slot = slots[i];
                    if (slot != null) {
                        slot.enqueueNamed(this, "prefixgram");
                    }
                }
            }
        }
    }


    /**
     * With empty true, it refuses while any slot is occupied; if the channel still reports pending
     * time, it schedules the wake task after that delay and refuses. Otherwise it removes the
     * peer's entry from environment.pending, sets state 10007 and closes the channel. errorTag is
     * locked before lock, so taking both in the opposite order elsewhere could deadlock.
     */
    private boolean tryFinish(boolean empty)
    {
        synchronized (environment.errorTag) {
            synchronized (lock) {
                if (empty) {
                    for (int i = 0; i < slots.length; i++) {
                        if (slots[i] != null) {
                            return false;
                        }
                    }
                }
            }
            if (empty) {
                int pending = channel.sizeFor(timer.currentTime());
                if (pending > 0) {
                    if (environment.config.logEnabled) {
                        Log2.log("{%]Xaz" + peerAddress + "{%]M5W" + DurationFormat.detailedString(pending), 15, "{%]ZSx");
                    }
                    timer.schedule(pending, wakeTask);
                    return false;
                }
            }
            if (environment.pending.remove(peerAddress) == this) {
                environment.pending.remove(peerAddress);
            }
            state = 10007;
            if (channel != null) {
                channel.close();
            }
            return true;
        }
    }

    /**
     * Package-level entry points for other classes in the package.
     */
    static boolean tryFinishOf(MultiSlotChannel target, boolean empty)
    {
        return target.tryFinish(empty);
    }

    static boolean checkCodeOf(MultiSlotChannel target, int code)
    {
        return target.applyState(code);
    }

    /**
     * Null until run() creates it when built from an address.
     */
    FramedChannel channel;
    /**
     * Slot 0 holds the session for non-negative ids; slot x holds the one for id -x.
     */
    private FramedChannel slots[];
    /**
     * Upper bound on the slot array length; 65535 unless a slot 0 registration lowered it.
     */
    private int slotLimit;
    private final Monitor lock;
    /**
     * handle answers unsigned ids at or above this value that have no session; releaseSlot lowers
     * it, and freeing slot 0 resets it from the slot cap.
     */
    private int freeIdLimit;
    public final Runnable wakeTask;
    private final SocketSystem environment;
    private final ChannelAddress peerAddress;
    /**
     * True only when built from an established connection.
     */
    private final boolean initiator;

    /**
     * Starts from an address with no channel; submitting itself to the timer makes run() create
     * the channel.
     */
    MultiSlotChannel(ConnectionContext context, ChannelAddress connection)
    {
        super(context.config);
        channel = null;
        slots = new FramedChannel[4];
        slotLimit = 65535;
        lock = Monitor.monitorOf(this);
        freeIdLimit = 65533;
        wakeTask = new IdleCloseTask(this);
        environment = context.owner;
        peerAddress = connection;
        initiator = false;
        timer.submit(this);
    }
}
