package prirono;

import prirono.client.ClientLog;
import prirono.collections.util.LinkedEntryList;
import prirono.collections.util.RingDeque;
import prirono.util.BooleanFlag;
import prirono.util.ByteSequence;
import prirono.util.DateTime;
import prirono.util.DynamicByteBuffer;
import prirono.util.Counter;
import prirono.util.LongCounter;
import prirono.util.StringFormat;
import prirono.HttpUtil;
import prirono.util.XmlValues;
import prirono.util.xml.AbstractXmlNode;
import prirono.util.xml.XmlAttributed;

/**
 * Base session thread for log delivery. Packets are queued under lock; packets above the current
 * level wait in a bounded overflow ring, and queued packets are encoded into POST bodies.
 */
public abstract class AbstractLogSender extends ManagedThread implements LogSink {

	protected ConnectionState state;
    protected ClientInfo info;
    protected final Counter    counter = new Counter();
    protected final Monitor lock = Monitor.namedMonitor(this, "{%]xSo");
    protected final LinkedEntryList queue = new LinkedEntryList();
    protected final RingDeque overflow = new RingDeque(400);
    protected int urgentCount = 0;
    protected final Counter seq = new Counter();
    protected final BooleanFlag stallFlag = new BooleanFlag(false);
    private final LongCounter idleTimer = new LongCounter(0L);
    private boolean errorReported = false;
    protected final LinkedEntryList priorityQueue = new LinkedEntryList();

    protected final TimeSource2 clock;

    public AbstractLogSender(String name, TimeSource2 clock) {
    	super(name);
    	this.clock = clock;
	}
    
    /**
     * Reads a level from the response header, or 100 when it doesn't parse. When state.queue.get
     * returns something other than that level, the queue and the overflow ring are drained and fed
     * back through write. Every pending packet is then filtered again against the new level.
     */
    protected final void applyServerSession(HttpMessage message) {
    	String value = message.getHeaderValue(HeaderNames.lLevelHeader);
    	if (value != null) {
            int newLevel = XmlValues.parseIntOr(value, 100);
            synchronized (this.lock) {
                if (this.state.queue.getAndSet(newLevel) != newLevel) {
                    Object[] queued = this.queue.toArray();
                    this.queue.clear();
                    Object[] parked = this.overflow.toArray();
                    this.overflow.clear();
                    // The code-8 message carrying the raw header value goes first, so it precedes
                    // every replayed packet; parked packets are replayed before the ones that were
                    // already queued.
                    this.write(new CodedMessage(clock, 8, value));
                    int i;
                    for(i = 0; i < parked.length; ++i) {
                        this.write((LogRecordPacket)parked[i]);
                    }

                    for(i = 0; i < queued.length; ++i) {
                        this.write((LogRecordPacket)queued[i]);
                    }
                }
            }

            // Level 0 clears ready outside the lock; needsReconnect then does not force a
            // reconnect for it.
            if (newLevel == 0) {
                this.state.ready = false;
            }
        }
    }
    
	/**
	 * Writes the client info, a one-off stop marker, then at most remaining queued packets, and
	 * returns how many packets were written. After the first packet the loop stops once the buffer
	 * passes 131072 bytes, so a single large packet is still sent.
	 */
	protected final int writeChunks(int remaining, DynamicByteBuffer buffer, int index) {
		info.setNr(index);
		info.encodeTo(buffer, this.state.bytesReceived);
		// The stopped flag is consumed here, so the stop marker goes into one body only.
		if (this.state.stopped) {
			this.state.stopped = false;
			new EncodedMessage(this.state.owner).encodeTo(buffer, 0L);
		}
		int i;
		for (i = 0; i < remaining && (i == 0 || buffer.writeCount() <= 131072); ++i) {
			LogRecordPacket packet;
			synchronized (this.lock) {
				if (this.queue.isEmpty()) {
					return i;
				}
				// Only the removal is locked; encoding happens outside so writers are not held up
				// by it. Each removal resets the idle counter.
				packet = (LogRecordPacket) this.queue.removeFirst();
				this.idleTimer.getAndSet(0L);
			}
			packet.encodeTo(buffer, this.state.bytesReceived);
		}
		return i;
	}

