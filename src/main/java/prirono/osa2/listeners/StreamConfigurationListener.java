package prirono.osa2.listeners;

/**
 * Receives the stream configuration as one string.
 */
public interface StreamConfigurationListener
{
    public void gotStreamConfiguration(String parameters);
}
