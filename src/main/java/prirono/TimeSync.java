/*
 * Estimates server time by keeping a linear model of it against the local clock: server time
 * equals midTime plus the elapsed local time since baseTime, corrected by a fixed-point slope.
 * recordSample stores each exchange as a forward span (local send, server request time) and a
 * backward span (local receive, server response time), then runQuery builds a DelayEstimator from
 * this object and onQueryResult installs the new model. When the model moves, the jump is spread
 * out through a transient correction instead of being applied at once. The OS wall clock can be
 * followed instead of the model while it agrees with the model. Disagreements block that for a
 * period. Model fields are read and written under lock.
 */
package prirono;

import prirono.util.DateOnly;
import prirono.util.TextAppender;

/**
 * Estimates the server time from forward and backward time statements,
 * optionally following the OS clock between estimates.
 */
public final class TimeSync extends TimestampedEntry
{
	/**
	 * Added to the connector's session at construction, alongside any tasks added later through
	 * add.
	 */
	private final CallbackQueue queue = new CallbackQueue();
	/**
	 * Milliseconds separating the previous estimate from the new one. estimate spreads this amount
	 * over transientSpan ms of estimated time, ending at transientEnd.
	 */
	private int transientAdjust;
	/**
	 * Server time at currentTime on the line found by solveSlope; read through solvedTimeOf.
	 */
	private long solvedTime;
	/**
	 * Status code: 10003 not started, 10005 starting, 10000 running
	 */
	private int state = 10003;
	/**
	 * Guards the model fields shared by currentTime, getDelay, onQueryResult and the span inserts
	 * in recordSample.
	 */
	private final Monitor lock = Monitor.namedMonitor(this, "{%]2BE");
	/**
	 * Prevent using OS time before this time
	 */
	long blockUntil = 0;
	/**
	 * lastQueryTime and lastEstimate are the local time and result of the latest estimate.
	 * applyEstimate measures model jumps against them, and estimate extrapolates from them while
	 * inQuery is set.
	 */
	private long lastQueryTime;
	private long lastEstimate = 0L;
	/**
	 * Latest span time seen by runQuery. A non-zero value tells runQuery that a previous model
	 * exists to feed back into the estimator.
	 */
	private long lastSpanEnd = 0L;
	/**
	 * Local time until which getDelay reports a wait. runQuery sets it from the estimator, and it
	 * is zeroed when the estimator fails or the OS clock is rejected.
	 */
	long delayUntil = 0L;
	/**
	 * Server milliseconds per local millisecond between the two spans solveSlope settles on.
	 */
	private double solvedSlope;
	/**
	 * Half the width of the estimator's range. It is the tolerance for accepting OS time, and it
	 * is reported as the margin settings.
	 */
	private int halfWidth8 = 0;
	/**
	 * Slope correction in units of 2^-32 per local millisecond
	 */
	private int slopeFixed;
	/**
	 * End of the current transient correction
	 */
	private long transientEnd = 0;
	/**
	 * Length of the transient correction in estimated-time milliseconds; always positive when
	 * transientEnd is set by applyEstimate.
	 */
	private int transientSpan;
	/**
	 * Server time at the local moment baseTime, the intercept used by projectAt.
	 */
	private long midTime = 0;
	/**
	 * The local base time
	 */
	long baseTime;
	/**
	 * Latched from the first sample that carries a request time, then used to report how far later
	 * midpoints drift from it.
	 */
	private long phaseOffset = 0L;
	/**
	 * Whether the estimate follows the OS clock
	 */
	private boolean useOsTime;
	private final TimedEventQueue forwardSpans = new TimedEventQueue();
	private double halfSlopeRange = 0;
	/**
	 * When non-null at start it is submitted to the program. onQueryResult clears it, and so does
	 * estimate when it forces the running state.
	 */
	private CallbackQueue pendingQuery;
	private final RetryingConnector connector;
	TimeSyncSettings settings;
	private final TimedEventQueue backwardSpans = new TimedEventQueue();
	private long lastSampleTime;
	/**
	 * lastSampleTime and lastOsTime are the local and OS readings from the last accepted clock
	 * check. checkClock compares new readings against this pair.
	 */
	private long lastOsTime;
	/**
	 * Set only while onQueryResult rewrites the model under lock, so estimate returns a plain
	 * extrapolation instead of using half-updated fields.
	 */
	private boolean inQuery;
	private final Program program;
	private static final String MODULE = "{%]lJ4";
	final TimeSource timeSource;

