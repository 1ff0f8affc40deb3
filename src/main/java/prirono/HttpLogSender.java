package prirono;

import prirono.collections.util.RingDeque;
import prirono.util.BooleanFlag;
import prirono.util.ByteSequence;
import prirono.util.Backoff;
import prirono.util.DynamicByteBuffer;
import prirono.util.BinaryUtil;
import prirono.util.LinearSequence;
import prirono.util.Counter;
import prirono.util.SignalEvent;
import prirono.util.StringFormat;
import prirono.util.XmlValues;
import prirono.util.xml.AbstractXmlNode;

/**
 * Background session that uploads queued log data over HTTP to a list of servers and reconnects
 * with backoff. It shuts down its Program only when it created one.
 */
public final class HttpLogSender extends AbstractLogSender  {
    private static final Counter idCounter = new Counter();
    private final BooleanFlag running;
    private final Monitor batchLock;
    private final DynamicByteBuffer chunkBuffer;
    private StreamTransfer transfer;
    private final Program program;
    private final boolean ownsProgram;
    private HostPort2 serverAddress;


    /**
     * Sends up to totalPending items in rounds. Each round writes chunks, copies them into a fresh
     * upload buffer and posts it. The loop stops when a round writes nothing or no response body
     * comes back.
     */
    private void sendBatch(int totalPending) {
        int sent = 0;
        Log2.log((Object) ("{%]G8B" + totalPending + "{%]dBy" + System.currentTimeMillis()), 20, "{%]WYj");

        while (sent < totalPending) {
            // While closing, it reconnects first and abandons the batch if that fails.
            if (this.state.closing) {
                Log2.log((Object) "{%]Dmw", 20, "{%]WYj");
                if (!this.trySendNext()) {
                    return;
                }
            }

            DynamicByteBuffer uploadBuf = new DynamicByteBuffer(1024);
            this.chunkBuffer.reset();
            int roundSize = this.writeChunks(totalPending - sent, this.chunkBuffer, this.seq.increment());
            if (roundSize == 0) {
                break;
            }

            sent += roundSize;
            StreamCopier.copyStream(uploadBuf, this.chunkBuffer, (byte)1);
            // Uploads above 4194304 bytes are only logged; they are still sent.
            if (uploadBuf.writeCount() > 4194304) {
                Log2.log((Object) ("{%]rx4" + uploadBuf.writeCount()), 12, "{%]WYj");
            }

            if (this.readResponse(uploadBuf) == null) {
                break;
            }

            // A successful post pauses the session, marks the buffer with the current time and
            // empties priorityQueue.
            this.state.paused = true;
            this.state.buffer.getAndSet(clock.currentTime());
            while (!this.priorityQueue.isEmpty()) {
                LogRecordPacket item = (LogRecordPacket)this.priorityQueue.removeFirst();
            }
        }
    }


