/*
 * Sender that tracks items in flight in a singly linked list of LayoutBox nodes (head, tail and a
 * cursor) and keeps counts of bytes and items. It paces sending with a RateController taken from
 * the shared AveragingEstimator once tryConnect succeeds. enqueue appends a node and may call
 * drain. acknowledge removes the node, feeds the pacer timing and round-trip samples, and
 * reschedules. drain walks the list, marks nodes past their deadline as visible and defers their
 * items to conn, and ends the sender with a timeout outcome if the head is too old. Times are int
 * milliseconds relative to startTime, and onStop clears the list and checks that the counts return
 * to zero.
 */
package prirono;

public abstract class WindowedSender extends SequentialTaskRunner
{
	private static final KeyedValue inactiveError = ProxyError.create(40125, "inactive connection");
	private static final KeyedValue lostInterestError = ProxyError.create(40125, "All pending items lost interest");
	RateController pacer;
	final TaskScheduler conn;
	public final AveragingEstimator context;
	int timeoutBudget;
	private int baseDelay;
	public NamedEntry listener = null;
	private int bytesInFlight = 0;
	int stallCount;
	private int itemCount = 0;
	/**
	 * Reset to 0 when an item is enqueued in the same millisecond as the tail, incremented
	 * otherwise, and reported as stats.singlets.
	 */
	int failCount = 8;
	private final int[] rttSamples = new int[20];
	private final int[] sizeSamples = new int[20];
	/**
	 * Starts at -10, so the first nine samples are ignored and the tenth fills every slot. After
	 * that the index moves backwards and wraps: 0, 19, 18, and so on.
	 */
	private int sampleIndex = -10;
	int activeCount;
	int sentCount;
	boolean sending;
	private long startTime;
	int timeout;
	private LayoutBox head;
	private LayoutBox tail;
	private LayoutBox cursor;
	private StatCounters stats;
	private final Runnable timerTask2 = new PendingCallback(this);
	static void drainAt(WindowedSender listener, int delay)
	{
		listener.drain(delay);
	}
	private int elapsed()
	{
		// Milliseconds since tryConnect set startTime, cast to int.
		return (int)(timer.nowMillis() - startTime);
	}
	final int estimateDelay(int size)
	{
		return baseDelay + pacer.scaled(size);
	}
	private void resetBudget()
	{
		stallCount = 0;
		baseDelay = 3600000;
		timeoutBudget = 3600000;
	}
	/**
	 * Scans from head to find the predecessor; the state check fails if the node is not in the
	 * list. When the node is both head and tail, prev stays null and tail becomes null.
	 */
	private void unlink(LayoutBox node)
	{
		LayoutBox prev = null;
		if (head == node)
			head = node.next;
		else
		{
			prev = head;
			while (prev != null)
			{
				if (prev.next == node)
				{
					prev.next = node.next;
					break;
				}
				prev = prev.next;
			}
			Preconditions.checkState(prev != null);
		}
		node.next = null;
		if (tail == node)
			tail = prev;
	}
	private void removeItem(QueueItem item, LayoutBox linkage)
	{
		// The cursor is moved off the node before it is unlinked, so it never points at a removed
		// node.
		if (cursor == linkage)
		{
			advanceCursor();
		}
		unlink(linkage);
		linkage.owner = null;
		bytesInFlight -= linkage.height;
		itemCount--;
		item.count--;
		conn.cancel(item);
	}
	final void enqueue(QueueItem item, boolean instant)
	{
		// drain only when there was no tail or the tail has already timed out
		boolean passive = true;
		int size = item.getWireSize();
		sending = true;
		timeoutBudget += this.addDelay(size);
		stallCount = 0;
		int nowMs = this.elapsed();
		// A tail that is not yet visible means drain has already scheduled its own timer, so drain
		// is not called again here.
		if (tail != null && !tail.visible)
			passive = false;
		if (tail != null && tail.width == nowMs)
			failCount = 0;
		else
			failCount++;

		LayoutBox linkage;
		advanceCursor();
		advanceCursor();
		// Reuses a link of the item that has no owner; otherwise a new ChainLink is created.
		linkage = item.findLink(null);
		if (linkage == null)
		{
			linkage = new ChainLink(item);
		}
		// height holds the wire size and width the enqueue time. visible stays false until drain
		// decides the node has timed out.
		linkage.height = size;
		linkage.width = nowMs;
		linkage.owner = this;
		linkage.visible = false;
		linkage.layout(tail);
		this.appendTail(linkage);
		bytesInFlight += size;
		itemCount++;
		if (stats != null)
			this.updateStats();
		item.count++;
		if (instant)
		{
			this.handle(item);
		}
		if (passive)
		{
			this.drain(nowMs);
		}
	}

