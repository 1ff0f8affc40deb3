/*
 * Calls apply on each handler of a multiplexer, looping over the array from toArray rather than
 * the live collection.
 */
package prirono;

public class ListenerNotifier implements Runnable
{
    final XmlChannelMultiplexer session;

    @Override
    public void run()
    {
        Object[] listeners = XmlChannelMultiplexer.getHandlers(session).toArray();
	    for(int i=0; i<listeners.length; i++)
            ((XmlConfigurable)listeners[i]).apply();
    }

    ListenerNotifier(XmlChannelMultiplexer s)
    {
        session = s;
    }
}
