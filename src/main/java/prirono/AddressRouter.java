/*
 * Routes configuration addresses to tasks by kind, keeping at most one task per address in the
 * routes map. routeAll expands an address set and, for each address, lets checkSupported reject
 * kinds whose factory is null before route opens a task through the matching factory. route then
 * records the task, attaches it and submits a RemoveTask carrying the router, address and task to
 * it. setPacketFactory swaps the packet factory and hands it to packet routes already open. A
 * state change through transform empties routes before the parent's transform runs.
 */
package prirono;

import prirono.collections.util.BidirectionalIterator;
import prirono.collections.util.ObjectHashMap;
import prirono.util.LocatedException;

public final class AddressRouter extends SequentialTaskRunner
{
    /**
     * A null factory here makes checkSupported reject addresses of the matching kind.
     */
    private Listener datagramFactory;
    private Connector4 streamFactory;
    private SessionListener packetFactory;
    private Registry httpFactory;

    // Maps each routed address to its task.
    private final ObjectHashMap 
        routes = new ObjectHashMap();

    private final ConnectionContext context;

	/**
	 * An address already in routes is skipped, so routing it twice opens one task; the instanceof
	 * chain is tried in order, so an address of several kinds takes the first branch that matches.
	 */
	private void route(ConfigNode ref)
    {
        if(routes.containsKey(ref))
            return;
    	TaskQueue task;
        if(ref instanceof ChannelAddress)
            task = ((ChannelAddress)ref).createConfigured(
                context, datagramFactory);
        else if(ref instanceof ContainerNode)
            task = ((ContainerNode)ref).openStream(
                context, streamFactory);
        else if(ref instanceof HttpEndpoint)
        	task = ((HttpEndpoint)ref).resolveWith(
                context, httpFactory);
        else if(ref instanceof StreamFactory2)
            task = ((StreamFactory2)ref).openStreamWith(
                context, packetFactory);
        else{
            // An address of no known kind is only logged; routes stays unchanged and nothing is
            // attached.
            Log2.log((Object)("{%]lMM"+ref.getClass()), 5, "{%]ZSx");
            return;
        }
        // The task is recorded before attach and submit, so later routing of this address sees it
        // as already routed.
        routes.put(ref, task);
        attach(task);
        task.submit(new RemoveTask(this, ref, task));
    }

    public void routeAll(AddressSet refs)
    {
        // Expands the set with Transformer2.limitedFlow and routes the resulting array one element
        // at a time.
        ConfigNode[] newRoutes = refs.expand(
            Transformer2.limitedFlow).getElements();
        for(int i=0; i<newRoutes.length; i++)
        {
        	// A LocatedException from either step is logged with the address and the loop carries
        	// on, so one unsupported address does not stop the others.
        	try{
        		checkSupported(newRoutes[i]);
        		route(newRoutes[i]);
        	}
        	catch(LocatedException h1){
        		Log2.log(h1, "{%]NOr{%]1Uu"+newRoutes[i], 5, "{%]ZSx");
        	}
        }
    }

    /**
     * Existing packet routes are also given the new factory. Other routes keep the factory they
     * were opened with.
     */
    public void setPacketFactory(SessionListener factory)
    {
        packetFactory = factory;
        // next returns a routed address and currentValue its task; the cast assumes every packet
        // route's task is a ProtocolListener.
        BidirectionalIterator iter = routes.listIterator();
        while(iter.hasNext())
        {
            if(iter.next() instanceof StreamFactory2)
                ((ProtocolListener)iter.currentValue()).onEvent(factory);
        }
    }

    /**
     * Throws only when the factory for a known kind is null; an unknown kind is logged here and
     * again by route, which then skips it.
     */
    private void checkSupported(ConfigNode addr) throws LocatedException
    {
        if(addr instanceof ChannelAddress)
        {
            if(datagramFactory == null)
                throw new LocatedException(addr, "Datagram addresses not supported here");
        }
        else
        if(addr instanceof ContainerNode)
        {
            if(streamFactory == null)
                throw new LocatedException(addr, "Stream addresses not supported here");
        }
        else
        if(addr instanceof HttpEndpoint)
        {
            if(httpFactory == null)
                throw new LocatedException(addr, "HTTP addresses not supported here");
        }
        else
        if(addr instanceof StreamFactory2)
        {
            if(packetFactory == null)
                throw new LocatedException(addr, "Packet addresses not supported here");
        }
        else
             Log2.log((Object)("{%]lMM"+addr.getClass()), 5, "{%]ZSx");
    }

    @Override
    protected Object transform(int newState, Object param)
    {
        // Clearing first means no address counts as routed after the change, so a later routeAll
        // opens fresh tasks.
        routes.clear();
        return super.transform(newState, param);
    }

    /**
     * Package access to the route map for other classes.
     */
    static ObjectHashMap routesOf(AddressRouter d)
    {
        return d.routes;
    }
    
    public AddressRouter(ConnectionContext context1)
    {
        super(context1.config);
        context = context1;
    }

    /**
     * A route that ended while still current ends the router with the route's outcome, named.
     */
    private boolean resolve(TaskQueue route, String name)
    {
        // The result is whatever adoptOutcome returns for the outcome wrapped by
        // ProxyError.wrapNamed with the name.
        return adoptOutcome(ProxyError.wrapNamed(route, name));
    }

    static boolean tryRoute(AddressRouter d, TaskQueue target, String fqdn)
    {
        return d.resolve(target, fqdn);
    }
}
