package prirono;

public class ListenerNotifier implements Runnable
{
    final ClientSession2 session;

    @Override
    public void run()
    {
        // The handlers are copied to an array first, so handlers may change the set while being
        // applied.
        Object[] listeners = ClientSession2.getHandlers(session).toArray();
	    for(int i=0; i<listeners.length; i++)
            ((XmlConfigurable)listeners[i]).apply();
    }

    ListenerNotifier(ClientSession2 s)
    {
        session = s;
    }
}
