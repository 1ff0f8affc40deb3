/*
 * Acceptor that returns the incoming accepted flag unchanged and ignores index and response.
 */
package prirono;

public class PassThroughFilter implements Acceptor {
  PassThroughFilter() {
  }

  public boolean accept(boolean accepted, int i, HttpResponse response) {
    return accepted;
  }
}
