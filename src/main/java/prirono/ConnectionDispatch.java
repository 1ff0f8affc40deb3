/*
 * On run, checks the attempt's result. A FramedChannel is wrapped and attached to the fallback
 * handler. Otherwise the attempt adopts NEVER_MIND, its error is unwrapped, and fallback's result
 * for that error is submitted to the context's config.
 */
package prirono;

public class ConnectionDispatch
    implements Runnable {

  @Override
  public void run() {
    FramedChannel r = attempt.getResult();
    if (r != null) {
      WrapperChannel.attachTo(new WrapperChannel(context.config, r, null), fallback);
    } else {
      attempt.adoptOutcome(Outcome.NEVER_MIND);
      Object s = ProxyError.unwrap(attempt);
      context.config.submit(fallback.resultFor(s));
    }
  }

  ConnectionDispatch(RelayedConnectTask task,
          ResultHandler4 w,
          ConnectionContext cc,
          ResultHandler4 proxied) {
    this.task = task;
    this.attempt = w;
    this.context = cc;
    fallback = proxied;
  }

  final RelayedConnectTask task;
  private final ResultHandler4 attempt;
  private final ConnectionContext context;
  private final ResultHandler4 fallback;
}
