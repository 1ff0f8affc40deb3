package prirono;

/**
 * Callback that receives a single string response.
 */
public interface Handler2
{
  void handle(String resp);
}
