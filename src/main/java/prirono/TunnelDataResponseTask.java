package prirono;

import prirono.util.RingBuffer;

public class TunnelDataResponseTask implements Runnable {
  final   TunnelReplyReadTask      owner;
  private final StreamSession   connection;
  private final ChannelHandler peer;
  
  @Override
  public void run() {
    // If the session is not connected, it is handed back to DataStreamTask. If it is not ready,
    // code 40104 is reported.
    if (!connection.isConnected()) {
      Log2.log("{%]nke"+DataStreamTask.getOwner(TunnelReplyReadTask.getOwner(owner)).describe(),10, "{%]Rt/");
      DataStreamTask.tryHandle(TunnelReplyReadTask.getOwner(owner), (StateReader)connection);
    } else if (!connection.isReady7()) {
      Log2.log("{%]78+"+DataStreamTask.getOwner(TunnelReplyReadTask.getOwner(owner)).describe(),10, "{%]Rt/");
      DataStreamTask.checkCode(TunnelReplyReadTask.getOwner(owner), 40104);
    } else {
      final HttpResponse response = connection.getStats();
      // Status 200 reports 40001 and 204 reports nothing. Any other status logs the response with
      // a body excerpt read at limit 100, then reports 40104.
      if (response.getStatusCode()==200) {
        DataStreamTask.checkCode(TunnelReplyReadTask.getOwner(owner), 40001);
      } else if (response.getStatusCode()!=204) {
        final RingBuffer buffy = new prirono.util.RingBuffer();
        peer.readLimited(buffy , 100);
        Log2.log("{%]oJJ\n"+response             +
                 "\n{%]02O"                        +DataStreamTask.getOwner(TunnelReplyReadTask.getOwner(owner)).describe()+
                 "{%]/R8"+buffy.asUtf8String(),10, "{%]Rt/");
        DataStreamTask.checkCode(TunnelReplyReadTask.getOwner(owner), 40104);
      }
    }
  }
  
  TunnelDataResponseTask(final TunnelReplyReadTask owner, final StreamSession connection, final ChannelHandler peerB) {
    this.owner      = owner;
    this.connection = connection;
    this.peer       = peerB;
  }
}