    /**
     * Runs with lock held when the queue already has more than 5000 entries. idle counts calls
     * since the last removal, and idle == 1 marks the first call of an overflow run. Once
     * stallFlag is set, the packet is not queued here at all.
     */
    private void queueWhenStalled(LogRecordPacket packet) {
        long idle = this.idleTimer.addAndGet(1L);
        if (idle == 1L && this.stallFlag.get()) {
            CodedMessage stalled = new CodedMessage(clock, 2);
            this.queue.addLast2(stalled);
            this.onFlush();
        }

        // An urgent packet (code 5 or below) is still queued, followed by a code-2 marker. The
        // stall flag is set and the next 50 writes bypass level filtering.
        if (!this.stallFlag.get() && (packet.getCode() & 127) <= 5) {
            this.queue.addLast2(packet);
            CodedMessage stalled = new CodedMessage(clock, 2);
            this.queue.addLast2(stalled);
            this.stallFlag.getAndSet(true);
            this.urgentCount = 50;
        } else if (!this.stallFlag.get()) {
            this.queue.removeFirst();
            this.queue.addLast2(packet);
            if (idle == 1L) {
                CodedMessage dropped = new CodedMessage(clock, 1);
                this.queue.addLast2(dropped);
            }
        }

    }
	
	/**
	 * Builds the POST header for one delivery. Debug mask headers appear only when debug flags are
	 * nonzero; the session id and update2 headers appear only when present.
	 */
	protected final HttpRequestHeader buildRequest(DynamicByteBuffer body) {
        HttpRequestHeader request = new HttpRequestHeader();
        request.setMethod("POST");
        request.setContentType("application/x-octolog");
        request.setHeader(HeaderNames.programTypeHeader, this.info.programType);
        request.setHeader(HeaderNames.versionHeader, this.info.version);
        request.setHeader(HeaderNames.senderHeader, "Prirono/4.0");
        request.setHeader(HeaderNames.platformHeader, new StringBuilder(String.valueOf(ClientLog.getSettings().getName())).append("/").append(ClientLog.getSettings().getVersion()).toString());
        String variant = state.owner.getVariant();
        if (variant != null && variant.length() != 0) {
            request.setHeader(HeaderNames.variantHeader, variant);
        }

        request.setHeader(HeaderNames.typeHeader, "1");
        request.setHeader(HeaderNames.clientHeader, this.info.client);
        long debugFlags = Log2.debugMask();
        if (debugFlags != 0L) {
            request.setHeaderLong(HeaderNames.lMaskVersionHeader, 1L);
            request.setHeaderLong(HeaderNames.lMaskHeader, debugFlags);
            request.setHeaderLong(HeaderNames.lMaskKeyHeader, this.info.client.hashCode());
        }

        String sessionId = this.getSessionId();
        if (sessionId != null) {
            request.setHeader(HeaderNames.suaVersionHeader, sessionId);
        }

        if (body != null) {
            request.setBodyObject((ByteSequence)body.toReadView());
            // The hash header is taken from the body buffer's hashCode.
            request.setHeaderLong(HeaderNames.hashHeader, body.hashCode());
        }

        request.setHeader(HeaderNames.sequenceHeader, String.valueOf(this.seq.value()));
        request.setHeader(HeaderNames.serverNumberHeader, String.valueOf(this.counter.value()));
        request.setDateHeader(SystemClock3.wallClockMillis());
        String update = state.owner.getAddressOverride("update2", true, true);
        if (update != null) {
            request.setHeader(HeaderNames.update2Header, HttpUtil.encodeUrl(update));
        }

        return request;
    }
	
