/*
 * Accepts incoming connections for a handshake. Channels flagged as split are rejected with a
 * reason string. Every other channel gets a new session built from its peer, its local address,
 * the shared stream factory and the handler slots. The session is started with the pending
 * messages and then registered with the request handle.
 */
package prirono;

import prirono.util.RingBuffer;

public class HandshakeSocketListener implements TxAlias {
  final  SplitStream          factory;
  private final RequestHandle log;
  private final SourceSlot[] handlers;
  private final int                mode;
  private final StaggeredRequest paramsTemplate;
  
  @Override
  public void accept(final RingBuffer messages, final ChannelHandler connecting) {
    if (connecting.isSplit())
      log.reject(connecting, "split-handshake-socket");
    else {
      final SplitStreamSession table=new SplitStreamSession(connecting.getPeer(),
                                                       new StreamNode(connecting.getLocal()),
                                                        factory,handlers , false);
      // The sequence is assigned before startWith, so the session is started with the configured
      // mode already in place.
      table.nextSeq = mode;
      table.startWith(messages, (SourceSlot)paramsTemplate.getResult(), connecting);
      log.setRequest(table);
    }
  }
    
  HandshakeSocketListener(final SplitStream f, final RequestHandle handleFactory, final SourceSlot[] handlers, final int mode, final StaggeredRequest templates) {
    factory          = f;
    log       = handleFactory;
    this.handlers    = handlers;
    this.mode        = mode;
    paramsTemplate = templates;
  }
}
