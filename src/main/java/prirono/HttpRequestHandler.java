/*
 * Takes incoming exchanges for an endpoint and routes each one to the Registry listener set
 * through handle(Registry), after an address filter and availability checks. The listener may be
 * null, and exchanges then get a 503. Tasks passed to execute are handed to the timer.
 */
package prirono;

public final class HttpRequestHandler extends AbstractChannel
        implements CallbackHandler, ExchangeHandler
{
    Registry listener;
    PairComparator filter;
    final ConnectionContext context;
    HttpEndpoint endpoint;
    
    @Override
    public void handle(HttpExchange exchange)
    {
        HttpRequestHeader request = exchange.getRequest();
        // A filter that rejects the pair of local and remote root addresses drops the exchange
        // with no response. With no filter, every exchange passes this step.
        if ((filter != null) && (!filter.compare(exchange.getLocal().getRootAddress(), exchange.getRemote().getRootAddress())))
        {
            Log2.log((Object)("{%]lyF" + exchange + "{%]AzO"), 15, "{%]ZSx");
            exchange.drop();
        }
        else if (isInProgress())
        {
            exchange.fail(503, "Service unavailable (listener has shut down)");
        }
        else if (listener == null)
        {
            exchange.fail(503, "Service unavailable (listener is null)");
        }
        else
        {
            int status;
            // status is assigned only when the first three tests are false, which is exactly when
            // the else branch runs. A negative getMaxSize result also routes to onMessage.
            // Otherwise respond gets that result as the status.
            if ((request.isInternal()) || (request.isConditional()) || (request.getMethod() == "DELETE") || ((status = listener.getMaxSize(exchange.getPath())) < 0)) {
                listener.onMessage(exchange);
            } else {
                exchange.respond(status, listener);
            }
        }
    }
    
    @Override
    public ConfigNode getRouteInfo()
    {
        return getEndpoint();
    }
    
    HttpRequestHandler(ConnectionContext context, HttpEndpoint endpoint)
    {
        super(context.config);
        this.context = context;
        this.endpoint = endpoint;
    }
    
    @Override
    public void handle(Registry listener)
    {
        this.listener = listener;
    }
    
    public HttpEndpoint getEndpoint()
    {
        return endpoint;
    }

    /**
     * Tasks run on the program of this handler.
     */
    @Override
    public void execute(Runnable task)
    {
        timer.submit(task);
    }
}
