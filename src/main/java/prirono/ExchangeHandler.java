package prirono;

/**
 * Callback that is given one HttpExchange to handle.
 */
public abstract interface ExchangeHandler
{
  public abstract void handle(HttpExchange exchange);
}