    /**
     * Connect loop. Each pass refreshes the server list and keeps the previous outputs when the
     * lookup gives none. It then sends a hello request with sequence header "0" to each candidate.
     * It succeeds on a 200 from a recognised log server.
     */
    private boolean trySendNext() {
        Backoff backoff = new LinearSequence(100, 2.0, 5000.0, 900000.0);
        int retried = 0;
        DynamicByteBuffer basePayload = this.buildHelloPacket();

        while (true) {
            Url[] servers = this.fetchServers(this.state.inputs);
            if (servers != null && servers.length != 0) {
                this.state.outputs = servers;
            }

            if (this.state.outputs.length != 0) {
                RingDeque queue = this.buildChunkList();

                while (true) {
                    for(int i = 0; i < queue.size(); ++i) {
                        Url url = (Url)queue.get(i);
                        Log2.log("{%]NLT" + url, 20, "{%]WYj");

                        HttpRequestHeader httpRequest = this.buildRequest(basePayload);
                        httpRequest.setHeader(HeaderNames.sequenceHeader, "0");
                        HttpResponse response = this.fetch(url, httpRequest);
                        if (response != null) {
                            long timeBefore = clock.currentTime();
                            boolean syncedBefore = clock.isReady4();
                            // Only 200 and 302 are followed up; any other status moves on to the
                            // next server.
                            if (response.getStatusCode() != 200 && response.getStatusCode() != 302) {
                                Log2.log("{%]cEl" + url + "{%]aP9" + response.getStatusCode(), 20, "{%]WYj");
                            } else if (!LogUtil.isOwnLog(response)) {
                                Log2.logNoSpam(url + "{%]rXn" + "\n{%]ZBj" + response + "{%]ZBl", 10, "{%]WYj", "{%]bQs");
                            } else {
                                if (response.getStatusCode() != 302) {
                                    this.logConnectResult(url, response.getDate(), timeBefore, syncedBefore);
                                    String hostHeader = response.getHeaderValue(HttpHeaderName.host);
                                    if (hostHeader != null)
                                        try {
                                            this.serverAddress = HostPort2.parse(hostHeader);
                                        } catch (Exception e) {
                                            Log2.log(e, "{%]e+4", 12, "{%]WYj");
                                        }

                                    this.applyServerSession(response);
                                    this.seq.getAndSet(0);
                                    // Success clears paused and closing so the run loop resumes
                                    // normal sending.
                                    this.state.activeSlot = url;
                                    this.state.paused = false;
                                    this.state.closing = false;
                                    this.state.connectedAt = clock.currentTime();
                                    this.state.connected = true;
                                    return true;
                                }

                                Url redirectUrl = XmlValues.parseUrlOr(response.getHeaderValue(HttpHeaderName.location), (Url) null);
                                if (redirectUrl == null) {
                                    Log2.log((Object) ("{%]+2h" + url + "{%]JUO" + response), 5, "{%]WYj");
                                } else {
                                    Url[] redirectServers = this.fetchServers(new Url[]{redirectUrl});
                                    for(int j = 0; j < redirectServers.length; ++j) {
                                        // Redirect targets go right after the current entry and
                                        // are tried next in the same pass. Servers already listed
                                        // are not added again.
                                        if (!queue.containsKey(redirectServers[j])) {
                                            queue.insert(i + 1, redirectServers[j]);
                                        }
                                    }
                                }
                            }
                        }
                    }

                    long delay = backoff.next();
                    Log2.log((Object) ("{%]PB4" + delay + "{%]hfN{%]CDf{%]Adb"), 20, "{%]WYj");
                    if (!this.scheduleRetry(delay)) {
                        // A refused wait allows exactly one extra pass, and only when stallFlag is
                        // set.
                        if (retried == 0 && this.stallFlag.get()) {
                            retried = 1;
                            continue;
                        }

                        return false;
                    }
                }
            }

            long delayMs = backoff.next();
            Log2.log((Object) ("{%]PB4" + delayMs + "{%]cOO" + StringFormat.objectArrayToString(this.state.inputs)), 20, "{%]WYj");
            if (this.scheduleRetry(delayMs)) {
                continue;
            }

            if (retried != 0 || !this.stallFlag.get()) {
                return false;
            }

            retried = 1;
        }
    }


    @Override
    public void runTask() {
        if (this.state.inputs != null && this.state.inputs.length != 0) {
            Log2.recordLevel(12);
            if (this.trySendNext()) {
                Log2.log((Object) ("{%]ZfH{%]CDf{%]qOz" + this.state.activeSlot.getHost() + "{%]uKY"), 12, "{%]WYj");

                int totalPending;
                int waitMs;
                while (this.running.get()) {
                    synchronized (this.lock) {
                        if (!this.state.ready) {
                            // The wait is capped at 3600000 ms, one hour.
                            waitMs = Math.min(3600000, this.state.pending.value());
                            this.lock.timedWait(waitMs);
                        }

                        totalPending = this.queue.size();
                    }

                    if (this.state.closing) {
                        Log2.log((Object) "{%]Dmw", 20, "{%]WYj");
                        this.trySendNext();
                    } else if (this.needsReconnect(totalPending)) {
                        synchronized (this.lock) {
                            // Reading the size again under the lock includes items added since the
                            // wait.
                            totalPending = this.queue.size();
                            this.state.level = 101;
                        }

                        this.sendBatch(totalPending);
                    }
                }

                Log2.log((Object) "{%]Tdx{%]CDf", 15, "{%]WYj");
                synchronized (this.lock) {
                    totalPending = this.queue.size();
                }

                // After running is cleared, one final batch flushes what is left before finishing.
                this.sendBatch(totalPending);
                this.finish();
            } else {
                Log2.log((Object) ("{%]qr7{%]CDf{%]+Wk{%]VmV" + StringFormat.objectArrayToString(this.state.inputs) + "\n{%]6CU" + this.queue.size()), 10, "{%]WYj");
                this.finish();
            }
        } else {
            Log2.log((Object) "{%]SP+", 5, "{%]WYj");
            this.transfer.addListener(new NoOpLogger());
            this.finish();
        }

    }


