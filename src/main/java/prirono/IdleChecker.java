package prirono;

/**
 * Marks the <code>owner</code> as opened remotely and sends acks while it is
 * active and not closed.
 */
public class IdleChecker implements Runnable {

    final MultiplexedStream owner;

    IdleChecker(final MultiplexedStream owner) {
      this.owner = owner;
    }

    @Override
    public void run() {
      final MultiplexedStream s = this.owner;
      // An inactive or closed stream gets no acks; remote opened is set before the acks are sent.
      if (s.isActive() && !s.closed) {
          MultiplexedStream.setRemoteOpened(s, true);
          MultiplexedStream.sendAcks(s);
      }
    }
}
