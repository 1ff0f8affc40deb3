package prirono;

public final class PrefixCheckTask extends ResultFuture implements Runnable
{

  private final ResultFuture parent;
  private final int expectedPrefix;

  /**
   * This task registers as the parent's callback, so run() fires when the parent completes. The
   * expectedPrefix is the buffer's prefix.
   */
  PrefixCheckTask(ResultFuture req, PrefixStream buf)
  {
    super(req.config, buf);
    this.parent = req;
    this.expectedPrefix = buf.prefix;
    this.attach(this.parent);
    this.parent.submit(this);
  }

  public void run()
  {
    ChannelHandler peer = this.parent.getResultChannel();
    // Without a peer channel, the task fails with the parent as the reason.
    if (peer == null) {
      this.dispatch(this.parent, "prefixbase");
    } else {
      BufferedStream bytebuf = new BufferedStream(peer, 2);
      this.attach(bytebuf);
      // The read gets a 5000 ms timeout. The listener is attached after start().
      bytebuf.setTimeout(5000);

      bytebuf.start();
      bytebuf.setListener(new PrefixReadTask(this, bytebuf, peer));
    }
  }

  static boolean applyStateOf(PrefixCheckTask e, int reply) {
    return e.applyState(reply);
  }

  static boolean failWith(PrefixCheckTask e, StateReader rq, String message) {
    e.dispatch(rq, message);
    return e.isFinished();
  }

  static int getExpectedPrefix(PrefixCheckTask e) {
    return e.expectedPrefix;
  }
}
