package prirono;

/**
 * Thrown when the OS clock went backwards or jumped, so its time can no longer be followed.
 */
public final class ClockException extends Exception {
   public ClockException() {
   }
}