    /**
     * Parses the comma-separated "servers" attribute into Urls, logging and skipping entries that
     * don't parse. With the attribute absent or no valid entry, the inputs come from the address
     * provider instead.
     */
    protected final void loadServerList(AbstractXmlNode node, AddressProvider addressProvider) {
        Url[] servers = null;
        String list = XmlValues.getStringOr((XmlAttributed) node, "servers", (String)null);
        Url[] inputs;
        if (list != null) {
            RingDeque parsed = new RingDeque();
            String[] parts = StringFormat.split(list, ',', false);

            Url server;
            for(int i = 0; i < parts.length; ++i) {
                server = XmlValues.parseUrlOr(parts[i], (Url)null);
                if (server != null) {
                    parsed.add(server);
                } else {
                    Log2.log((Object) ("{%]PV1" + parts[i]), 138, "{%]3za");
                }
            }

            if (parsed.size() != 0) {
                servers = new Url[parsed.size()];
                parsed.copyKeys(servers);
            } else {
                Log2.log((Object) "{%]hDq", 5, "{%]3za");
            }
        }

        inputs = servers == null ? LogUtil.createSinks(addressProvider) : servers;
        this.state.inputs = inputs;
    }
	
	/**
	 * Decides whether the next cycle reconnects. Any one of these triggers it: the queue has
	 * reached retryQueue; an urgent backlog (level below 20) has waited longer than pending; more
	 * than an hour has passed since the last send; or ready or closing is set.
	 */
	protected final boolean needsReconnect(int queued) {
        long now = this.clock.currentTime();
        long sinceLast = now - this.state.buffer.getValue();
        // getAndSet(true) makes this fire once per state: 30 s after creation the thresholds
        // become 750 packets and 60000 ms.
        if ((now - this.state.createdAt) > 30000L && !this.state.throttle.getAndSet(true)) {
            Log2.log((Object) "{%]NnM", (String)null, 20, "{%]3za");
            this.state.retryQueue.getAndSet(750);
            this.state.pending.getAndSet(60000);
        }

        boolean reconnect = false;
        if (queued >= this.state.retryQueue.value()) {
            reconnect = true;
        }

        if (queued != 0 && this.state.level < 20 && sinceLast > this.state.pending.value()) {
            reconnect = true;
        }

        // After 3600000 ms (one hour) without a send, a keep-alive is queued if nothing else is
        // waiting, provided the level admits its code or debug flags are on.
        if (sinceLast > 3600000L) {
            if (queued == 0) {
                LogRecordPacket keepAlive = new CodedMessage(clock, 0, "");
                if (this.state.queue.value() >= keepAlive.getCode() || Log2.debugMask() != 0L) {
                    this.write(keepAlive);
                }
            }

            reconnect = true;
        }

        // ready is cleared here, so a ready signal forces exactly one reconnect.
        if (this.state.ready || this.state.closing) {
            this.state.ready = false;
            reconnect = true;
        }

        return reconnect;
    }
	
	/**
	 * Low 7 bits of the code are the level; bit 8192 forces the packet past filtering. urgentCount
	 * drops by one per write, under the lock, until it reaches zero.
	 */
	@Override
	public final void write(LogRecordPacket packet) {
        int code = packet.getCode() & 127;
        boolean forced = (packet.getCode() & 8192) == 8192;
        synchronized(this.lock) {
            if (urgentCount > 0) {
                urgentCount--;
            }
            // packets above the current level are parked in the bounded overflow ring
            if (this.urgentCount == 0
            		&& code > this.state.queue.value() && !forced) {
                // The ring holds at most 400 packets, and the oldest is evicted first.
                if (this.overflow.size() >=  400) {
                    this.overflow.removeFirst();
                }

                this.overflow.addLast(packet);
                return;
            }

            // An urgent or forced packet first moves every parked packet into the queue, so they
            // keep their order ahead of it.
            if (code <= 5 || forced) {
                for (int i = 0; i < this.overflow.size(); ++i) {
                     this.enqueuePacket((LogRecordPacket)this.overflow.get(i));
                }
                this.overflow.clear();
            }
        }
        this.enqueuePacket(packet);
    }
	
	protected final void initParams(long clientId, String programType, String version, String name) {
		this.info = new ClientInfo(clientId, programType, version, name);
	}

