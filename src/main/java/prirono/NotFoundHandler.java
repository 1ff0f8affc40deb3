package prirono;

/**
 * The dispatcher's handler for requests that no bound path takes: answers 404.
 */
final class NotFoundHandler implements ExchangeHandler
{
  public void handle(HttpExchange exchange)
  {
    exchange.notFound();
  }
}
