package prirono;

import java.io.IOException;

/**
 * Opens a connection stream and reports the outcome to the dispatcher once the task drains.
 */
public class TcpConnectWorker extends AbstractWorker
{
  ConnectionStream connection;
  boolean connected;
  final SocketNetwork owner;

  @Override
  protected KeyedValue createHandler()
  {
    try {
      // Without a key a plain stream is opened; with one, the stream is opened for that key using
      // the secure flag.
      if (key == null)
        connection = factory.createStream();
      else
        connection = factory.connect(secure, key);
    }
    catch (IOException e) {
      Log2.log(e,"{%]sVI" + options,15,"{%]0hJ");
      // An opening failure returns 40102 before open() runs, so connection stays null on this
      // path.
      return ProxyError.create(40102,e.getMessage());
    }
    KeyedValue result;
    try {
      // connected keeps open()'s result; a failure here gives 40100, not 40102, so the two failure
      // stages stay distinct.
      connected = connection.open(options.address);
      result = TaskTypes.okOutcome;
    }
    catch (IOException e) {
      result = ProxyError.create(40100,e.getMessage());
    }
    return result;
  }

  @Override
  protected void onDrain()
  {
    // Connected and opened completes with the stream; connected but not opened routes a failure
    // through ConnectFinisher; otherwise the task is dispatched again.
    if ((isConnected()) && (connected)) {
      ConnectionContext.initTcpSockets(connection);
      dispatcher.complete(connection);
    } else
    if (isConnected()) {
      FailureDispatch failure = new FailureDispatch(this,dispatcher);

      dispatcher.submit(failure);
      connection.attach(new ConnectFinisher(this,dispatcher,failure));
    }
    else {
      // connection is null when opening the stream threw.
      if (connection != null)
        connection.attach(prirono.util.Runnables.toRunnable2(connection));
      dispatcher.dispatch(this,"connecter");
    }
  }

  private final HostPort2 key;
  private final TcpSelector factory;
  private final boolean secure;
  private final TcpEndpoint options;
  private final ResultFuture dispatcher;

  TcpConnectWorker(SocketNetwork manager, Program executor, String name, HostPort2 key, TcpSelector factory, boolean secure, TcpEndpoint options, ResultFuture dispatcher)
  {
    super(executor, name);
    this.owner = manager;
    this.key = key;
    this.factory = factory;
    this.secure = secure;
    this.options = options;
    this.dispatcher = dispatcher;
  }
}