	/**
	 * The program serves as both the owner and the local time source.
	 */
	public TimeSync(final Program program)
	{
		super();
		this.program = program;
		this.timeSource = program;
		connector = new RetryingConnector(this, this.program);
		connector.session.add(queue);
	}

	@Override
	public void describe(final TextAppender app)
	{
	}

	@Override
	public void start()
	{
		// Only the first call from state 10003 does anything; later calls return at once. The
		// connector is started outside the lock.
		final boolean doQuery;
		synchronized(lock)
		{
			if(state != 10003) return;
			Log2.log((Object)("{%]yHa" + this), 15, MODULE);
			state = 10005;
			doQuery = pendingQuery != null;
			if(doQuery) program.submit(pendingQuery);
		}
		connector.start();
	}

	/**
	 * Applies a new estimate and updates the reported settings.
	 */
	void onQueryResult(final DelayEstimator estimator, final boolean useOs)
	{
		// The OS time is read before taking the lock, so it is the moment compared against the
		// model and later reported as the OS stamp.
		final long now = SystemClock3.wallClockMillis();
		synchronized(lock)
		{
			logState("{%]e37");
			logAt(lastQueryTime, "last octotime query returned " + lastEstimate);
			inQuery = true;
			baseTime = estimator.limit;
			midTime = estimator.midTime;

			slopeFixed = estimator.offsetFixed;

			// The int cast applies before halving: rangeLow −10 and rangeHigh 9 give (9+10+1)/2 =
			// 10.
			halfWidth8 = (int)(estimator.rangeHigh - estimator.rangeLow + 1) / 2;
			halfSlopeRange = (estimator.upperSlope - estimator.lowerSlope) / 2.0;
			useOsTime = useOs;
			final long newEstimate;
			if(useOsTime)
			{
				final long localNow = timeSource.nowMillis();
				final long syntheticNow = projectAt(localNow);
				// OS time is followed only if it lies within halfWidth8 of the new model. With
				// halfWidth8 10, an OS reading 5 ms off is accepted, while 20 ms off disables OS
				// time and blocks it for 3,600,000 local ms.
				if(Math.abs((int)(now - syntheticNow)) < halfWidth8)
				{
					lastSampleTime = localNow;
					lastOsTime = now;
					// rebase carries the OS reading back to the moment of the last estimate, so it
					// can be compared with lastEstimate. For example, now 1,000,500, localNow
					// 2,000 and lastQueryTime 1,500 give 1,000,000.
					newEstimate = rebase(lastQueryTime, localNow, now);
				}
				else
				{
					Log2.log((Object)("{%]HIV" + new DateOnly(now) + "{%]gn/" + new DateOnly(syntheticNow)), 15, MODULE);
					useOsTime = false;
					blockUntil = localNow + 3600 * 1000;
					newEstimate = projectAt(lastQueryTime);
				}
			}
			else
			{
				newEstimate = projectAt(lastQueryTime);
			}
			// Must run after the model fields are replaced and before inQuery is cleared, because
			// it compares the new estimate with lastEstimate.
			applyEstimate(estimator, newEstimate);
			logState("{%]qXE");
			inQuery = false;
		}
		// The state and pending query change outside the lock, after the model is complete.
		state = 10000;
		pendingQuery = null;
		// Settings are created on the first result with an estimate count of 1, and each later
		// result increments it.
		if(this.settings == null)
		{
			Log2.log((Object)(this + "{%]/cH" + new DateOnly(midTime)), 15, MODULE);
			settings = new TimeSyncSettings(program);
			settings.estimateCountSetting.setPosition(1);
		}
		else
		{
			settings.estimateCountSetting.moveBy(1);
		}
		settings.useOsTimeSetting.setPosition(useOs ? 1 : 0);
		settings.marginAfterSetting.setPosition(halfWidth8);
		// offsetFixed is in units of 2^-32, and 2^32/10^6 ≈ 4294, so this gives roughly parts per
		// million: 42,940 reports 10 ppm.
		settings.ratePpmSetting.setPosition(estimator.offsetFixed / 4294L);
		settings.estimateMethodSetting.set(estimator.reason);
		settings.errorRampSetting.setPosition(transientAdjust);
		settings.estimateIntervalSetting.setPosition(estimator.limit - estimator.startTime);
		settings.stampServerSetting.setPosition(midTime);
		settings.stampOsSetting.setPosition(now);
	}

