package prirono;

/**
 * Handler an HttpRequestHandler passes requests to: getMaxSize gives the body size limit it
 * accepts for a path, or a negative value when it wants the exchange itself through onMessage.
 */
public interface Registry extends MessageListener {
    int getMaxSize(String path);

    /**
     * Text handed to the handler; the count it takes, or -1 when it accepts no text.
     */
    default int onText(String text) {
        return -1;
    }
}
