/*
 * Callbacks for a transfer: completion, cancellation, and progress reported as an amount.
 */
package prirono;

public interface TransferCallbacks
{
  public void onComplete();

  public void onCancel();

  public void onProgress(
    long amount);
}
