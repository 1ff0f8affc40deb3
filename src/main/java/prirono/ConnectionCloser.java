package prirono;

/**
 * Counts down the pending attempts of the <code>owner</code> and reports
 * when none are left.
 */
public class ConnectionCloser implements Runnable {

    final PollingSession owner;

    @Override
    public void run() {
      final PollingSession s = this.owner;
      final int attempts = PollingSession.getAttempts(s) - 1;
      PollingSession.setAttempts(s, attempts);
      // Only the run that brings the count to exactly zero asks for a retry with 40003.
      if (attempts == 0) {
          PollingSession.applyStateOf(this.owner, 40003);
      }
    }

    ConnectionCloser(final PollingSession owner) {
        this.owner = owner;
    }
}