	/**
	 * @throws ClockException if the OS clock went backwards or jumped
	 */
	private long checkClock(final long currentTimeM) throws ClockException
	{
		// Clamped at zero so that a local clock reading earlier than the last sample counts as no
		// elapsed time.
		final long localtimeDelta = Math.max(currentTimeM - lastSampleTime, 0L);
		final long now = SystemClock3.wallClockMillis();
		if(now < lastOsTime)
		{
			logAt(currentTimeM, "OS time went backwards from " + lastOsTime + " to " + now);
			throw newClockError(currentTimeM);
		}
		final long osDelta = now - lastOsTime;

		// Allows a mismatch of 100 ms plus 0.1% of the local time elapsed. Over 10,000 local ms,
		// an OS delta of 10,105 passes ((5)*1000 ≤ 10,000), while 10,115 fails (15,000 > 10,000).
		if((Math.abs(localtimeDelta - osDelta) - 100) * 1000 > localtimeDelta)
		{
			logAt(currentTimeM, "OS time went bad - it jumped from " + lastOsTime + " to " + now + " since " + lastSampleTime + " i.e. " + osDelta
				+ " ms during " + localtimeDelta + " local ms");
			throw newClockError(currentTimeM);
		}
		// The reference pair advances only when the clock passes the check.
		lastSampleTime = currentTimeM;
		lastOsTime = now;
		return now;
	}

	/**
	 * Must be called holding lock; currentTime does so. A result becomes the new reference for
	 * transient smoothing and in-query extrapolation.
	 */
	private long estimate(final long currentTimeM)
	{
		if(state != 10000)
		{
			// With no model yet, the model is seeded from the system clock with zero slope, so
			// callers get some time before the first query result.
			if(midTime == 0)
			{
				midTime = System.currentTimeMillis() % 631152000000L;
				if(midTime < 315532800000L) midTime += 631152000000L; // keep the fallback after 1980
				baseTime = currentTimeM;
				slopeFixed = 0;
			}
			if(state == 10003)
				Log2.log((Object)"{%]2Lt", 4101, MODULE);
			else if(pendingQuery != null)
			{
				// A pending query in the starting state is treated as enough to switch to running.
				Log2.log((Object)("{%]Uld{%]vtF" + formatTime(midTime)), 4234, MODULE);
				state = 10000;
				pendingQuery = null;
			}
			else Log2.log("{%]Uld", 4101, MODULE);
		}
		else if(inQuery) return lastEstimate + (currentTimeM - lastQueryTime);
		long result;
		if(useOsTime)
		{
			try
			{
				result = checkClock(currentTimeM);
			}
			catch(ClockException e)
			{
				// newClockError has already rebased the model on the last good OS reading, so
				// projection continues from there.
				result = projectAt(currentTimeM);
			}
		}
		else result = projectAt(currentTimeM);
		// The correction fades linearly to zero. With transientAdjust 200, transientSpan 1000,
		// transientEnd 5000 and result 4500, it adds 200*500/1000 = 100. At result = transientEnd
		// − transientSpan, the full adjustment returns exactly the previous estimate.
		if(result < transientEnd)
		{
			// spread the remaining transient adjustment over the transient span
			result += (long)transientAdjust * (int)(transientEnd - result) / transientSpan;
		}
		lastQueryTime = currentTimeM;
		lastEstimate = result;
		return result;
	}