    /**
     * Waits a randomised time based on delayMs plus 10 ms under batchLock, and onFlush can end the
     * wait early. Once running is cleared, it returns false without waiting.
     */
    private boolean scheduleRetry(long delayMs) {
        boolean scheduled = false;
        int waitMs = Math.max(0, (int)delayMs);
        synchronized (this.batchLock) {
            if (this.running.get()) {
                this.batchLock.timedWait(BinaryUtil.random.nextInt(waitMs) + 10);
                scheduled = true;
            }

            return scheduled;
        }
    }


    /**
     * clockOffset is the wall clock minus the time source. An active config gets its own started
     * Program, which finish shuts down; otherwise the host's Program is borrowed.
     */
    public HttpLogSender(AddressProvider config, StreamTransfer transfer, TimeSource2 timeSource, AbstractXmlNode telemetry) {
        super("HttpLogSnd", timeSource);
        this.running = new BooleanFlag(true);
        this.batchLock = Monitor.namedMonitor(this, "{%]Zjg");
        this.chunkBuffer = new DynamicByteBuffer(1024);
        this.transfer = transfer;
        this.state = new ConnectionState(config, timeSource);
        this.state.clockOffset = System.currentTimeMillis() - timeSource.currentTime();
        if (config.isActive()) {
            this.program = Program.create(config, "HttpSender_" + idCounter.increment(), 2);
            this.program.start(null);
            this.ownsProgram = true;
        } else {
            this.program = config.getExecutor();
            this.ownsProgram = false;
        }

        this.initParams(transfer.getSessionNumber(), config.getVersion(), transfer.getName(), "1208150");
        this.loadServerList(telemetry, config);
        Log2.log((Object) ("{%]CDf{%]I9S" + StringFormat.objectArrayToString(this.state.inputs)), 12, "{%]WYj");
    }


    /**
     * Runs the request on the program thread and blocks until the task signals. A missing response
     * is logged with the task's status, or else with the program status.
     */
    private HttpResponse fetch(Url url, HttpRequestHeader httpRequest) {
        HttpResponse[] responseBox = new HttpResponse[1];
        KeyedValue[] statusOut = new KeyedValue[1];
        SignalEvent fetchLatch = new SignalEvent();
        httpRequest.setHostHeader(url.getHost());
        httpRequest.setPath(url.getPath());
        ConnectionType stream = this.transfer.getStream();
        this.program.dispatch(false, new HttpFetchLauncher(this, url, stream, httpRequest, statusOut, responseBox), fetchLatch);
        fetchLatch.awaitSignal();
        if (responseBox[0] == null) {
            if (statusOut[0] == null) {
                Log2.logNoSpam("{%]1+P" + this.program.status(), 100, "{%]WYj", "{%]uYj");
            } else {
                Log2.logNoSpam("{%]OE6" + statusOut[0], 100, "{%]WYj", "{%]Y9b");
            }
        }

        return responseBox[0];
    }


    /**
     * Sets closing and ready and wakes the run loop, which then reconnects; running is left set.
     */
    @Override
    public void sync() {
        synchronized (this.lock) {
            this.state.closing = true;
            this.state.ready = true;
            this.lock.wakeOne();
        }
    }


