package prirono;

import prirono.collections.util.RingDeque;
import prirono.util.ByteReader;
import prirono.util.LocatedException;
import prirono.util.RingBuffer;

/**
 * Responsible for merging and chunking of messages to/from a
 * {@link ChannelHandler}.
 */
public final class StreamPacketPipe extends //
		TaskQueueBase implements //
		PeerHandler, Stoppable,Reloadable {
	
	/**
	 * Reused buffers for when we make a prefix header
	 */
	private final RingBufferCache scratch = RingBufferCache.get(timer);

	/**
	 * Stores waiting messages to be copied into the next packet.
	 */
	private final RingDeque queue4=new RingDeque();
	
	/**
	 * The channel we read from and write to
	 */
	final ChannelHandler stream;

	/**
	 * Packet framing settings
	 */
	final CompactLengthCodec config;
	
	/**
	 * Largest payload we send in one packet
	 */
	public int maxPacketSize;

	/**
	 * Called when the channel can be read
	 */
	@Override
	public void onReadyToRead() {
		// Once the channel is closed, nothing more is read.
		if(stream.isInProgress()) {
			return;
		}
		
		/**
		 * Largest packet we accept
		 */
		final int maxPacketSource= 1024*1024 + config.headerSize;
		
		/**
		 * Read packets while the channel delivers data
		 */
		try {
			int ret = 0;
			do {
				config.pump(this);

				// When no packet is expected, reading interest is dropped until retryPending
				// adds it again.
				if (currentSource == null) {
					stream.clearReadHandler((Stoppable) this);
					return;
				}
				
				// Both the announced size and the bytes gathered so far are capped at 1 MiB plus
				// the header. Example: a header of 4 allows 1,048,580 bytes.
				if (config.count > maxPacketSource) {
					throw new LocatedException("Predicted "
							+ (config.count)
							+ "-byte packet is too large");
				}
				if (config.queuedBytes() > maxPacketSource) {
					throw new LocatedException("Accumulated "
							+ (config.queuedBytes())
							+ "-byte packet is too large");
				}

				ret = stream.readLimited(config.ensureCurrent(), config.writableBytes());

				// The read itself may close the channel; if so, stop without touching further
				// state.
				if (stream.isInProgress()) {
					return;
				}

				/**
				 * if EOF, we stop reading
				 */
				if (ret < 0) {
					Log2.log((Object) (//
							"{%]/rh" + stream), 15,
							"{%]ZSx");
					// EOF fails the pipe with 40103, and the loop ends because ret is negative.
					applyStateValue(40103,
							"Got EOF from peer");
				}
			} while (ret > 0);

		}catch (final SourceException e) {
			Log2.log((Object) (//
					this+"{%]UHK"+e.getMessage()), 10,
					"{%]ZSx");
			// Source errors fail with 40024. Size errors go through abort, which also tries to
			// send the message to the peer.
			applyState(40024);
		}catch (final LocatedException e) {
			Log2.log(e, this+"{%]n8F", 15,
					"{%]ZSx");
			onMessage(e.getMessage());
		}
	}
	
	/**
	 * Called when the channel can be written
	 */
	@Override
	public void reload() {
		if(stream.isInProgress()) {
			return;
		}
		do {
			
			// Writable events are expected only while a non-empty buffer is pending.
			Preconditions.checkArgument(//
					pendingWriteBuf != null && !pendingWriteBuf.isEmpty());
			final int ret=stream.read(pendingWriteBuf);
	
			// When nothing is written the socket is full. The pipe stays registered and waits for
			// the next event.
			if(ret<=0) {
				return;
			}if(stream.isInProgress()){
				return;
			}
			
			/*
			 * The whole buffer was written
			 */
			if(pendingWriteBuf.isEmpty()){
				// The view and the collecting buffer are both dropped, so the next message starts
				// a fresh write.
				pendingWriteBuf=pendingWrite=null;
				writeCount=0;
			}
	
			do {
				/**
				 * Send the messages that are waiting
				 */
				if (pendingReadBuf != null) {
					// Waiting messages move into the write path in order, stopping at the first
					// one that cannot be taken now.
					if (tryWrite(pendingReadBuf, true, pendingReadTmp)) {
						if(stream.isInProgress()) {
							return;
						}
						nextQueued();
					}else {
						return;
					}
				} else {
					break;
				}
			}while(true);

			drain();
		
		}while(pendingWriteBuf!=null);

		/**
		 * All out of data
		 */
		stream.clearWriteHandler((Reloadable) this);

	}

	@Override
	public final void onMessage(final String msg) {
		Log2.log((Object) (//
				this + "{%]vAv"+msg)
				, //
				10, "{%]ZSx");

		/**
		 * Drop all waiting messages, counting them for the log
		 */
		if (pendingReadBuf != null) {
			// Every waiting message is counted and discarded, including the current one.
			int numInPending = 0;
			do {
				numInPending++;

				nextQueued();
			} while (pendingReadBuf != null);

			Log2.log((Object) (//
					"{%]ihX" + numInPending + "{%]vbz"), //
					15, "{%]ZSx");

		}
		
		// Unsent data already pending is kept, so the error text goes after it.
		ensurePendingBuffer(msg.length()+8);
		
		if(config.emit(pendingWrite, msg)) {
			/**
			 * Hand the channel to a writer that sends the error
			 */
			detach((ForwardingChannel)stream);
			final StreamWriter temp=new StreamWriter(stream,
					pendingWrite,true);
			temp.setTimeout(5000);
			timer.bind((ForwardingChannel)temp);
			timer.wake();
		}
		// The pipe fails with 40104 whether or not the error could be framed.
		applyStateValue(40104,msg);
	}

	@Override
	public boolean write(ByteReader input, boolean denyFutures,
			RingBuffer inputSource) {
		if (stream.isInProgress()) {
			return false;
		}

		// When inputSource is given, it must be the very same object as input.
		Preconditions.checkArgument(
				inputSource == null || inputSource == input);
		
		if (pendingReadBuf == null) {
			if(tryWrite(input,denyFutures, inputSource)) {
				// True only when input itself was kept as the pending write buffer rather than
				// copied.
				return input == pendingWriteBuf;
			}

			// A message that cannot be taken now is held only if the caller gave it up.
			Preconditions.checkArgument(denyFutures);
			pendingReadBuf = input;
			pendingReadTmp = inputSource;
			return true;
		} else if (!denyFutures) {
			// When the caller keeps its buffer, a copy is queued with 4 bytes reserved and skipped
			// ahead of the data. False is returned.
			final RingBuffer buf = new RingBuffer(input.length() + 4);
			buf.claim(4);
			buf.skip(4L);
			buf.appendFrom(input);

			queue4.addLast(buf);
		} else {
			// Without a ring buffer, entries come in pairs: a null, then the plain reader.
			// nextQueued reads them back the same way.
			queue4.addLast(inputSource);
			/**
			 * A null entry tells the reader that the plain buffer follows
			 */
			if (inputSource == null) {
				queue4.addLast(input);
			}
			return true;
		}
		return false;
	}

	/**
	 * @return number of messages not yet written
	 */
	@Override
	public int getQueuedCount() {
		// Zero while nothing is pending, even if messages wait in the queue.
		return pendingWriteBuf == null ? 0 : (writeCount+queue4.size());
	}

	@Override
	public final Object getAttribute(final int setting, final Object arg) {
		return stream.setOption(setting, arg);
	}
	
	/**
	 * Registers for reading while a packet is expected
	 */
	@Override
	protected final void retryPending() {
		super.retryPending();
		if(currentSource != null){
			stream.setReadHandler((Stoppable)this);
		}else{
			stream.clearReadHandler((Stoppable)this);
		}
	}

	public StreamPacketPipe(CompactLengthCodec channel,
			ChannelHandler stream,StreamFactory2 prototype,StreamFactory2 copy) {
		super(stream.getProgram(),prototype,copy);
		this.stream=stream;
		this.config=channel;
		// Example: a max write size of 65,536, a buffer size of 32,768 and a header of 4 give
		// 16,380 bytes of payload.
		maxPacketSize=Math.min(
				stream.maxWriteSize(),
				channel.minSize/2)-channel.headerSize;
		
		this.attach(stream);
		
		stream.attachMonitor(timer.register(newMonitor(stream,
				"streambase")));
	}
	
	@Override
	public boolean isBelowLimit(){
		return pendingWriteBuf == null;
	}

	@Override
	public int headerLength() {
		return config.headerSize;
	}

	@Override
	public final int getReadLimit() {
		return maxPacketSize;
	}

	@Override
	public boolean isRunning() {
		return isInProgress();
	}

	/**
	 * Writes are limited to the same payload size as one packet
	 */
	@Override
	public int getCount2() {
		return maxPacketSize;
	}
	
	@Override
	public String toString(){
		return "{%]MH0"+stream;
	}
	
	/**
	 * Creates the pending write buffer, if needed
	 * 
	 * @param estSize          Estimated size
	 */
	private void ensurePendingBuffer(final int estSize){
		if(pendingWrite==null){
			if(pendingWriteBuf!=null){
				// Pending data that is only a reader view is copied into a ring buffer, so more
				// messages can be appended to it.
				pendingWriteBuf=pendingWrite=pendingWriteBuf.copyWithSpace(estSize);
			}else{
				pendingWriteBuf=pendingWrite=
						new RingBuffer(estSize);
			}
		}
	}
	
	/**
	 * A check run each time the channel signals its monitor: once the channel has ended, the pipe
	 * ends with 40103 and the given label.
	 */
	private Runnable newMonitor(final ChannelHandler channel, final String label) {
		return new Runnable() {
			@Override
			public void run() {
				if (channel.hasEnded() && !hasEnded()) {
					applyStateValue(40103, label + ": " + channel);
				}
			}
		};
	}

	/**
	 * Moves to the next waiting message, if any
	 */
	private void nextQueued(){
		if(queue4.isEmpty()){
			pendingReadBuf = pendingReadTmp = null;
		}else{
			pendingReadTmp = (RingBuffer)queue4.removeFirst();

			// A null entry means the entry after it is the plain reader, which has no ring buffer.
			if (pendingReadTmp == null) {
				pendingReadBuf = (ByteReader)
						queue4.removeFirst();
				
				Preconditions.checkArgument(pendingReadBuf != null);
			} else {
				pendingReadBuf=pendingReadTmp;
			}
		}
	}

	/**
	 * Writes or appends the message.
	 * 
	 * @return false if the message could not be taken now
	 */
	private boolean tryWrite(ByteReader w,boolean free,RingBuffer y1){
		boolean ret=true;
		try{
			if(pendingWriteBuf==null){

				RingBuffer y2;
				
				if(y1!=null){
					// A ring buffer from the caller is framed and written as it is.
					y2=config.prepare(y1);
					stream.read((ByteReader) y2);
				}else{
					y2=scratch.create(200);
					/*
					 * Larger messages get a separate header, written before
					 * the message itself
					 */
					if(w.length()>=100&&config.canAccept(y2, w.length())){
						stream.read((ByteReader) y2);

						if (y2.isEmpty()) {
							scratch.recycle(y2);
							stream.read(w);
							if(w.isEmpty()){
								return ret;
							}
							if(free){
								// The caller gave up the buffer, so its unsent rest is kept and
								// written from it directly.
								pendingWriteBuf=w;
								writeCount=1;
								stream.setWriteHandler((Reloadable)this);
								return ret;
							}
							// The caller keeps its buffer, so the unsent rest is copied.
							y2=w.copyWithSpace(0);
						}else{
							y2.appendFrom(w);
						}
					}else{
						config.write(y2, w);
						stream.read((ByteReader) y2);
					}
				}

				if(!y2.isEmpty()) {
					// Unsent bytes still in the caller's own buffer are copied, unless the caller
					// gave that buffer up.
					if(y2==w&&!free){
						y2=y2.copyWithSpace(0);
					}
					pendingWriteBuf=pendingWrite=y2;
	
					writeCount=1;
	
					stream.setWriteHandler((Reloadable)this);
				}
			}else{
				// Messages the caller keeps are always appended, and the buffer grows as needed.
				if(!free){
					ensurePendingBuffer(w.length()+config.headerSize);
					config.write(pendingWrite,w);
					writeCount++;
				}else if(pendingWrite!=null&&pendingWrite.length()<
						stream.maxWriteSize()){
					config.write(pendingWrite,w);
					writeCount++;
				}else{
					ret=false;
				}
			}
			
		}catch(final MessageLengthException e){
			// A message that is too long aborts the pipe, yet true is still returned.
			onMessage("We have a too long packet to write");
		}
		return ret;
	}
	
	/**
	 * The buffer we expect to write next
	 */
	private ByteReader pendingWriteBuf;

	/**
	 * Buffer collecting messages for the next write
	 */
	private RingBuffer pendingWrite;
	
	/**
	 * How many messages are pending for write
	 */
	private int writeCount;

	/**
	 * The message waiting to be written
	 */
	private ByteReader pendingReadBuf;

	/**
	 * The buffer given with {@link #pendingReadBuf}, if any
	 */
	private RingBuffer pendingReadTmp;
}
