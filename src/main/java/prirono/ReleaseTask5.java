package prirono;

public class ReleaseTask5 implements Runnable {

    /**
     * Pushes the digest connector's current value into the session.
     */
    public void run() {
        RetryTask9.getOwner(owner).complete(SslConnection.getSession(RetryTask9.getOwner(owner)).getSslEngine());
    }

    final RetryTask9 owner;

    ReleaseTask5(RetryTask9 owner) {
        this.owner = owner;
    }
}
