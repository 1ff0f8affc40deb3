package prirono;

public class ReconnectTask implements Runnable {
  ReconnectTask(HandshakeReader owner) {
    this.manager = owner;
  }

  @Override
  public void run() {
    // An open reader reattaches its sink. A closed reader with a connected channel is set up
    // again. Otherwise the connect result is logged and handled.
    if(!manager.isInProgress()) {
      HandshakeReader.getChannel(manager).attach(HandshakeReader.getSinkOf(manager));
    }
    else if(HandshakeReader.getChannel(manager).isConnected()) {
      HandshakeReader.setupOf(manager);
    } else {
      Log2.log((Object) ("{%]Xm2"+manager.key+"{%]fB7"+HandshakeReader.getChannel(manager).getLabel()),12,"{%]GZg");
      HandshakeReader.handleResult(manager,HandshakeReader.getChannel(manager),"connect");
    }
  }

  final HandshakeReader manager;
}
