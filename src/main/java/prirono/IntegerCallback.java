package prirono;

/**
 * Receives the answer to a numbered request.
 */
public interface IntegerCallback
{
  void onResponse(Integer result);
}
