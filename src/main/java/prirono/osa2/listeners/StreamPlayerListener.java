/*
 * Player callbacks: three seek-resolution results, each with a success flag and native URL, plus a
 * new URL and an on-demand duration.
 */
package prirono.osa2.listeners;

public interface StreamPlayerListener
{
  public void resolvedOsaSeek(boolean ok, long seekTimeMS, String nativeUrl);

  public void resolvedNoSeek(boolean ok, String nativeUrl);

  public void resolvedNativeSeek(boolean ok, String nativeUrl);

  public void gotUrl(String url, long seekOffsetMS, boolean playAfterBuffer);

  public void gotNewOnDemandStreamDuration(long durationMS);
}
