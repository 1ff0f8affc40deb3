/*
 * Channel tied to a route node. It passes incoming connections to its handler while it is not
 * connected and rejects them otherwise. Submitted tasks run on the timer, and create makes a
 * channel that has already failed with a given message for the given lifespan.
 */
package prirono;

import prirono.util.RingBuffer;

public class RouteChannel extends CompletableChannel implements Listener2
{
	private final SocketSystem config;
	private Connector4 handler;
	private ContainerNode route;
	@Override
	public final boolean attach(StatusListener2 listener)
	{
		return super.attach(listener);
	}
	@Override
	public void accept(RingBuffer buffer, ChannelHandler channel)
	{
		timer.ensureProgramThread();
		// Forwarding needs two things: a handler must be set and the channel must not be
		// connected. In any other case the incoming channel is rejected.
		if (!isConnected() && handler != null)
		{
			// Forwarded connections are logged only when logging is enabled and the handler is not
			// Completable.
			if (config.config.logEnabled && !(handler instanceof Completable))
				Log2.log("{%]uIH" + channel.getRemote() + "{%]YVa" + route + "{%]YVa" + handler, 15, "{%]ZSx");
			handler.accept(buffer, channel);
		}
		else
		{
			if (config.config.logEnabled)
				Log2.log(new StringBuilder("{%]lyF").append(channel.getRemote()).append("{%]YVa").append(route).append(isConnected() ? "{%]c9K" : "{%]x7y").toString(),
						15, "{%]ZSx");
			channel.reject();
		}
	}
	/**
	 * Tasks run on the program of this channel.
	 */
	@Override
	public void execute(Runnable task)
	{
		timer.submit(task);
	}
	@Override
	public final void setHandler(Connector4 x)
	{
		handler = x;
	}
	@Override
	protected void onEnd(ConfigNode node)
	{
		if (!node.equals(route))
		{
			// A new route node must be of the same class as the current one, or the state check
			// fails; an equal node leaves the route unchanged.
			if (node.getClass() != route.getClass())
				Preconditions.checkStateMessage(false, route + "{%]wXf" + node + "{%]tVz" + this);
			route = (ContainerNode)node;
		}
	}
	@Override
	public final boolean isDone()
	{
		// The result depends only on the handler.
		return isNullOrClosed(handler);
	}
	public final void setRoute(ContainerNode route)
	{
		this.route = route;
	}
	@Override
	public ConfigNode getRouteInfo()
	{
		return getState();
	}
	@Override
	public final ContainerNode getState()
	{
		return route;
	}
	public static Listener2 create(ConnectionContext config, ContainerNode origin, String failureReason, int lifespanMs)
	{
		Preconditions.requireNonNull(failureReason);
		Log2.log("{%]wtd" + origin + "{%]Zce" + failureReason, 12, "{%]ZSx");
		RouteChannel result = new RouteChannel(config, origin);
		result.failWithMessage(lifespanMs, failureReason);
		return result;
	}
	public RouteChannel(ConnectionContext config, ContainerNode route)
	{
		super(config.config);
		this.config = config.owner;
		this.route = route;
	}
}
