package prirono;

/**
 * Base for sessions that hold at most one pending socket and report through state changes; the
 * socket is handed to the callback when an outcome arrives.
 */
public abstract class SocketResultBase extends ForwardingChannel implements OutcomeListener, EventHandler
{
	private EventTarget socket;
	public final ConnectionContext config;
	protected ConfigNode listener;

	@Override
	public final void start()
	{
	}

	public final void reportError(int code)
	{
		// A code that is not a failure is logged and replaced by 40029, so this method always ends
		// in a failure state.
		if (!StatusCodes.isShutdownCode(code))
		{
			Log2.log((Object)(this + "{%]UWK" + StatusCodes.describe(code)), 5, "{%]ZSx");
			code = 40029;
		}
		this.setState(ProxyError.lookup(code));
	}

	protected final void attach(EventTarget sock)
	{
		// Only one socket may be attached at a time; a second attach fails the precondition check.
		if (this.socket != null)
			Preconditions.checkArgumentMessage(false, this + "{%]p1h" + sock + "{%]xm7" + this.socket);
		// A finished session never keeps the socket; it is closed at once.
		if (this.hasEnded())
		{
			Log2.log((Object)("{%]4Lx" + sock), 15, "{%]ZSx");
			sock.close();
		}
		else if (sock.hasEnded())
			this.dispatch(sock, "socket");
		else
		{
			// Only a socket that is not yet ready is stored and waits for an outcome.
			this.socket = sock;
			if (this.config.owner.config.logEnabled)
				Log2.log((Object)("{%]a2+" + this.listener + "{%]Euh" + sock), 15, "{%]ZSx");
			this.applyState(40001);
		}
	}

	public final void setState(KeyedValue sig)
	{
		// okOutcome is not accepted as a state here; it is logged and replaced by internalErrorOutcome.
		if (sig == TaskTypes.okOutcome)
		{
			Log2.log((Object)(this + "{%]UWK" + sig), 5, "{%]ZSx");
			sig = TaskTypes.internalErrorOutcome;
		}
		this.adoptOutcome(sig);
	}

	@Override
	public final void onOutcome(Outcome res)
	{
		// The state is applied before the callback, and the socket is cleared only after it, so
		// the callback still receives it.
		this.adoptOutcome((KeyedValue)res);
		this.fireCallback(this.socket, res);
		this.socket = null;
	}

	@Override
	public final void handle(Outcome outcome)
	{
		// An outcome handed in as an event is taken like any other outcome.
		this.onOutcome(outcome);
	}

	@Override
	public final String toString()
	{
		return "{%]zkX" + this.listener;
	}

	public final void dispatch(StateReader key, String name)
	{
		// Keys that are already connected or not ready are refused with 40029 instead of being
		// queued.
		if (key.isConnected() || !key.hasEnded())
		{
			Log2.log((Object)(this + "{%]UWK" + key.getLabel()), 5, "{%]ZSx");
			this.applyState(40029);
		}
		else
			this.adoptResult(key, name);
	}

	public final void setRouteNode(ConfigNode node)
	{
		this.listener = node;
	}

	protected SocketResultBase(ConnectionContext ctx, ConfigNode node)
	{
		super(ctx.config);
		this.config = ctx;
		this.listener = node;
	}

	public final Runnable createTask(KeyedValue sig)
	{
		return new DispatchTask(this, sig);
	}
}
