package prirono;

/**
 * The dispatcher's handler for requests that no bound path takes: answers 404.
 */
final class NotFoundHandler implements MessageHandler2
{
  public void handle(HttpExchange exchange)
  {
    exchange.notFound();
  }
}