	private void drain(int nowMs)
	{
		if (!isActive())
			return;
		// With nothing in flight: before the idle timeout, a timer is armed for it. After it, the
		// sender fails as inactive if conn has other children. Otherwise, if the pacer check
		// fails, the sender waits a further 60000 ms and then resets the pacer.
		if (itemCount == 0)
		{
			if (nowMs < timeout)
			{
				long nextUpdateTicks = startTime + timeout;
				timer.scheduleAt(nextUpdateTicks, 5000, timerTask2);
			}
			else
			{
				if (conn.hasMultipleChildren())
				{
					Log2.log(this + "{%]eLI", 15, conn.name);
					adoptOutcome(inactiveError);
				}
				else if (!pacer.check(0))
				{
					if (nowMs < timeout + 60000)
						timer.schedule(60000L, timerTask2);
					else
						this.reset();
				}
			}
			return;
		}
		int timeoutMs = Integer.MAX_VALUE;
		// Example: minStep 200 and window 300 give drainRange 300, softMax max(1000, 600) = 1000,
		// and a head limit of endMs + max(3000, 900) = endMs + 3000.
		int drainRange = Math.max(pacer.minStep, pacer.window);
		int softMax = Math.max(1000, drainRange * 2);
		LayoutBox previous = null;
		LayoutBox window = head;
		while (window != null)
		{
			QueueItem drainedItem = window.createLayout();
			if (drainedItem.count <= 0)
				Preconditions.checkStateMessage(false, "{%]YPP" + drainedItem);
			// Each node is laid out again after its predecessor, and the cursor follows the walk.
			window.layout(previous);
			if (cursor == previous)
				cursor = window;
			int endMs = window.end();
			// For a hidden node, the walk stops at the first one still before its deadline, and
			// later nodes are not checked. A node past its deadline gets limit++, becomes visible
			// and is handed to conn to be retried.
			if (!window.visible)
			{
				int deadline = endMs + softMax;
				if (nowMs < deadline)
				{
					timeoutMs = Math.min(deadline, timeoutMs);
					break;
				}
				drainedItem.limit++;
				window.visible = true;
				if (stats != null)
					stats.timeouts.moveBy(1L);
				conn.deferUntilReady(drainedItem);
			}
			// Reached for the head only once it is visible. If the head is too old, the timeout
			// outcome is queued and no timer is armed.
			if (window == head)
			{
				timeoutMs = endMs + Math.max(3000, drainRange * 3);
				if (nowMs >= timeoutMs)
				{
					Log2.log(drainedItem + "{%]ZbE" + (nowMs - window.width) + "{%]G5B" + this + "{%]CFU",
							12, conn.name);
					timer.submit(createRunnableFor(TaskTypes.timeoutOutcome));
					return;
				}
			}
			previous = window;
			window = window.next;
		}
		// When nothing set a deadline, no timer is armed.
		if (timeoutMs != Integer.MAX_VALUE)
		{
			timer.scheduleAt(startTime + timeoutMs, 100, timerTask2);
		}
	}
	final void checkIdle()
	{
		if (itemCount == 0 && isActive())
			scheduleTimeout(this.elapsed());
	}
	private void scheduleTimeout(int nowMs)
	{
		if (!isConnected())
		{
			// Example: getTimeout 20000, scaled capacity 1000, minStep 200, weight 0 and nowMs
			// 5000 give timeout = 20000 - 1000 - 200 + 0 + 5000 = 23800.
			timeout = getTimeout() - pacer.scaled(conn.capacity) - pacer.minStep + context.computeWeight() + nowMs;
			timer.scheduleAt(startTime + timeout, 5000, timerTask2);
		}
	}
	private void updateStats()
	{
		stats.pendingBytes.moveBy(bytesInFlight);
		Preconditions.checkState(itemCount >= 0);
		// In state 10002 the pending items are reported as -1 - itemCount rather than itemCount.
		if (state == 10002)
			stats.pendingItems.moveBy(-1 - itemCount);
		else
			stats.pendingItems.moveBy(itemCount);
		stats.singlets.moveBy(failCount);
	}
	protected final void attachStats(RouteHandle stats)
	{
		if (this.stats == null)
			this.stats = new StatCounters(stats);
	}
	protected final void onFlowControl(int itemHintCount, int sizeHint)
	{
	}
	public final void acknowledge(QueueItem item, int size, boolean isPrimary)
	{
		LayoutBox linkage = item.findLink(this);
		// An item that is not linked to this sender is logged and ignored.
		if (linkage == null)
		{
			Log2.log("{%]TIm" + item + "{%]ao5" + this, 5, conn.name);
			return;
		}
		int time = this.elapsed();
		sentCount++;
		// The first primary acknowledgement tells the context through onRemove. A non-primary one
		// sends the item back to conn to be retried instead of reporting it ready.
		if (isPrimary)
		{
			if (activeCount == 0)
				context.onRemove(this);
			activeCount++;
			conn.notifyReady(item, size);
		}
		else
			conn.deferUntilReady(item);
		this.removeItem(item, linkage);
		// In state 10002, once the last node is gone, task 40120 is queued and pacer and timers
		// are not updated.
		if (state == 10002 && tail == null)
		{
			Log2.log(this + "{%]TJm", 15, conn.name);
			timer.submit(createTaskFor(40120));
		}
		else
		{
			pacer.adjust(linkage.width, size, time);
			this.sampleRtt(size);
			context.cachedResult = null;
			// An empty list resets the pacer's time offset and arms the idle timeout; otherwise
			// the remaining nodes are drained.
			if (itemCount == 0)
			{
				pacer.resetTimeOffset(time);
				this.scheduleTimeout(time);
			}
			else
			{
				this.advanceCursor();
				this.drain(time);
			}
			conn.requestTick();
		}
		if (stats != null)
		{
			stats.bandwidthEst.moveBy(pacer.period());
			stats.latencyEst.moveBy(pacer.minStep);
			stats.noiseEst.moveBy(pacer.window);
			stats.runlength.moveBy(pacer.tick);
			stats.doneBytes.moveBy(size);
			this.updateStats();
		}
	}
	private void sampleRtt(int size)
	{
		int sampleActual = pacer.minStep, totalBytes = 0;
		if (sampleIndex < 0)
		{
			sampleIndex++;
			if (sampleIndex == 0)
				for (int i = 0; i < rttSamples.length; i++)
					rttSamples[i] = sampleActual;
			else
				return;
		}
		else
		{
			// The delta compares the current minStep with the value stored in the same slot 20
			// samples ago, and deltas under 100 are ignored.
			int sampleDelta = sampleActual - rttSamples[sampleIndex];
			rttSamples[sampleIndex] = sampleActual;
			sizeSamples[sampleIndex] = size;
			if (--sampleIndex < 0)
				sampleIndex = rttSamples.length - 1;
			if (sampleDelta < 100)
				return;
			for (int i = 0; i < sizeSamples.length; i++)
				totalBytes += sizeSamples[i];
			// scaled by 2^32
			double period = 4294967296.0 * sampleDelta / totalBytes;
			if (period > 1)
			{
				int newPeriod = (int)(period * 3 / 2) + pacer.scale;
				if (newPeriod > pacer.scale && newPeriod < 1800000000)
					pacer.setEstimate(newPeriod);
			}
		}
	}
	protected final boolean abandonIfStale()
	{
		// While not connected, any unfinished item that is not done returns false. If the only
		// unfinished items are done, the sender fails with lostInterestError and returns true.
		// While connected it returns true.
		if (!isConnected())
		{
			int doneCount = 0;
			LayoutBox node = head;
			while (node != null)
			{
				QueueItem item = node.createLayout();
				if (!item.isFinished())
				{
					if (item.done)
						doneCount++;
					else
						return false;
				}
				node = node.next;
			}
			if (doneCount > 0)
			{
				Log2.log(this + "{%]ZBf" + doneCount + "{%]5Cq", 15, conn.name);
				adoptOutcome(lostInterestError);
				return true;
			}
			return false;
		}
		return true;
	}
	public final void send(QueueItem item)
	{
		this.acknowledge(item, item.getWireSize(), true);
	}
	final void updateWindow()
	{
		if (!hasConnection())
		{
			this.resetBudget();
			return;
		}
		this.advanceCursor();
		// Too many pending items compared with completed sends reset the budget; with sentCount 0,
		// three pending items are enough.
		if (itemCount >= sentCount * 3 + 3)
		{
			this.resetBudget();
			return;
		}
		int nowMs = this.elapsed();
		int arrivalBound, tailStart;
		if (tail == null)
		{
			arrivalBound = pacer.current();
			tailStart = pacer.offset;
		}
		else
		{
			arrivalBound = tail.end();
			tailStart = tail.x;
		}
		if (stats != null)
			stats.runlengthT.moveBy(nowMs - tailStart);
		if (head == null || nowMs <= head.end() + pacer.minStep + pacer.window)
		{
			int timeoutMs;
			// Example: arrivalBound 1200, nowMs 1000, window 100 and scaled capacity 150 give
			// timeoutMs min(500, 350) = 350, headroom 200, timeoutBudget -150 and baseDelay
			// minStep + 300.
			if (nowMs - tailStart < 10000)
			{
				timeoutMs = Math.min(500, pacer.window * 2 + pacer.scaled(conn.capacity));
			}
			else
			{
				// Once the tail started 10000 ms or more ago, 50 ms is added to the arrival bound
				// and no time is held back.
				arrivalBound += 50;
				timeoutMs = 0;
			}
			int headroom = Math.max(0, arrivalBound - nowMs);
			timeoutBudget = headroom - timeoutMs;
			baseDelay = pacer.minStep + headroom + pacer.window * 1;
			if (pacer.check(itemCount))
				stallCount++;
			else
				stallCount = 0;
		}
		else
			this.resetBudget();
	}
	protected int getTimeout()
	{
		return 20000;
	}
	protected abstract void handle(QueueItem item);
	final int addDelay(int size)
	{
		// The scaled size plus one is added to baseDelay and returned, and enqueue also adds it to
		// timeoutBudget.
		size = pacer.scaled(size) + 1;
		baseDelay += size;
		return size;
	}
	private void advanceCursor()
	{
		LayoutBox node;
		// Moves one node forward and lays it out after its predecessor. At the end of the list, or
		// when there is no cursor, it starts again at head.
		if (cursor != null && (node = cursor.next) != null)
		{
			node.layout(cursor);
			cursor = node;
		}
		else
		{
			cursor = head;
			if (cursor != null)
				cursor.layout(null);
		}
	}
	private void appendTail(LayoutBox node)
	{
		Preconditions.checkArgument(node.next == null);
		if (tail == null)
			head = tail = node;
		else
			tail = tail.next = node;
	}
	final boolean canAccept(QueueItem item)
	{
		// An item can be linked to this sender only once.
		return this.isOpen() && item.findLink(this) == null;
	}
	public final boolean isOpen()
	{
		return this.hasConnection() || state == 10006;
	}
	public final void resume()
	{
		if (state == 10006)
		{
			swapMode(10000);
			conn.requestTick();
		}
	}
	public final void suspend()
	{
		if (this.hasConnection())
		{
			swapMode(10006);
			timeoutBudget = 3600000;
		}
	}
	public final void close3()
	{
		// With nothing in flight the sender ends at once with 40120; otherwise it enters 10002 and
		// acknowledge ends it when the tail empties.
		if (isActive())
		{
			conn.activeChildren = null;
			if (tail == null)
				applyState(40120);
			else
				swapMode(10002);
			timeoutBudget = 3600000;
		}
	}
	public final RateController getPacer()
	{
		// A failed tryConnect applies 40125, but the current pacer field is still returned.
		if (!this.tryConnect())
			applyState(40125);
		return pacer;
	}
	public final boolean tryConnect()
	{
		// Allowed only while no pacer is held. When not active, it only notifies the context and
		// returns true without taking a pacer.
		Preconditions.checkState(pacer == null);
		if (!isActive())
			context.onActive(true);
		else if (conn.hasCapacity() && context.accepts(this))
		{
			swapMode(10000);
			pacer = context.takeResult();
			startTime = timer.nowMillis();
			conn.addChild(this);
			this.scheduleTimeout(0);
		}
		else
		{
			Log2.log(this + "{%]uXL", 15, conn.name);
			return false;
		}
		return true;
	}
	private void reset()
	{
		// Gives the pacer back to the context, takes a fresh one, and restarts the ten-sample
		// warm-up.
		context.accumulate(pacer);
		pacer = context.takeResult();
		sampleIndex = -10;
		sending = false;
	}
	@Override
	protected final void onInit()
	{
	}
	@Override
	protected void onStop()
	{
		timer.cancel(timerTask2);
		if (pacer != null)
		{
			// The names are swapped, but the values reach onFlowControl in parameter order: item
			// count first, bytes in flight second.
			int sizeHint = itemCount, hintedItemCount = bytesInFlight;
			if (itemCount != 0)
			{
				this.onFlowControl(sizeHint, hintedItemCount);
				if (activeCount == 0)
					context.onActive(false);
				Log2.log(this + "{%]UBz" + this.getLabel() + "{%]Wlb" + itemCount + "{%]xIV" + activeCount + "{%]Mw6",
						15, conn.name);
			}
			// removeItem unlinks the head each time, so the loop ends when the list is empty;
			// nodes not yet visible are handed back to conn first.
			while (head != null)
			{
				LayoutBox node = head;
				QueueItem item = node.createLayout();
				if (!node.visible)
				{
					item.limit++;
					conn.deferUntilReady(item);
				}
				removeItem(item, node);
			}
			if (itemCount != 0)
			{
				Preconditions.checkStateMessage(false, "{%]lX2" + itemCount);
			}
			if (bytesInFlight != 0)
			{
				Preconditions.checkStateMessage(false, "{%]hwi" + bytesInFlight);
			}

			conn.removeChild(this);
		}
		else
		{
			// Without a pacer nothing can have been queued, so the counts must already be zero.
			Preconditions.checkArgument(itemCount == 0);
			Preconditions.checkArgument(bytesInFlight == 0);
			Preconditions.checkArgument(head == null);
		}
		super.onStop();
	}
	static int elapsedOf(WindowedSender queue)
	{
		return queue.elapsed();
	}
	/**
	 * The pool entry whose connection this sender uses, set by the pool that made the sender.
	 */
	IdleTimer link;
	/**
	 * True while connected and sending normally: a pacer was taken and the state is 10000, not
	 * suspended (10006) or closing (10002).
	 */
	final boolean hasConnection()
	{
		return pacer != null && state == 10000;
	}
	public WindowedSender(AveragingEstimator scaler)
	{
		super(scaler.owner.getScheduler());
		this.conn = scaler.owner;
		this.context = scaler;
	}
	@Override
	public abstract String toString();
}
