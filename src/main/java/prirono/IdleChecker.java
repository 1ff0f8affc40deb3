package prirono;

/**
 * Marks the <code>owner</code> as opened remotely and sends acks while it is
 * active and not closed.
 */
public class IdleChecker implements Runnable {

    final Stream2 owner;

    IdleChecker(final Stream2 owner) {
      this.owner = owner;
    }

    @Override
    public void run() {
      final Stream2 s = this.owner;
      // An inactive or closed stream gets no acks; remote opened is set before the acks are sent.
      if (s.isActive() && !s.closed) {
          Stream2.setRemoteOpened(s, true);
          Stream2.sendAcks(s);
      }
    }
}