    @Override
    public void close() {
        // Only the first call acts: it clears running, wakes pending retries and the run loop,
        // then calls waitFor five times with 1000 ms steps, or 3000 ms when stallFlag is set.
        if (this.running.getAndSet(false)) {
            Log2.log((Object) "{%]Ebq{%]CDf", 20, "{%]WYj");
            this.onFlush();
            this.flush();
            long waitStep = 1000L;
            if (this.stallFlag.get())
                waitStep = 3000L;

            long start = clock.currentTime();

            for(int i = 0; i < 5; ++i) {
                this.sleepFor(waitStep);
            }

            Log2.log((Object) ("{%]8my{%]CDf{%]iLB" + (clock.currentTime() - start) + "{%]RX+"), 15, "{%]WYj");
        }

    }


    private void finish() {
        this.running.getAndSet(false);
        // A borrowed Program is never shut down here.
        if (this.ownsProgram) {
            this.program.shutdown();
        }

    }


    /**
     * Resolves the servers on the program thread and returns null, not an empty array, when
     * nothing resolves.
     */
    private Url[] fetchServers(Url[] current) {
        SignalEvent latch = new SignalEvent();
        RingDeque outputs = new RingDeque();
        this.program.dispatch(false, new TaskLauncher(this, current, outputs), latch);
        latch.awaitSignal();
        Url[] resolved;
        if (outputs.size() == 0) {
            resolved = null;
        } else {
            resolved = new Url[outputs.size()];
            outputs.copyKeys(resolved);
        }

        return resolved;
    }


    /**
     * Posts the upload to the active server until a recognised 200 arrives, then returns its body.
     * 503, 403, 404, 302, an unrecognised 200 or a backoff at its maximum trigger a reconnect, and
     * a failed reconnect returns null.
     */
    private ByteSequence readResponse(DynamicByteBuffer httpRequest) {
        Backoff backoff = new LinearSequence(500, 2.0, 0.0, 1800000.0);
        boolean attemptDiscovery = true;

        while (true) {
            HttpRequestHeader httpReq = this.buildRequest(httpRequest);
            HttpResponse response = this.fetch(this.state.activeSlot, httpReq);
            boolean shouldDiscover;
            if (response != null) {
                int statusCode = response.getStatusCode();
                if (statusCode == 200) {
                    if (LogUtil.isOwnLog(response)) {
                        this.applyServerSession(response);
                        return response.getBodyStream();
                    }

                    Log2.log((Object) (this.state.activeSlot + "{%]IEw{%]o8p" + "\n{%]ZBj" + "\n" + response + "{%]ZBl" + "\n{%]YWI" + response.getBodyString()), 10, "{%]WYj");
                    shouldDiscover = true;
                } else {
                    shouldDiscover = false;
                }

                if (statusCode == 503 || statusCode == 403 || statusCode == 404 || statusCode == 302) {
                    shouldDiscover = true;
                }
            } else {
                shouldDiscover = false;
            }

            if (!attemptDiscovery) {
                return null;
            }

            // Once running is cleared, one forced reconnect is tried and the next failure returns
            // null.
            if (!this.running.get()) {
                shouldDiscover = true;
                attemptDiscovery = false;
            }

            if ((shouldDiscover || backoff.isExhausted()) && !this.trySendNext()) {
                break;
            }

            this.scheduleRetry(backoff.next());
        }

        return null;
    }


    @Override
    protected void onFlush() {
        // Wakes every wait in scheduleRetry so shutdown is not held up by backoff.
        synchronized (this.batchLock) {
            this.batchLock.wakeAll();
        }
    }


    @Override
    protected String getSessionId() {
        return (String)this.program.attributes().get("suav");
    }


    @Override
    public void flush() {
        synchronized (this.lock) {
            this.state.ready = true;
            this.lock.wakeOne();
        }
    }


    /**
     * Static access to the sender's program for code in the package.
     */
    static Program programOf(HttpLogSender sender) {
        return sender.program;
    }
}
