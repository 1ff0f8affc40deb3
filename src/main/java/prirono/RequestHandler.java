package prirono;

public final class RequestHandler
    extends BaseEndpoint
{
    //construction and destruction
    /**
     * Creates a RequestHandler object
     */
    public RequestHandler(Program queue, MarkerInterface handler)
    {
    	// The base gets the queue and a fixed 1000.
    	super(queue,1000);
        handler2 = handler;
    }
    
    private MarkerInterface handler2;

}
