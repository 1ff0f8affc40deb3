package prirono;

public final class DelayEstimator
{
	NodeHeap firstSeq;
	NodeHeap secondSeq;
	long startTime;
	long rangeLow;
	long midTime;
	double scale;
	int offsetFixed;
	long rangeHigh;
	long limit;
	double upperSlope;
	double lowerSlope;
	String reason;
	final TimeSync owner;

	private void buildSequences(int trim)
	{
		// The trim earliest-starting points are dropped across both lists, merged by start time,
		// and the scan advances whichever head starts earlier.
		int indFirst = TimeSync.forwardSpansOf(owner).lo;
		int indSecond = TimeSync.backwardSpansOf(owner).lo;
		int remaining = trim;
		// Example: forward starts 10, 40 and backward starts 20, 30 with trim 3 drop 10, then 20,
		// then 30.
		while (remaining > 0)
		{
			remaining--;
			if (indFirst >= TimeSync.forwardSpansOf(owner).hi + 1)
			{
				// Once one list has run out, the rest of the drop count, including the current
				// step, is charged to the other list.
				indSecond += remaining + 1;
				break;
			}
			else if (indSecond >= TimeSync.backwardSpansOf(owner).hi + 1)
			{
				indFirst += remaining + 1;
				break;
			}
			else if (TimeSync.forwardSpansOf(owner).points[indFirst].start < TimeSync.backwardSpansOf(owner).points[indSecond].start)
				indFirst++;
			else
				indSecond++;
		}
		this.firstSeq = new NodeHeap(TimeSync.forwardSpansOf(owner).size(), 0L);
		this.secondSeq = new NodeHeap(TimeSync.backwardSpansOf(owner).size(), -1L);
		// firstSeq is filled in index order and secondSeq from the last point down to indSecond.
		for (int i0 = indFirst; i0 < TimeSync.forwardSpansOf(owner).hi; i0++)
			this.firstSeq.insert(TimeSync.forwardSpansOf(owner).points[i0]);
		for (int i1 = TimeSync.backwardSpansOf(owner).hi - 1; i1 >= indSecond; i1--)
			this.secondSeq.insert(TimeSync.backwardSpansOf(owner).points[i1]);
		// These extra spans are added only under their conditions, each placed one unit past the
		// other sequence's start value, and all before secondSeq is reversed.
		if (this.secondSeq.maxNode.end > this.firstSeq.maxNode.end)
		{
			long lower = Math.min(this.secondSeq.maxNode.start, this.firstSeq.minNode.start);
			this.secondSeq.insert(new Span(lower - 1L, this.firstSeq.maxNode.end));
		}
		if (this.secondSeq.maxNode.start >= this.firstSeq.minNode.start)
		{
			this.secondSeq.insert(new Span(this.firstSeq.minNode.start - 1L, this.secondSeq.maxNode.end));
		}
		if (this.firstSeq.maxNode.start <= this.secondSeq.minNode.start)
			this.firstSeq.insert(new Span(this.secondSeq.minNode.start + 1L, this.firstSeq.maxNode.end));
		this.secondSeq.reverseHeap();
		// startTime is read after the reversal and is later the base of the limit - startTime span
		// used by addSample and nextDelay.
		this.startTime = this.secondSeq.minNode.start;
	}

	DelayEstimator(TimeSync sync) throws TimeEstimateException
	{
		this.owner = sync;
		// The limit lies 10 past the later of the two lists' last times, and both lists take it
		// under TimeSync's lock.
		this.limit = Math.max(TimeSync.forwardSpansOf(sync).lastTime(), TimeSync.backwardSpansOf(sync).lastTime()) + 10L;
		synchronized (TimeSync.lockOf(sync))
		{
			TimeSync.forwardSpansOf(sync).setLimit(this.limit);
			TimeSync.backwardSpansOf(sync).setLimit(this.limit);
		}
		if (TimeSync.backwardSpansOf(sync).isDegenerate() || TimeSync.forwardSpansOf(sync).isDegenerate())
			throw new TimeEstimateException(sync);
		this.buildSequences(0);
		// If nothing needs dropping, the result stays unwidened and refine's reason stands.
		if (this.refine())
			return;
		// The widening slope is measured on the untrimmed sequences, before the search rebuilds
		// them.
		final double slope = this.computeSlope();
		final int trim = TimeSync.backwardSpansOf(sync).size() + TimeSync.forwardSpansOf(sync).size() - 2;
		// binary search for the smallest number of ignored bounds that still gives a usable estimate
		int low = 0;
		int high = trim;
		// Example with trim 10: mid 5 succeeds (high 5), mid 2 fails (low 2), mid 3 succeeds (high
		// 3), and the loop stops at high 3.
		while (high > low + 1)
		{
			final int mid = (low + high) / 2;
			this.buildSequences(mid);
			if (this.refine())
				high = mid;
			else
				low = mid;
		}
		// The sequences are rebuilt at high because the last ones built may come from a failed
		// mid.
		this.buildSequences(high);
		if (!this.refine())
		{
			Log2.log((Object)("{%]zA4" + high + "{%]M7t"), 5, "{%]lJ4");
			throw new TimeEstimateException(sync);
		}
		this.upperSlope += 2.0 * slope;
		this.lowerSlope -= 2.0 * slope;
		this.reason = "Ignore " + high + " bounds & widen by " + slope;
	}

