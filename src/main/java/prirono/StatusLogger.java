/*
 * Logs the source test's label, then its string form on a new line, at level 15.
 */
package prirono;

public class StatusLogger implements Runnable {
  final PollingSession owner;
  private final ProxyHttpTest source;

  StatusLogger(PollingSession owner, ProxyHttpTest source) {
    this.owner = owner;
    this.source = source;
  }

  public void run() {
    Log2.log((Object) new StringBuilder("{%]fq0").append(this.source.getLabel()).append("\n").append(this.source).toString(), 15, "{%]GwB");
  }
}
