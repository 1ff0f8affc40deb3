package prirono;

import prirono.collections.util.ArrayMap;
import prirono.util.ByteReader;
import prirono.util.ByteSequence;
import prirono.util.RingBuffer;
import prirono.util.StringFormat;
import prirono.util.Utf8Writer;

/**
 * One HTTP request/response exchange on a connection. request becomes null once the response has
 * been sent.
 */
public final class ServerHttpExchange extends HttpExchange implements Completable, Reloadable {

	static final Object LOCK = new String("{%]+FL");

	private static final byte[] CONTINUE_RESPONSE = "HTTP/1.1 100 Continue\r\n\r\n".getBytes();

	private HttpRequestHeader request;

	private final HttpDispatcher server;

	final Program executor;

	private final ExchangeHandler pool;

	private Outcome errorResponse;
	private MessageListener currentAction;

	private boolean expectChecked;
	private ArrayMap extraHeaders;
	private boolean finishPending;
	ContainerNode inHeaders;
	ContainerNode outHeaders;
	HttpBodyStream response;
	DataChannel body;
	long contentLength;
	/**
	 * Time the exchange was dispatched, set by the request processor.
	 */
	long dispatchedAt;
	private Runnable headerReader;
	final RingBuffer buffer = new RingBuffer();
	private boolean keepAlive = true;
	/**
	 * Set by sendResult under LOCK until the executor has finished the task that sent the result.
	 */
	private boolean resultHeld;
	

	/**
	 * An HTTP/1.0 request gets a 1.0 response with an explicit keep-alive header. Otherwise 1.0
	 * responses are raised to 1.1 and get "close" when not kept alive.
	 */
	private void setConnectionHeader(final HttpResponse qe1) {
		qe1.updateConnectionHeader();
		if (this.request.getVersion().equals("HTTP/1.0")&&qe1.getVersion().startsWith("HTTP/")) {
			qe1.setProtocol("HTTP/1.0");
			if (this.keepAlive) {
				qe1.addHeaderValue(HttpHeaderName.connection,"keep-alive");
			}
		} else {
			if (qe1.getVersion().equals("HTTP/1.0")) {
				qe1.setProtocol("HTTP/1.1");
			}
			if (this.keepAlive == false) {
				qe1.addHeaderValue(HttpHeaderName.connection,"close");
			}
		}
	}

	private void bindResponse(final HttpBodyStream stream) {
		this.body = stream.getConnection();
		this.inHeaders = stream.getLocalEndpoint();
		this.outHeaders = stream.getEndpoint();
		this.response = stream;
		runNow((TaskQueue3)stream);
		this.headerReader = createTask(stream,"header reader");
		stream.submit(this.headerReader);
	}

	private void handleResponse(final HttpBodyStream q) {
		bindResponse(q);
		if ( isInProgress() ) {
			this.pool.handle(this);
		}
	}

	private void prepareHeaders(final HttpResponse qe1) {
		Preconditions.checkArgument(this.response!=null);
		if (this.request==null) {
			Preconditions.checkArgumentMessage(false,"{%]Q3P");
		}
		// Extra headers are applied once and then dropped.
		if (this.extraHeaders!=null) {
			for ( int i=0;i<this.extraHeaders.size();i++ ) {
				qe1.setHeader((HttpHeaderName)this.extraHeaders.keyAt(i),(String)this.extraHeaders.valueAt(i));
			}
			this.extraHeaders = null;
		}

		// Must run before the body checks below, because it resets keepAlive and they may then
		// force it off.
		updateKeepAlive();
		final int status = qe1.getStatusCode();
		if (this.request.getMethod()=="HEAD") {
			qe1.detachBody(); // HEAD-requests can not have a body.
		} else if (status>=200&&status!=204&&status!=304) {
			if (status>=300&&qe1.getContentLength()<=0) {
				final String statusLine = qe1.getStatusLine(); // default error body with status line.
				final Utf8Writer writer = new Utf8Writer();
				writer.appendOrNull(statusLine).appendOrNull("\r\n");
				qe1.setBodyObject((ByteSequence)writer.buffer);
				qe1.setContentType(StringFormat.isAscii(statusLine)?"text/plain":"text/plain; charset=utf-8");
			} else if (qe1.getContentLength()<0) {
				Log2.log((Object)("{%]CNO"+qe1.getStatusLine()),5,"{%]/rw");
				qe1.setContentLength(0);
			}
		} else if (qe1.getContentLength()>0||qe1.getBodyLength()>0) {
			Log2.log((Object)("{%]E4C"+qe1.getStatusLine()),5,"{%]/rw");
			this.keepAlive = false;
		}

		setConnectionHeader(qe1);
	}