	private boolean refine()
	{
		boolean flag = false;
		// When the start ranges overlap, the lower bound is solved on the heaps as built and the
		// upper bound on both heaps reversed, and the upper slope must exceed the lower. On
		// failure the reversal is undone, and on success the heaps stay reversed.
		if (this.firstSeq.minNode.start < this.secondSeq.maxNode.start && this.secondSeq.minNode.start < this.firstSeq.maxNode.start)
		{
			if (!TimeSync.solveSlopeOf(this.owner, this.firstSeq, this.secondSeq, this.limit))
				return false;
			this.rangeLow = TimeSync.solvedTimeOf(this.owner);
			this.lowerSlope = TimeSync.solvedSlopeOf(this.owner);
			this.firstSeq.reverseHeap();
			this.secondSeq.reverseHeap();
			if (!TimeSync.solveSlopeOf(this.owner, this.firstSeq, this.secondSeq, this.limit) || TimeSync.solvedSlopeOf(this.owner) <= this.lowerSlope)
			{
				this.secondSeq.reverseHeap();
				this.firstSeq.reverseHeap();
				return false;
			}
			this.rangeHigh = TimeSync.solvedTimeOf(this.owner);
			this.upperSlope = TimeSync.solvedSlopeOf(this.owner);
			this.reason = "Wide space";
			flag = true;
		}
		else
		{
			// For disjoint sequences, each range end projects a max node to the limit at slope 1,
			// e.g. end 1000, start 900, limit 1100 gives 1200.
			this.rangeLow = this.firstSeq.maxNode.end + this.limit - this.firstSeq.maxNode.start;
			this.rangeHigh = this.secondSeq.maxNode.end + this.limit - this.secondSeq.maxNode.start;
			this.lowerSlope = 0.5;
			this.upperSlope = 1.5;
			this.reason = "Disjoint bound seqs";
			flag = true;
		}
		return flag;
	}

	void addSample(long sample)
	{
		if (this.owner.settings != null)
			this.owner.settings.errorSetting.setPosition(sample - this.midTime);
		double delta2;
		// Samples within rangeLow..rangeHigh change nothing.
		if (sample > this.rangeHigh)
			delta2 = sample - this.rangeHigh;
		else if (sample < this.rangeLow)
			delta2 = this.rangeLow - sample;
		else
			return;
		// Example: a sample 30 above rangeHigh with limit - startTime of 60000 widens each slope
		// by 0.0005.
		final double fragCount2 = delta2 / (this.limit - this.startTime);
		this.upperSlope += fragCount2;
		this.lowerSlope -= fragCount2;
	}

	long nextDelay(boolean longSpecial)
	{
		// Uncertainty is the larger distance from scale to either slope bound, floored at 0.0001.
		double uncertainty = Math.max(this.upperSlope - this.scale, this.scale - this.lowerSlope);
		if (uncertainty < 0.0001)
			uncertainty = 0.0001;
		double adjustedUncertainty = uncertainty;
		// Example: a range width of 1000 and uncertainty 0.001 give (1500 - 500) / 0.001 =
		// 1000000.
		int slack = (int)((1500L - (this.rangeHigh - this.rangeLow) / 2L) / adjustedUncertainty);
		if (!longSpecial)
		{
			final int cap = (int)(this.limit - this.startTime) + 180000;
			slack = slack > cap ? cap : slack;
		}
		if (this.owner.settings != null)
			this.owner.settings.estimateTtlSetting.setPosition(slack);
		long base = TimeSync.backwardSpansOf(this.owner).lastTime();
		final int safeDelay = (int)(slack + (this.limit - base));
		// The returned value is an absolute time counted from the backward list's last time, with
		// an offset clamped to 5000..3480000; e.g. slack 1000000 and limit - base 10 give base +
		// 1000010.
		return safeDelay < 5000 ? base + 5000L : safeDelay >= 3480000 ? base + 3480000L : base + safeDelay;
	}

	private double computeSlope()
	{
		double worstRatio = -100.0;
		// The first pass uses firstSeq as thin and the second pass swaps them with sign -1. For
		// each thin point, the fat value at its start is interpolated, and the largest signed gap
		// per remaining time to limit is kept.
		for (int sign = 1; sign >= -1; sign -= 2)
		{
			NodeHeap thin, fat;
			if (sign >= 0)
			{
				thin = this.firstSeq;
				fat = this.secondSeq;
			}
			else
			{
				thin = this.secondSeq;
				fat = this.firstSeq;
			}
			int fatIndex = 0;
			int thinIndex;
			for (thinIndex = 0; thin.heap[thinIndex].start < fat.minNode.start; thinIndex++)
			{
			}
			for (; thinIndex <= thin.size; thinIndex++)
			{
				final Span e = thin.heap[thinIndex];
				while (fatIndex < fat.size && fat.heap[fatIndex + 1].start < e.start)
					fatIndex++;
				if (fatIndex == fat.size)
					break;
				final long otherTime = TimeSync.interpolateOf(fat.heap[fatIndex], e.start, fat.heap[fatIndex + 1]);
				final double ratio = (double)(e.end - otherTime) / (this.limit - e.start) * sign;
				if (ratio > worstRatio)
					worstRatio = ratio;
			}
		}
		return worstRatio;
	}

	void updateEstimate()
	{
		this.midTime = (this.rangeHigh + this.rangeLow) / 2L;
		// The mean slope minus 1 is stored as a fixed-point fraction of 2^32 truncated to int, and
		// scale is that quantized value. Example: a mean of 1.00001 gives 42949.
		this.offsetFixed = (int)((0.5 * (this.lowerSlope + this.upperSlope) - 1.0) * 4294967296.0);
		this.scale = 1.0 + this.offsetFixed / 4294967296.0;
	}
}
