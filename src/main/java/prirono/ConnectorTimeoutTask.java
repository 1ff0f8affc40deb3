package prirono;

/** Dispatches a timeout to the HTTP connector */
public class ConnectorTimeoutTask implements Runnable
{
    //the owner of the runnable
    final HttpConnector owner;
    
    @Override
    public void run()
    {
        Log2.log("{%]Haz\n{%]sVY",10,"{%]bsd");
        // Logged at level 10 before the timeout is dispatched to the owner.
        owner.adoptOutcome(TaskTypes.timeoutOutcome);
    }
    
  //construction and destruction
    /** Creates a ConnectorTimeoutTask object, that can be asynchronously 
     * scheduled */
    ConnectorTimeoutTask(HttpConnector connector)
    {
        owner = connector;
    }
}