	/**
	 * The arguments are, in order: local send time, server time the request was received, server
	 * time the response was sent, and local receive time. A request time of 0 means only the
	 * backward half is available.
	 */
	void recordSample(final long localSendTime, final long bwRequestTime,
	                  final long bwResponseTime, final long localReceiveTime)
	{
		final long localTransientEnd = timeSource.nowMillis();
		final long now = SystemClock3.wallClockMillis();

		if(bwRequestTime != 0)
		{
			// The OS time is carried back to the send moment. If that is later than the server's
			// receive stamp, the OS clock runs ahead of the server, so OS time is blocked.
			final long remoteSentEstimate = rebase(localSendTime, localTransientEnd, now);
			if(remoteSentEstimate > bwRequestTime) extendBlock(localSendTime);
			synchronized(lock)
			{
				forwardSpans.insert(new Span(localSendTime, bwRequestTime));
			}
			// The midpoints of the server and local exchange times cancel a symmetric network
			// delay when compared.
			final long cx = (bwRequestTime + bwResponseTime) / 2;
			final long localPhaseEst = (localSendTime + localReceiveTime) / 2;
			if(phaseOffset == 0) phaseOffset = cx - localPhaseEst;

			if(settings != null)
			{
				// Each difference mixes two clocks, so the clock offset cancels and leaves the
				// round trip minus server time. Send 100, request 1,050, response 1,060 and
				// receive 130 give 950 − 930 = 20.
				settings.rttSetting.setPosition(bwRequestTime - localSendTime + localReceiveTime - bwResponseTime);
				settings.offsetSetting.setPosition(localPhaseEst + phaseOffset - cx);
				settings.offsetOsSetting.setPosition(now - cx);
			}
		}

		// The OS time is carried back to the receive moment. If that is earlier than the server's
		// response stamp, the OS clock lags the server, so OS time is blocked.
		if(rebase(localReceiveTime, localTransientEnd, now) < bwResponseTime) extendBlock(localReceiveTime);
		synchronized(lock)
		{
			backwardSpans.insert(new Span(localReceiveTime, bwResponseTime));
		}
		if(settings != null)
		{
			// The margin widens as local time moves away from baseTime, by half the slope
			// uncertainty per elapsed local millisecond.
			settings.marginBeforeSetting.setPosition((long)halfWidth8 + (long)(halfSlopeRange * (localReceiveTime - baseTime)));
		}
		// Every sample triggers a full re-estimation.
		runQuery();
	}

	static boolean solveSlopeOf(final TimeSync syncer, final NodeHeap first, final NodeHeap second,
	                            final long now)
	{
		return syncer.solveSlope(first, second, now);
	}

	/**
	 * Linear interpolation between two statements at the given local time.
	 */
	private static long interpolate(final Span less, final long limit, final Span more)
	{
		// The differences are narrowed to int before multiplying, so the spans must lie within
		// about 24 days of each other.
		final int span = (int)(more.start - less.start);
		final int width = (int)(limit - less.start);
		final int height = (int)(more.end - less.end);
		final long est;
		// With equal start times no line exists, and the ends are averaged. Otherwise less
		// (0,1000), more (100,1100) and limit 50 give 1000 + 100*50/100 = 1050.
		if(span == 0) est = (less.end + more.end) / 2;
		else est = less.end + (long)height * width / span;
		return est;
	}

	private void applyEstimate(final DelayEstimator estimator, final long newEstimate)
	{
		// Smoothing applies only when an earlier estimate exists and was taken within 8 hours
		// before the estimator's limit; otherwise any transient is dropped.
		if(lastEstimate != 0 && lastQueryTime >= estimator.limit - 8 * 60 * 60 * 1000L)
		{
			if(lastSpanEnd < lastQueryTime) lastSpanEnd = lastQueryTime;
			final double prevTransientRate;
			// The rate of a transient still in progress. It is zero when that transient has
			// already ended or never started.
			if(transientEnd < newEstimate || transientSpan <= 0) prevTransientRate = 0;
			else prevTransientRate = (double)transientAdjust / transientSpan;

			transientAdjust = (int)(lastEstimate - newEstimate);
			logAt(lastQueryTime, "estimate changes from " + lastEstimate + " to " + newEstimate);
			// This holds only if the jump fit in an int. A larger jump is applied at once, with OS
			// time turned off.
			if(transientAdjust + newEstimate == lastEstimate)
				if(transientAdjust == 0) transientEnd = 0;
				else
				{
					// The base slope spreads the jump over 100,000 ms. A previous transient's rate
					// is kept if it has the same sign and is steeper. Otherwise the slope has a
					// magnitude of at least 0.02: a jump of 500 gives 0.005, raised to 0.02, so
					// the span is 500/0.02 + 1 = 25,001.
					final double diffAfter = transientAdjust / 100000.0;
					double transientSlope = prevTransientRate;
					if(!(prevTransientRate / diffAfter > 1.0))
					{
						if(Math.abs(diffAfter) < 2000 / 100000.0)
							transientSlope = diffAfter < 0 ? -2000 / 100000.0 : 2000 / 100000.0;
						else transientSlope = diffAfter;
					}
					// Caps how quickly a positive correction runs out: a jump of 50,000 gives 0.5
					// and a span of 100,001, while anything steeper than 0.9 is held at 0.9.
					if(transientSlope > 0.9) transientSlope = 0.9;
					transientSpan = (int)(transientAdjust / transientSlope) + 1;
					Preconditions.checkState(transientSpan > 0);
					// transientEnd is measured in estimated server time, starting from the new
					// estimate.
					transientEnd = newEstimate + transientSpan;
				}
			else
			{
				useOsTime = false;
				transientEnd = 0;
				Log2.log((Object)("{%]UK4" + new DateOnly(lastEstimate) + "{%]dzd" + new DateOnly(newEstimate)), 12, MODULE);
			}
		}
		else transientEnd = 0;
	}

