/*
 * Declares one native method that returns the calling thread's id as a long.
 */
package prirono.p.unix.cjava;

public final class UnixMiscApi {
  // Thread ID
  public static native long gettid();
}
