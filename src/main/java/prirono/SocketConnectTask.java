/*
 * Runs when a staggered request has settled. On success it takes the result channel of the current
 * ResultFuture: a channel still in progress is fed to the chunked buffer, and any other channel
 * goes to the request handle tagged "socket1". On failure, the request itself is handed over
 * tagged "inner".
 */
package prirono;

public class SocketConnectTask implements Runnable
{
  @Override
  public void run()
  {
    if (request.isConnected()) {
      ChannelHandler socket = ((ResultFuture) request.getCurrent()).getResultChannel();
      if (socket.isInProgress())
        buffer.accept(null,socket);
      else
        handle.adoptResult(socket,"socket1");
    }
    else {
      handle.adoptResult(request,"inner");    
    }
  }
  
  //--------------------------------------------------------------------------------------------
  
  /** The {@link SplitStream} this {@link SocketConnectTask} was created for. */
  final SplitStream context;
  
  private final StaggeredRequest request;
  
  private final ChunkedBuffer buffer;
  
  private final RequestHandle handle;

  //--------------------------------------------------------------------------------------------
  
  // Internal life cycle.
  
  SocketConnectTask(SplitStream context,StaggeredRequest request,ChunkedBuffer buffer,RequestHandle handle)
  {
    this.context = context;
    this.request = request;
    this.buffer = buffer;
    this.handle = handle;
  }
  
  //--------------------------------------------------------------------------------------------
  
}
