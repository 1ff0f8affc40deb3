package prirono;

/**
 * Estimates a rate limit from timed samples using a list of range estimators.
 */
public final class RateEstimator extends RateController {

  /**
   * Scaling factor applied to the samples
   */
  private double scale2;
  /**
   * The range estimators
   */
  final BandwidthEstimator segments[];
  /**
   * Decay factors for the sample scaling and the learning rate
   */
  final double decay, decayRate;
  /**
   * Sample count
   */
  int sampleCount;
  /**
   * The total weight of the samples
   */
  private double totalWeight, learnRate;

  /**
   * The time of the last update
   */
  int lastTime;
  /**
   * The range used for conversion
   */
  BandwidthEstimator current = null;

  /**
   * Compact the range estimators
   * 
   * @param lastUpdate
   */
  private void compactSegments(int lastUpdate) {
    // Frees one slot when the array is full. Either the last range is dropped, or the range with
    // the smallest minSize is merged into its left neighbour. The scan starts at 1 because range 0
    // has no left neighbour.
    int minIndex = -1;
    int minSize = Integer.MAX_VALUE;
    int i = 1;
    while (i < segments.length && segments[i] != null) {
      BandwidthEstimator e = segments[i];
      if (e.minSize < minSize) {
        minSize = e.minSize;
        minIndex = i;
      }
      i++;
    }
    // Needs at least three ranges (indices 0 to i-1).
    Preconditions.checkArgument(i > 2);
    int lastUsed = segments[i - 1].timeOffset;
    // Drop last range
    if (minIndex < 0 || lastUpdate - lastUsed > 16 * (lastUpdate - minSize) + 60 * 1000) {
      int k = i - 1;
      segments[k] = null;
      // The new last range becomes open-ended; adjust treats 1800000000 or more as no estimate.
      segments[k - 1].limit = 1800000000;
    } else {
      // Merge the range into its left neighbour
      BandwidthEstimator left = segments[minIndex - 1];
      BandwidthEstimator right = segments[minIndex];
      // Ranges are contiguous: left.limit equals right.index.
      Preconditions.checkArgument(left.limit == right.index);
      // The blend weight is the right range's share of the joined span on a log scale. For
      // example, left 1000-2000 and right 2000-4000 give ln2 / ln4 = 0.5.
      double mA = Math.log(left.index);
      double mB = Math.log(right.index);
      double mC = Math.log(right.limit);
      left.blendWith(right, (mC - mB) / (mC - mA));
      left.limit = right.limit;
      // Drop the node
      System.arraycopy(segments, minIndex + 1, segments, minIndex, segments.length - (minIndex + 1));
      segments[segments.length - 1] = null;
    }
  }

  /**
   * Sets the current estimate
   * 
   * @param newOffset The new estimate
   */
  @Override
  protected final void setEstimate(int newOffset) {
    this.scale = newOffset;
    selectSegment(segments[0]);
  }

  /**
   * Update the ranges of the estimator
   * 
   * @param t0 The new time stamp
   */
  private void updateSegments(int t0) {
    int i = 0;
    while (segments[i] != null) {
      BandwidthEstimator e = segments[i];
      // bpn = 2^32 * elapsed / sampleWeight. For example, elapsed 1000 with weight 2^32 gives
      // 1000.
      double bpn = 4294967296.0 * (t0 - e.timeOffset) / e.sampleWeight;
      // A 1% tolerance plus 1 absorbs rounding.
      if (e.limit <= (1.01 * bpn + 1)) {
        e.setTimeOffset(t0);
        i++;
        continue;
      } else {
        // If the range starts at or above bpn, only its minSize is reset. Otherwise it is split at
        // bpn, rounded to nearest.
        if (e.index >= (0.99 * bpn - 1)) {
          e.minSize = Integer.MAX_VALUE;
        } else {
          // Split the range
          BandwidthEstimator i2 = new BandwidthEstimator(this, e);
          // Update ranges
          e.limit = i2.index = (int) (bpn + 0.5);
          e.setTimeOffset(t0);
          i2.minSize = Integer.MAX_VALUE;
          // Insert the new range after the current one
          System.arraycopy(segments, i + 1, segments, i + 2, segments.length - (i + 2));
          segments[i + 1] = i2;
        }
        break;
      }
    }
  }

