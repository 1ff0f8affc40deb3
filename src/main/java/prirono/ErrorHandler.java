/*
 * Callback that receives a Throwable through onError.
 */
package prirono;

public interface ErrorHandler 
{
    void onError(Throwable ex);
}