	/**
	 * Walks the request and response queues until the interpolation line between
	 * the chosen statements is stable, then stores its slope and the time at currentTime.
	 */
	private boolean solveSlope(final NodeHeap request, final NodeHeap response, final long currentTime)
	{
		// The sort order of the start times comes from the request heap, or from the response heap
		// when there are no requests. With both heaps empty there is nothing to solve.
		final boolean direction;
		if(request.size > 0)
		{
			direction = request.maxNode.start > request.minNode.start;
		}
		else
		{
			if(response.size <= 0) return false;
			direction = response.maxNode.start > response.minNode.start;
		}
		int backIndex = request.size;
		int forwardIndex = 0;
		Span backRequest = request.maxNode;
		Span advanceResponse = response.minNode;
		while(true)
		{
			// backIndex only falls and forwardIndex only rises, so their difference stays the same
			// exactly when neither anchor moved during a pass.
			final int previousGap = forwardIndex - backIndex;
			int candidate = backIndex - 1;
			while(candidate >= 0)
			{
				final Span currentB = request.heap[candidate];
				final long backTime = interpolate(backRequest, currentB.start, advanceResponse);
				// Request spans lying above the current line replace the back anchor. The walk
				// stops at the first one on or below it.
				if(currentB.end <= backTime) break;
				backIndex = candidate;
				candidate--;
				backRequest = currentB;
			}
			candidate = forwardIndex + 1;
			while(candidate <= response.size)
			{
				final Span currentF = response.heap[candidate];
				final long advanceTime = interpolate(backRequest, currentF.start, advanceResponse);
				// Response spans lying below the current line replace the forward anchor. The walk
				// stops at the first one on or above it.
				if(currentF.end >= advanceTime) break;
				forwardIndex = candidate;
				candidate++;
				advanceResponse = currentF;
			}
			if(previousGap == forwardIndex - backIndex)
			{
				// Anchors that are in the wrong order, or have equal starts, give no usable line,
				// which also keeps slopeBetween from dividing by zero.
				if(direction && backRequest.start <= advanceResponse.start
					|| !direction && backRequest.start >= advanceResponse.start)
				{
					return false;
				}
				solvedSlope = slopeBetween(backRequest, advanceResponse);
				solvedTime = interpolate(backRequest, currentTime, advanceResponse);
				return true;
			}
		}
	}

	/**
	 * Stops following the OS clock and blocks it for an hour
	 */
	private ClockException newClockError(final long l)
	{
		useOsTime = false;
		// The model restarts from the last accepted OS reading with zero slope, so projectAt
		// continues from the OS time that was last good.
		midTime = lastOsTime;
		baseTime = lastSampleTime;
		slopeFixed = 0;
		delayUntil = 0L;
		logState("{%]ry7");
		final long l1 = l + 1 * 3600 * 1000;
		if(blockUntil < l1) blockUntil = l1;
		return new ClockException();
	}