    /**
     * An already read body goes straight to the action, and the same action re-entering gets a
     * 500. Otherwise the body is read into a buffer first.
     */
    @Override
    public void respond(final int maxSize, final MessageListener action) {
        // No body and a zero length become an empty body, so the direct path above handles them.
        if (this.request.hasBody()==false&&this.contentLength==0) {
            this.request.setBodyObject(ByteSequence.EMPTY);
        }
        if (this.request.hasBody()) {
            if (action==this.currentAction) {
                Log2.log((Object)"{%]AWG",5,"{%]/rw");
                fail(500);
            } else {
                this.currentAction = action;
                action.onMessage(this);
                this.currentAction = null;
            }
            return;
        } else {
            int n,e1;
            final RingBuffer y1;
            if (this.contentLength==Long.MAX_VALUE) {
                y1 = new RingBuffer();

                // Unknown length (chunked): the limit is forced odd, e.g. maxSize 4096 gives 4097,
                // and the buffer is unbounded.
                n = maxSize|1;
                e1 = 40103;
            } else {
                // A declared length above maxSize is refused with 413 before anything is read.
                if (this.contentLength>maxSize) {
                    fail(413);
                    return;
                }

                y1 = new RingBuffer(n = (int)this.contentLength);
                e1 = 40001;

            }
            // Any 100-continue goes out before reading starts, and reading stops if that already
            // ended the request.
            handleExpectContinue();
            if ( isClosed3() ) return;
            // The reader's delay is at least 10000 and grows with size, e.g. n of 1000000 gives
            // 20000.
            final BufferedStream bufferedStream = new BufferedStream(this.response,y1,n,n);
            bufferedStream.start();
            (new TimeoutRunner(bufferedStream)).schedule(Math.max(10000,n/50));
            bufferedStream.setListener(new BodyReaderTask(this,bufferedStream,e1,y1,action));
        }
    }
    @Override
    public ChannelHandler takeSocket(final RingBuffer y1) {
        return isFinished()?new NullChannel(this.executor,ProxyError.wrap(this)):this.response.extractSocket(y1);
    }

	/**
	 * Keep-alive needs a server, a request allowing it and a ready ChannelHandler body. CONNECT
	 * never keeps alive, and neither does a length of 12000 or more, including chunked.
	 */
	private void updateKeepAlive() {
		this.keepAlive = false;
		if (this.server!=null&&this.request.isKeepAlive()
			&&this.body instanceof ChannelHandler&&((ChannelHandler)this.body).isReady2()) {
			if (this.request.getMethod()=="CONNECT") {
				this.keepAlive = false;
			} else if (this.contentLength<12000) {
				this.keepAlive = true;
			}
		}

		
	}

	@Override
	public ContainerNode getRemoteAddress() {
		return this.inHeaders;
	}

	
	void dispatch(final HttpBodyStream q) {
        q.getExecutor().ensureProgramThread();
		// Handled in place only on the same executor with property 15 not TRUE. Otherwise the
		// socket is handed over to this executor.
		if (this.executor==q.getExecutor()&&q.getProperty(15,(Object)null)!=Boolean.TRUE) {
			handleResponse(q);
		} else {
			final RingBuffer y1 = new RingBuffer();
			q.extractSocket(y1).accept(this.executor,y1,this);
		}

	}

	private void resumeReading() {

		detach(this.response);
		this.response.remove(this.headerReader);
	}

	ServerHttpExchange
	(final HttpDispatcher server,final HttpRequestHeader request,final String host
	,final String path
	,Program executor,final ExchangeHandler pool) {
		super(executor,host,path);
		this.executor = executor;
		this.server = server;
		this.request = request;
		this.pool = pool;
		// Transfer-Encoding marks the length as unknown (Long.MAX_VALUE), and a negative
		// Content-Length is clamped to 0.
		readContentLength();
	}

	/**
	 * Checked at most once per exchange. 100-continue writes the interim reply, and any other
	 * Expect value fails with 417.
	 */
	private void handleExpectContinue() {
		if (this.expectChecked==false&&this.request.hasHeader(HttpHeaderName.expect)&&isClosed3()==false) {
			this.expectChecked = true;
			final String e1 = this.request.getHeaderValue(HttpHeaderName.expect).trim();
			if (e1.equalsIgnoreCase("100-continue")) {
				this.buffer.writeBytes(CONTINUE_RESPONSE);
				flushOutput(false);
			} else {
				fail(417,"We don't understand Expect: "+e1);
			}
		}
	}

	/**
	 * Only acts when closed. A result without an HTTP status becomes 503 and is kept as the
	 * response to send.
	 */
	@Override
	public void onStatus(Outcome result) {
		if (isInProgress()) {
			Log2.log((Object)("{%]h+2"+this+"{%]Zce"+result),15,"{%]/rw");
			final String s2 = ProxyError.unwrap(result).toString();
			int n2 = HttpStatusHint.findStatus(result);
			if (n2==0) {
				n2 = 503;
				result = HttpStatusHint.wrapResult(503,result);
			}
            this.errorResponse=result;
            fail(n2,s2);
			Preconditions.checkState(isFinished());
		}
	}