  /**
   * Processes a sample.
   * 
   * @param lastUpdate The last time stamp
   * @param delta The sample size
   * @param time The current time stamp
   */
  @Override
  protected void adjust(int lastUpdate, int delta, int time) {
    // Process uptime
    if (lastUpdate >= lastTime) {
      // A time stamp at or past lastTime restarts every range from it and clears pending deltas.
      for (int i = 0; i < segments.length; i++) {
        if (segments[i] != null) {
          segments[i].setTimeOffset(lastUpdate);
          segments[i].pendingDelta = 0;
        }
      }
      lastTime = lastUpdate;
    } else if (lastUpdate > segments[0].timeOffset) {
      if (segments[segments.length - 1] != null) {
        compactSegments(lastUpdate);
      }
      updateSegments(lastUpdate);
    }
    // Process data
    if (delta <= 0) {
      delta = 1;
    }
    // Decay applies from the second sample on.
    if (sampleCount != 0) {
      rescale();
      scale2 *= decay;
      learnRate *= decayRate;
    }
    // Update sample count
    sampleCount++;
    totalWeight += learnRate;
    // Process size
    double tc = scale2 * (time - lastTime);
    // Process update
    double size = scale2 * delta / 0x100000000l;
    // Determine range
    scale = Integer.MAX_VALUE;
    BandwidthEstimator sourceRange = null;
    int r = 0;
    while (r < segments.length) {
      BandwidthEstimator range = segments[r];
      if (range != null) {
        int contribution = range.estimateRate(tc, size);
        range.addSample(learnRate, delta, time);
        if (contribution <= scale) {
          scale = contribution;
          sourceRange = range;
        }
      }
      r++;
    }
    if (scale >= 1800000000) {
      // No range gave an estimate, so it is computed directly. For example, 1 time unit over delta
      // 2^16 gives 2^32 / 2^16 = 65536.
      scale = (int) (4294967296.0 * (time - lastTime) / delta);
    }
    // Clamp to the minimum
    if (scale < 34000) {
      scale = 34000;
    }
    selectSegment(sourceRange);
    lastTime = time;
  }

  /**
   * Construct an estimator
   * 
   * @param space Number of ranges in the estimator
   * @param decay A sample scaling factor
   * @param decayRate A learning rate scaling factor
   * @param prior The prior summary or null
   */
  public RateEstimator(int space, double decay, double decayRate, double[] prior) {
    this.segments = new BandwidthEstimator[space];
    this.scale2 = 1;
    this.decay = decay;
    this.decayRate = decayRate;
    // Create and add a prior sample
    BandwidthEstimator initiator = new BandwidthEstimator(this, prior);
    segments[0] = initiator;
    if (prior != null) {
      totalWeight = 1;
      // The prior counts as weight 1, and the first real sample is added at rate 0.4.
      final double targetSpeedOff = 0.4;
      learnRate = targetSpeedOff;
      // The initial estimate is prior[6] / prior[0] and must be positive after the int cast.
      double targetSpeed = prior[6] / prior[0];
      scale = (int) targetSpeed;
      if (scale <= 0) {
        Preconditions.checkStateMessage(false, "{%]axl" + scale + "{%]5aD" + prior[6] + "{%]ZAX" + prior[0]);
      }
      initiator.applyTo(targetSpeed);
    } else {
      totalWeight = 0;
      learnRate = 1;
    }
  }

  /**
   * Applies the estimate to the range containing it, or else to the given range
   * 
   * @param range The fallback range
   */
  private void selectSegment(BandwidthEstimator range) {
    for (int i = 0; i < segments.length; i++) {
      BandwidthEstimator second = segments[i];
      if (second != null) {
        if (second.index <= scale && scale <= second.limit) {
          range = second;
          break;
        }
      }
    }
    // From adjust the fallback is never null, since every int estimate is at most
    // Integer.MAX_VALUE and range 0 always exists.
    range.applyTo(scale);
  }

  /**
   * Resets the time of all ranges
   * 
   * @param lastUpdate The last time stamp
   */
  @Override
  protected final void resetTimeOffset(int lastUpdate) {
    for (int i = 0; i < segments.length; i++) {
      if (segments[i] != null) {
        segments[i].setTimeOffset(lastUpdate);
      }
    }
    offset = lastUpdate;
    tick = 0;
  }

  /**
   * Rescale the weights once they grow beyond 1024
   */
  private void rescale() {
    // Dividing by 1024 keeps the doubles bounded. The ranges are rescaled in the same step so the
    // ratios hold.
    if (scale2 > 1024) {
      scale2 /= 1024;
      for (int i = 0; i < segments.length; i++) {
        if (segments[i] != null) {
          segments[i].scaleWeights();
        }
      }
    }
    if (totalWeight > 1024) {
      totalWeight /= 1024;
      learnRate /= 1024;
      for (int i = 0; i < segments.length; i++) {
        if (segments[i] != null) {
          segments[i].toKilobytes();
        }
      }
    }
  }

  /**
   * Convert the current range to a summary.
   * 
   * @param weight The weight of the summary
   * @return The summary, or null if there are no samples
   */
  @Override
  protected final double[] convert(double weight) {
    return sampleCount == 0 ? null : current.toArray(weight);
  }

  /**
   * Whether fewer than two samples are available
   * 
   * @param extraSamples The number of extra samples
   */
  @Override
  protected final boolean check(int extraSamples) {
    return sampleCount + extraSamples < 2;
  }

  /**
   * Whether the total sample weight is zero
   * 
   * @return Whether estimator empty
   */
  @Override
  protected final boolean isUnweighted() {
    // True only when no weight, not even a prior, has been added.
    return totalWeight == 0.0;
  }

  static double getTotalWeight(RateEstimator estimator) {
    return estimator.totalWeight;
  }

}