	private void runQuery()
	{
		final DelayEstimator estimator;
		try
		{
			estimator = new DelayEstimator(this);
		}
		catch(final TimeEstimateException ioe)
		{
			delayUntil = 0;
			return;
		}
		// OS time may be used once its block has expired by the estimator's limit.
		final boolean useOStime = blockUntil <= estimator.limit;
		if(useOStime) Log2.log((Object)"{%]SWq", 100, MODULE);
		estimator.updateEstimate();

		if(lastSpanEnd != 0)
		{
			// An existing model contributes its own projection at the limit as an extra sample.
			estimator.addSample(projectAt(estimator.limit));
		}

		lastSpanEnd = Math.max(backwardSpans.peekTime(), forwardSpans.peekTime());
		// onQueryResult runs last, after delayUntil and lastSpanEnd are set.
		delayUntil = estimator.nextDelay(useOStime);
		onQueryResult(estimator, useOStime);
	}

	@Override
	public boolean isLogged()
	{
		return pendingQuery != null && state != 10003 || state == 10000;
	}

	@Override
	public boolean isReady4()
	{
		return state == 10000;
	}

	/**
	 *
	 * @return Time till the next sync poll
	 */
	final int getDelay()
	{
		synchronized(lock)
		{
			final long now = timeSource.nowMillis();
			// A failed clock check resets the model, and 0 asks for an immediate poll.
			if(useOsTime)
				try
				{
					checkClock(now);
				}
				catch(ClockException e)
				{
					return 0;
				}
			if(now < delayUntil)
			{
				// While following the OS clock, waits are capped at 100,000 ms so the clock is
				// rechecked regularly.
				if(useOsTime && delayUntil > now + 100000) return 100000;
				else return (int)(delayUntil - now);
			}
			return 0;
		}
	}

	private void logAt(final long time, final String msg)
	{
		Log2.log((Object)("{%]ZAQ" + time + "{%]ZUv" + msg), 4196, MODULE);
	}

	/**
	 * @return the estimated server time in milliseconds
	 */
	@Override
	public long currentTime()
	{
		synchronized(lock)
		{
			return estimate(timeSource.nowMillis());
		}
	}

	static long interpolateOf(final Span a, final long time, final Span b)
	{
		return interpolate(a, time, b);
	}

	private long projectAt(final long currentTimeM)
	{
		final long offset = currentTimeM - baseTime;
		// slopeFixed is in units of 2^-32 per millisecond. An offset of 1,000,000 ms with
		// slopeFixed 4295 adds 4,295,000,000 >> 32 = 1 ms.
		return offset + ((offset * slopeFixed) >> 32) + midTime;
	}

	/**
	 * These static accessors read private state without taking lock, although the span queues are
	 * written under it.
	 */
	static TimedEventQueue backwardSpansOf(final TimeSync org)
	{
		return org.backwardSpans;
	}

	@Override
	public void add(final ScheduledTask q)
	{
		connector.session.add(q);
	}

	/**
	 * Blocks OS time for 70 minutes after the given time.
	 */
	private void extendBlock(final long currentTimeM)
	{
		final long l1 = currentTimeM + 4200000L;
		// The block is only ever pushed later, never shortened.
		if(blockUntil < l1) blockUntil = l1;
	}

	static TimedEventQueue forwardSpansOf(final TimeSync org)
	{
		return org.forwardSpans;
	}

	private void logState(final String pre)
	{
		logAt(baseTime, pre + ": " + midTime + "; slope " + slopeFixed
			+ "; transient " + transientAdjust + "/" + transientSpan
			+ "  ends " + transientEnd + "; OStime=" + useOsTime);
	}

	private double slopeBetween(final Span q, final Span e)
	{
		return (double)(e.end - q.end) / (e.start - q.start);
	}

	static long lastSpanEndOf(final TimeSync org)
	{
		return org.lastSpanEnd;
	}

	/**
	 * Moves a statement made at myTimeOld to myTimeNew.
	 */
	private static long rebase(final long myTimeOld, final long myTimeNew, final long otherTime)
	{
		// Example: an OS reading of 5,000 taken at local 300, moved back to local 100, gives
		// 4,800.
		return otherTime - (myTimeNew - myTimeOld);
	}

	static double solvedSlopeOf(final TimeSync org)
	{
		return org.solvedSlope;
	}

	static long solvedTimeOf(final TimeSync org)
	{
		return org.solvedTime;
	}

	static Monitor lockOf(final TimeSync x)
	{
		return x.lock;
	}
}
