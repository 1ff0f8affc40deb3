/*
 * Stream factory built on standard Java NIO. It opens a Selector for a selector loop, a
 * ServerSocketChannel for listening and a SocketChannel for outgoing transports, and passes any
 * IOException to the caller.
 */
package prirono;

import java.io.IOException;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

public final class NioProvider extends StreamFactory {

    @Override
    public String toString() {
        return "JavaNIO";
    }
    
    @Override
    public SelectorBase open(final boolean l) throws IOException {
        return new SelectorLoop(this,Selector.open());
    }

    
    @Override
    public DataSource createStream() throws IOException {
        return new ServerSocketChannelWrapper(ServerSocketChannel.open());
    }

    
    @Override
    public Transport createSocket() throws IOException {
        return new TcpSocketConnection(SocketChannel.open(),false);
    }
    
}
