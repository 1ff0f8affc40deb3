package prirono.osa2.listeners;

/**
 * Starts the Prirono client and reports its address through the given connector.
 */
public interface PrironoLauncher
{
    public void launchPrironoClient(Connector connector);
}
