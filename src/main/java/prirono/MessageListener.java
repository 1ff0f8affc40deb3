package prirono;

/**
 * Callback receiving each HttpExchange.
 */
public interface MessageListener {
    void onMessage(HttpExchange exchange);
}
