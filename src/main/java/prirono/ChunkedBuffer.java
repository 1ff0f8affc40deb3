/*
 * Connector stage that passes each incoming ring buffer to a new TransferState, which reaches the
 * chunk array, name and next connector through the static accessors. It is done once next is null
 * or closed. An ended handler is sent straight to next with a null buffer.
 */
package prirono;

import prirono.util.RingBuffer;

public final class ChunkedBuffer implements Connector4, Completable {
	
	private final byte[] buffer;
	private final String name;
	private final Connector4 next;
	public byte[] data;
	public boolean autoFlush = true;
	public boolean finished = false;
	public int offset = 0;
	public int length = 0;
  
	@Override
	public final boolean isDone() {
		return RouteChannel.isNullOrClosed(this.next);
	}

	public ChunkedBuffer(final byte[] sb, final String con, final Connector4 hk) {
		this.buffer = sb;
		this.name = con;
		this.next = hk;
	}

	@Override
	public void accept(RingBuffer w, final ChannelHandler dx1) {
        if (dx1.hasEnded()) {
            this.next.accept(null,dx1);
            return;
        }
        // For example, offset 10, length 40 and a 64-byte array allocate 40+64=104 bytes when no
        // buffer is given.
        int totalBytes1 = Math.max(this.offset,this.length);
        RingBuffer y2;
        if ( w==null ) {
            y2 = new RingBuffer(totalBytes1+this.buffer.length);
        } else if ( !this.finished ) {
            y2 = w;
            w.clear();
        } else {
            y2 = w;
        }

        final TransferState h2 = new TransferState(this,y2,dx1);

        h2.start();
	}

	static byte[] getBuffer(ChunkedBuffer chunkedBuffer) {
		return chunkedBuffer.buffer;
	}

	static String getName(ChunkedBuffer chunkedBuffer) {
		return chunkedBuffer.name;
	}

	static Connector4 getNext(ChunkedBuffer chunkedBuffer) {
		return chunkedBuffer.next;
	}

}
