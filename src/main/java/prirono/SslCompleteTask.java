package prirono;

public class SslCompleteTask implements Runnable {

    /**
     * Pushes the digest connector's current value into the session.
     */
    public void run() {
        SslBufferWriteTask.getOwner(owner).complete(SslConnection.getSession(SslBufferWriteTask.getOwner(owner)).getSslEngine());
    }

    final SslBufferWriteTask owner;

    SslCompleteTask(SslBufferWriteTask owner) {
        this.owner = owner;
    }
}
