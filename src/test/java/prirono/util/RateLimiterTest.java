package prirono.util;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

import prirono.SystemClock3;

public class RateLimiterTest {

    @Test
    public void aLimiterFirstUsedLateStillWaitsOneWholePeriod() throws Exception {
        // The clock starts at the process's first reading, so the limiter is first used a whole
        // period after that.
        while (SystemClock3.time() <= 1000) Thread.sleep(50);
        RateLimiter limiter = new RateLimiter(1000, 2);
        assertFalse(limiter.tryAcquire());
        assertFalse(limiter.tryAcquire());
    }
}
