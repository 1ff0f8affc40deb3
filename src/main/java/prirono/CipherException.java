/*
 * Unchecked exception with an optional message and no state of its own.
 */
package prirono;

public final class CipherException extends RuntimeException {
   public CipherException() {
   }

   public CipherException(String msg) {
      super(msg);
   }
}
