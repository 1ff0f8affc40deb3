package prirono.osa2.listeners;

/**
 * Given to a launcher; connects the system to the client once its host and port are known.
 */
public interface Connector
{
    public void connect(String host, int port);
}