	@Override
	public final void send(final HttpResponse result) {
		// After finish, only the request is dropped. After a response was already sent, a second
		// one is logged and ignored.
		if (isFinished()) {
			this.request = null;
			return;
		} else if (isClosed3()) {
			Log2.log((Object)(this+"{%]MrO"),5,"{%]/rw");
			return;
		}
		prepareHeaders(result);
		if (result.getHeaderValue(HttpHeaderName.date)==null) {
			final Program program = getExecutor();
			// The Date header is added only when the executor can supply the current time.
			if (program.isReady5()) {
				result.setDateHeader(program.currentTime());
			}
		}
		result.writeTo(this.buffer);
		// A stored error result takes precedence over the normal status report.
		if (this.errorResponse!=null) {
			sendResult(this.errorResponse,null);
		} else {
			sendResult(createResponseBody(result),null);
		}
		finishRequest();
	}

	


	@Override
	public ChannelHandle getRequestBody() {
		handleExpectContinue();
		final ChannelHandle handle;
		if (this.request.hasBody()) {
			handle = new BufferBackedStream(this.executor,this.request.getBodyStream(),true);
		} else {
			handle = new BodyStream(this);
		}
		attach(handle);
		return handle;
	}
	
	static HttpRequestHeader requestOf(final ServerHttpExchange n) {
		return n.request;
	}

	/**
	 * Drains the buffer into the body. When a read moves nothing outside flush mode, it registers
	 * as write handler and reload resumes it.
	 */
	private void flushOutput(final boolean flush) {
		while (this.buffer.isEmpty()==false) {
			final int n = this.body.read(this.buffer);
			if (n!=0) {
				continue;
			}
			if (flush==false) {
				this.body.setWriteHandler(this);
			}
			return;
		}
		if (flush) {
			this.body.clearWriteHandler(this);
		}
		// Once drained with a finish pending, keep-alive starts the next request task. Otherwise
		// the remaining bytes are pumped out.
		if (this.finishPending) {
			if ( this.keepAlive ) {
				this.server.startTask(this.response,true,10000);
			} else {
				ConnectionPump.pump(this.response.extractSocket(this.buffer),this.buffer);
			}
		}
	}

	private void readContentLength() {
		if ( this.request.hasHeader(HttpHeaderName.transferEncoding)) {
			this.contentLength = Long.MAX_VALUE;
		} else {
			this.contentLength = Math.max(0,this.request.getContentLength());
		}
	}

	/**
	 * @return true if response have been send.
	 */
	public boolean isClosed3() {
		return this.request==null;
	}

	/**
	 * Only valid after sendResult has cleared request.
	 */
	void finishRequest() {
		
		Preconditions.checkState(this.request==null);
		if ( !this.response.isComplete() ) {
			this.finishPending = true;
			flushOutput(false);
		}

	}

	/**
	 * Must run exactly once while request is set. Clearing request makes isClosed3 true and
	 * resumes reading.
	 */
	void sendResult(final KeyedValue s,final ConfigNode m) {
		if (this.request==null) {
			Preconditions.checkStateMessage(false,"{%]U++"+this);
		}
		Preconditions.checkState(isInProgress());
		acquire(LOCK);
		this.executor.submit(tokenFor(LOCK));
		this.request = null;
		resumeReading();
		super.complete(s);
	}

	/**
	 * Takes the hold under key; a second result while the first is still held fails the check.
	 */
	private void acquire(final Object key) {
		Preconditions.checkState(!this.resultHeld);
		this.resultHeld = true;
	}

	/**
	 * The task that gives the hold under key back, run by the executor after the current task.
	 */
	private Runnable tokenFor(final Object key) {
		return new Runnable() {
			public void run() {
				ServerHttpExchange.this.resultHeld = false;
			}
		};
	}

	@Override
	public ContainerNode getLocalAddress() {
		return this.outHeaders;
	}

	private KeyedValue createResponseBody(final HttpResponse result) {
		final int n = result.getStatusCode();
		final String status = result.getReasonPhrase();
		return new HttpStatusHint(n,new SentReportText(this,n,status));
	}

	@Override
	public String toString() {
		return this.request==null?"{%]6g4"+this.host+this.path			
			+"{%]GGu"+this.body:"{%]4Cg"+this.request.getMethod()
			+"{%]akx"+this.request.getPath()
			+"{%]GGu"+this.outHeaders;
	}

	@Override
	public void reload() {
		flushOutput(true);
	}

	@Override
	public void accept(final RingBuffer w, final ChannelHandler dx1) {
        final HttpBodyStream q1 = new HttpBodyStream(dx1,true);
        q1.handleResponse(this.request);
        q1.append((ByteReader)w);
        q1.start();
        this.executor.attach((TaskQueue3)q1);
        handleResponse(q1);
	}

	static boolean handle(ServerHttpExchange n,StateReader h,String s) {
		return n.adoptResult(h, s);
	}

    @Override
    public HttpRequestHeader getRequest() {
        return this.request;
    }

    /**
     * Always reports not done.
     */
    @Override
    public boolean isDone() {
        return false;
    }

}
