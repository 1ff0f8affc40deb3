package prirono;

/**
 * Callback that is given one HttpExchange to handle.
 */
public abstract interface MessageHandler2
{
  public abstract void handle(HttpExchange exchange);
}
