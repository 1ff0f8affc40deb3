package prirono;

/**
 * Callback that receives a single string response.
 */
public interface StringResponseHandler
{
  void handle(String resp);
}
