package prirono;

import java.io.IOException;

public final class ServerAcceptTask extends AbstractWorker {
    ChannelHandler channel;
    final RouteChannel server;
    final ListeningSocket factory;

    @Override
    protected void onDrain() {
        // On success the accepted channel gets TCP socket setup and is added to the server. On
        // failure the channel takes this task's status and the server is told.
        if(this.isConnected()) {
            if(this.channel != null) {
                ConnectionContext.initTcpSockets(this.channel);
                this.server.accept(null, this.channel);
            }
        } else {
            if(this.channel != null) {
                this.channel.onStatus(this.getOutcome());
            }

            this.server.fail(this, "accept");
        }
    }

    ServerAcceptTask(RouteChannel server, ListeningSocket factory, String name) {
        super(server.getScheduler(), name);
        this.server = server;
        this.factory = factory;
        // Ties this task to the server's lifecycle: the server's end stops it.
        server.runNow(this);
    }

    @Override
    protected KeyedValue createHandler() {
        try {
            this.channel = this.factory.acceptConnection();
            // The listening socket does not block: this thread waits for the next connection
            // until the server ends.
            while (this.channel == null && !this.server.hasEnded()) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    break;
                }
                this.channel = this.factory.acceptConnection();
            }
        } catch (IOException e) {
            Log2.log(e, "{%]5A0" + this.factory, 10, "{%]0hJ");
            // An IO failure is logged and becomes status 40102 carrying the exception message.
            return ProxyError.create(40102, e.getMessage());
        }

        return TaskTypes.okOutcome;
    }
}
