package prirono.client.android;

/**
 * Receives the log messages of the Android client glue, each with its log tag.
 */
public interface OctoLogMessageReceiver
{
    public void log(String logTag, String msg);
}
