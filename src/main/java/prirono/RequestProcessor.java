package prirono;

import prirono.util.RingBuffer;

/**
 * Drives an incoming HTTP request on a queue: the request header is handed
 * to its handler, request body data is read and discarded, and the queue is
 * closed once it reaches its closed state.
 */
public final class RequestProcessor implements Runnable, Stoppable {

	/** The owning HTTP-channel of this processor. */
	final HttpDispatcher owner;

	/** The bound request-queue. */
	final HttpBodyStream queue;

	/** The endpoint of the underlying queue, used in log messages. */
	final ConfigNode endpoint;

	/** This object's read request. */
	final TimeoutRunner reader;


	/**
	 * Constructs a HTTP-request driver.
	 *
	 * @param owner    the owning HTTP-channel
	 * @param queue    the HTTP request-queue
	 */
	RequestProcessor(HttpDispatcher owner, HttpBodyStream queue) {
		this.owner = owner;
		this.queue = queue;
		this.endpoint = queue.getEndpoint();
		// Must be scheduled through onReady before this task runs, because run reports from its
		// busy state.
		this.reader = new TimeoutRunner(queue);	/* All reads are handled through this. */
	}

	/**
	 * Schedules the reader, submits this task to the queue, and pumps the
	 * queue right away if it has reached its end.
	 */
	void onReady(int st) {
		
		// The reader is scheduled before this task is submitted, so run sees its current state.
		reader.schedule(st);
		
		this.queue.submit(this); /* run this task */
		// Pumps at once when the queue is already at its end, since no further read event would
		// trigger pump.
		if(HttpBodyStream.isEof(queue)) 
			onReadyToRead();
		

	}
	

	/**
	 * Logs the outcome of the scheduled read. Note that the
	 * {@link #reader} must have been scheduled before launching this object.
	 */
	@Override
	public void run() {
		if(reader.isBusy()) {
			if(HttpDispatcher.getHub(owner).config.logEnabled)
				Log2.log((Object)(endpoint+"{%]YVa"+HttpDispatcher.getResource(owner)+"{%]bG0"), 0xf, "{%]ZSx");
		}
		else {
			if(HttpDispatcher.getHub(owner).config.logEnabled)
				Log2.log((Object)(endpoint+"{%]YVa"+HttpDispatcher.getResource(owner)+"{%]FdN"+queue.getLabel()), 0xf, "{%]ZSx");
		}
	}


	/**
	 * Processes a full request header.
	 *
	 * @param request    the full HTTP request header
	 */
	private void handleRequest(HttpRequestHeader request) {
		/* Stop reading data, immediately. */
		this.reader.cancel();
		// Both listener registrations are dropped before dispatch, so later data reaches the
		// exchange rather than this pump.
		this.queue.clearReadHandler(this);
		this.queue.clearReadHandler((Stoppable) this);

		HttpDispatcher shared = null;
		// An identity test: only the Boolean.TRUE instance suppresses sharing the owner; any other
		// value, including null, shares it.
		if(this.queue.getProperty(13, null) != Boolean.TRUE)
			shared = this.owner;

		/* Resolve request handler through registered modules. */
		String[] names = new String[2];
		HttpRequestHandler resolved = HttpDispatcher.resolveHandler(owner, request, names);
		Program bd;
		ExchangeHandler registry;
		if(resolved != null) {
			registry = resolved;
			bd = resolved.timer;
			Log2.log((Object)(this.endpoint+"{%]YVa"+HttpDispatcher.getResource(owner)+"{%]KXd"+names[0]+"{%]ZVM"+names[1]+")"), 0xf, "{%]ZSx");
		} else {
			String path = request.getPath();
			// Only the first 40 characters of the path are logged.
			if(path.length() > 40) path = path.substring(0, 40);
			if(HttpDispatcher.getHub(owner).config.logEnabled)
				Log2.log((Object)(this.endpoint+"{%]YVa"+HttpDispatcher.getResource(owner)+"{%]ZAC"+path+"{%]85v"), 0xf, "{%]ZSx");

			registry = HttpDispatcher.getRegistry();
			bd = this.queue.timer;
		}

		/* Dispatch exchange to its handler. */
		ServerHttpExchange exchange = new ServerHttpExchange(shared, request, names[0], names[1], bd, registry);
		exchange.dispatchedAt = queue.timer.nowMillis();

		/* Hand processing over to selected module. */
		exchange.dispatch(this.queue);
	}


	/**
	 * Pumps this request queue.
	 */
	@Override
	public void onReadyToRead() {

		switch (queue.getState()) {
		case 0:

			// In state 0 a null result means the header is not yet complete. This processor
			// registers to be pumped again when data arrives.
			HttpRequestHeader request = (HttpRequestHeader)queue.readNextResponse();
			if(request == null) {
				/* New data will be processed when available. */
				queue.setReadHandler(this);
				break;
			}

			handleRequest(request);
			break;

		case 1:	/* Discard body. */
			RingBuffer dummy = new RingBuffer();
			int result;
			// Body bytes are read into a scratch buffer that is cleared after every read, so the
			// body is discarded. A result of 0 waits for more data; any other result re-enters
			// pump for the queue's current state.
			while((result = queue.read(dummy)) > 0) {
				dummy.clear();
			}

			if(result == 0) {
				/* New data will be processed when available. */
				queue.setReadHandler(this);
				break;
			}

			onReadyToRead();
			break;

		case 2:
			if(HttpDispatcher.getHub(owner).config.logEnabled)
				Log2.log((Object)(endpoint+"{%]YVa"+HttpDispatcher.getResource(owner)+"{%]GRx"), 0xf, "{%]ZSx");

			// The read listener is removed before closing, so no further read event reaches this
			// processor.
			queue.clearReadHandler(this);

			queue.close();
			break;

		default:
			// An unknown queue state is logged and the queue is closed.
			Log2.log((Object)("{%]9qD"+queue.getState()), 5, "{%]ZSx");
			queue.close();
			break;
		}
	}
}
