package prirono;

/**
 * Starts listening on the receiver once its attempt is ready.
 */
public class ReceiverStartTask implements Runnable {
    final PacketReceiver receiver;

    @Override
    public void run() {
        PacketReceiver.startListening(this.receiver);
    }

    ReceiverStartTask(PacketReceiver receiver) {
        this.receiver = receiver;
    }
}
