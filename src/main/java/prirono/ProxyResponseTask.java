/*
 * Handles the answer to a proxy request. Status 200 detaches the request from the result future
 * and completes the future with the request's connection channel. Any other status is logged with
 * the target URL and handed to the future as a proxy error.
 */
package prirono;

public class ProxyResponseTask implements Runnable {
  private final  HttpClientRequest  source;
  private final ResultFuture listener;            
  private final  String url;
  
  @Override
  public void run() {
    final HttpResponse response = source.getResponse();
    if (response.getStatusCode()==200) {
      listener.detach(source);
      listener.complete(source.getConnectionChannel());
    } else {
      final String desc=response.getStatusLine(); 
      Log2.log("{%]T27"+url+"{%]qYH"+response.getStatusLine(), 15, "{%]ZSx");
      // Status 407, the HTTP proxy-authentication reply, selects 40108; every other non-200 status
      // maps to 40100.
      final int code=response.getStatusCode()!=407?
          40100:
          40108;
      listener.adoptOutcome(
          ProxyError.create(code, desc));
    }
  }
  
  ProxyResponseTask(final HttpClientRequest source, final ResultFuture listener, final String url) {
    this.source   = source;
    this.listener = listener;
    this.url      = url;
  }
}