    /**
     * Sorted copy of the outputs. When paused, the active slot is swapped to the front, provided
     * it is present and not already first.
     */
    protected final RingDeque buildChunkList() {
        RingDeque chunks = new RingDeque(this.state.outputs, true);
        chunks.sort();
        int activeIndex = chunks.indexOf(this.state.activeSlot);
        if (activeIndex > 0 && this.state.paused){
            chunks.set(activeIndex, chunks.get(0));
            chunks.set(0, this.state.activeSlot);
        }
        return chunks;
    }
	
	/**
	 * With a server time, the offset is server epoch minus local time, e.g. 1000500 − 1000000 =
	 * 500 ms, stored in bytesReceived. Without one, or on a fallback, the offset becomes clock
	 * minus default clock. errorReported makes that fallback assignment happen only once.
	 */
	protected final void logConnectResult(Url address, DateTime dateTime, long localTime, boolean fallback) {
        if (dateTime == null) {
            Log2.log((Object) ("{%]KKn" + address), 10, "{%]3za");
            if (!this.errorReported && !fallback) {
                Log2.log((Object) ("{%]bmw" + this.state.bytesReceived), 10, "{%]3za");
            } else if (!this.errorReported) {
                this.errorReported = true;
                this.state.bytesReceived = clock.currentTime() - TimeSource2.SYSTEM_TIME.currentTime();
            }
        } else {
            long offset = dateTime.epochMillis - localTime;
            if (!this.errorReported && !fallback) {
                Log2.log((Object) ("{%]cEl" + address + "{%]+kA" + dateTime + "{%]ZAW\n{%]vTL" + UnitFormatter.format(offset, 32) + "{%]2Jm"), 20, "{%]3za");
                this.state.bytesReceived = offset;
            } else {
                Log2.log((Object) ("{%]cEl" + address + "{%]+kA" + dateTime + "{%]ZAW\n{%]0le" + UnitFormatter.format(offset, 32) + "{%]ES9"), 20, "{%]3za");
                if (!this.errorReported) {
                    this.errorReported = true;
                    this.state.bytesReceived = clock.currentTime() - TimeSource2.SYSTEM_TIME.currentTime();
                }
            }
        }
    }
	
    /**
     * Queues one packet under lock. Above 5000 entries it hands off to queueWhenStalled instead.
     * state.level keeps the lowest code seen.
     */
    protected final void enqueuePacket(LogRecordPacket packet) {
        int code = packet.getCode() & 127;
        int queued = 0;
        synchronized(this.lock) {
            if (this.queue.size() > 5000) {
                this.queueWhenStalled(packet);
                return;
            }

            if (code <= 5) {
                this.stallFlag.getAndSet(true);
                this.urgentCount = 50;
            }

            this.queue.addLast2(packet);
            queued = this.queue.size();
            this.idleTimer.getAndSet(0L);
            this.state.level = Math.min(this.state.level, code);
        }

        // Wake-ups run outside the lock, when the queue passes retryQueue or the packet is urgent.
        if (queued > this.state.retryQueue.value()) {
            this.flush();
        }

        if (code <= 5) {
            this.flush();
        }

    }

    /**
     * Hello body: client info with number 0, plus a code-3 message when a slot is active and
     * paused. It is then copied through StreamCopier with mode 1 into a buffer sized to the
     * written bytes.
     */
    protected final DynamicByteBuffer buildHelloPacket() {
        DynamicByteBuffer hello = new DynamicByteBuffer(1024);
        this.info.setNr(0L);
        this.info.encodeTo(hello, this.state.bytesReceived);
        if (this.state.activeSlot != null && this.state.paused){
            new CodedMessage(clock, 3).encodeTo(hello, this.state.bytesReceived);
        }

        DynamicByteBuffer packed = new DynamicByteBuffer(hello.writeCount());
        StreamCopier.copyStream(packed, hello, (byte)1);
        return packed;
    }
    
    protected abstract void onFlush();

    protected abstract String getSessionId();
}
