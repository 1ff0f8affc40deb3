/*
 * Callback receiving a URL with seekTimeMS, durationMS and a live-stream flag.
 */
package prirono.osa2.listeners;

public interface UrlListener
{
    public void gotUrl(String url, int seekTimeMS, int durationMS, boolean liveStream);
}
