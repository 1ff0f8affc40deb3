package prirono;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.channels.spi.AbstractSelectableChannel;
import prirono.collections.util.ObjectHashMap;
import prirono.util.ByteReader;
import prirono.util.RingBuffer;

/**
 * TCP transport over a non-blocking socket channel.
 */
public final class TcpSocketConnection extends //
		ChannelEndpoint implements Transport {
	
	/**
	 * Shared registry of pooled keys
	 */
	private static final ObjectHashMap	registry=new ObjectHashMap();
	
	/**
	 * Monitor guarding the registry and the pooled key
	 */
	private static final Monitor							lock=Monitor.monitorOf("{%]BxE");
	
	/**
	 * Key of this connection in the registry, if any
	 */
	private String pooledKey=null;
	
	/**
	 * Whether this connection is connected or bound
	 */
	private boolean connected;
	
	/**
	 * The underlying socket channel
	 */
	private SocketChannel channel;

	@Override
	public int write(ByteReader buffer) throws IOException {
		ByteBuffer tmp;
		ByteBuffer tmp2=null;

		// When the readable bytes wrap past the array end, a single gathering write sends the tail
		// part before the head part, which keeps the byte order.
		if (buffer.isWrapped()) {
			// the data wraps around the end of the array, write both parts
			byte[] tmpArray = buffer.array();
			tmp = ByteBuffer.wrap(tmpArray, buffer.getHead(), tmpArray.length
					- buffer.getHead());
			tmp2 = ByteBuffer.wrap(tmpArray, 0, buffer.getTail());
		} else {
			tmp = ByteBuffer.wrap(buffer.array(), buffer.getHead(),
					buffer.length());
		}
		
		try{
			// Example: an array of 10 with read position 7 and write position 3 writes bytes 7 to
			// 9, then 0 to 2.
			final int ret=tmp2==null?channel.write(tmp):(int)channel.write(new ByteBuffer[]{tmp,tmp2});
			
			// Only the bytes the channel took are consumed. A non-blocking channel may take none.
			if (ret > 0) {
				buffer.skip(ret);
			}
			return ret;
		}catch (final IOException e) {
			// Any write failure closes this connection before the exception is passed on.
			close();
			throw e;
		}
	}

	@Override
	public int read(final RingBuffer target, final int space) throws IOException {
		byte[] tmp = prirono.client.BaseClient.bufferPool.acquire();

		int ret;
		try {
			// At most one pooled buffer is read per call, even when more space is offered.
			ByteBuffer tmp2 = ByteBuffer.wrap(tmp, 0, space >= tmp.length ? tmp.length
					: space);
			
			try{
				ret = channel.read(tmp2);
			}catch (final IOException e) {
				close();
				
				throw e;
			}
			
			// At end of stream the result is -1. It is returned without touching the target.
			if (ret != -1) {
				target.writeBytes(tmp, 0, ret);
			}
		}finally{
			// The pooled buffer is given back on every path, including a failed read.
			prirono.client.BaseClient.bufferPool.release(tmp);
		}
		
		return ret;
	}

	@Override
	public boolean connect(final HostPort2 address) throws IOException {
		try {
			
			boolean ret=channel.connect(new InetSocketAddress(address.getAddress().toInetAddress(),
					address.getPort()));
			
			// A non-blocking connect may return false. Connected is then set later by
			// finishConnect.
			if(ret){
				connected=true;
			}
			
			return ret;
		} catch (final IOException e) {
			close();
			throw e;
		}
	}
	
	@Override
	public HostPort2 getLocalAddress() {
		HostPort2 address = null;
		
		// Before connect or bind, no local address is reported.
		if(connected){
			SocketAddress sa=channel.socket().getLocalSocketAddress();
			
			if(sa!=null){
				address=AddressUtil.fromSocketAddress(sa);				
			}
		}
		
		return address;
	}
	
	@Override
	public void setReuseAddress(boolean set) {
		try {
			channel.socket().setReuseAddress(set);
		}catch (final IOException e) {
			Log2.log((Object) (//
					"{%]DvK" + e), (String) null, 138, "{%]Dos");
		}
	}
	
	/**
	 * 
	 * @param set 	Set this flag to disable/enable Nagle's algorithm.
	 */
	public void setTcpNoDelay(boolean set){
		try {
			channel.socket().setTcpNoDelay(set);
		}catch (final IOException e) {
			Log2.log((Object) (//
					"{%]Xjl" + e), (String) null, 138, "{%]Dos");
		}
	}

	@Override
	public Object setOption(int option,Object value) {
		// Only options 1, 2 and 6 are handled; any other option is ignored. Null is always
		// returned.
		switch(option){
		case 1:
			this.setKeepAlive(((Boolean)value).booleanValue());
			break;
		case 2:
			this.setTcpNoDelay(((Boolean)value).booleanValue());
			break;
		case 6:
			// For option 6, null turns linger off and an Integer turns it on with that timeout.
			if(value==null){
				this.setSoLinger(false,0);
			}else{
				this.setSoLinger(true,((Integer)value).intValue());
			}
			break;
		default:
			break;
		}
		
		return null;
	}

	
	@Override
	AbstractSelectableChannel getChannel() {
		return channel;
	}

	/**
	 * Tells who is at the other end of this channel.
	 * 
	 * @return null if there is no channel or it isn't connected
	 */
	@Override
	public HostPort2 getRemoteAddress() {
		HostPort2 ret;

		if (channel == null) {
			ret = null;
		} else {
			InetSocketAddress r = ((InetSocketAddress) channel.socket()
					.getRemoteSocketAddress());
			if (r == null) {
				ret = null;
			} else {
				// The raw IP bytes and the port are copied into a new link.
				ret = new HostPort2(r.getAddress().getAddress(),
						r.getPort());
			}
		}

		return ret;
	}
	
	@Override
	public boolean finishConnect() throws IOException {
		try{
			boolean ret=channel.finishConnect();
			
			if(ret){
				connected=true;
			}
			
			return ret;
		}catch(IOException e){
			String message=e.getMessage();
			
			/**
			 * Messages with 'r' at index 11 are rethrown as they are, all
			 * others become an InterruptedIOException
			 */
			if(message!=null){
				if(message.length()>11&&message.charAt(11)=='r'){
					throw e;
				}
			}
			
			// The new exception keeps only the message text, which is "null" when the original had
			// none.
			throw new InterruptedIOException(""+e.getMessage());
		}
	}

	@Override
	public void close() {
		super.dispose();
		
		connected=false;
		
		/**
		 * Drop the pooled key from the registry, checked again under the lock
		 */
		if(pooledKey!=null){
			synchronized(lock){				
				// The unlocked check skips the lock when there is no key. This second check under
				// the lock keeps two closes from removing the key twice.
				if(pooledKey!=null){
					registry.remove(pooledKey);
					pooledKey=null;
				}
			}
		}
	}

	/**
	 * Package access, wrapping an existing channel
	 * 
	 * @param channel
	 * @param isConnected
	 */
	TcpSocketConnection(SocketChannel channel,
			boolean isConnected) {
		connected=isConnected;
		this.channel=channel;
	}
	
	@Override
	public void bind(HostPort2 address) throws IOException{
		channel.socket().bind(AddressUtil.toSocketAddress(address));
		// A bound socket counts as connected, so getLocalAddress reports the bound address.
		connected=true;
	}
	
	public void setKeepAlive(boolean on){
		try {
			channel.socket().setKeepAlive(on);
		} catch (IOException e) {
			Log2.log((Object) (//
					"{%]Xjl"+e), (String) null, 138,"{%]Dos");
		}
	}
	
	/**
	 * @param on        enables or disables linger-on-close
	 * @param linger    the linger timeout
	 */
	public void setSoLinger(boolean on, int linger){
		try {
			channel.socket().setSoLinger(on, linger);
		}catch(IOException e){
			Log2.log((Object) (//
					"{%]5Zj"+e), (String) null, 138,"{%]Dos");
		}
	}

	/**
	 * The proxy this connection goes through; only recorded here.
	 */
	private HostPort2 proxy;

	@Override
	public void setProxy(HostPort2 proxy) {
		this.proxy = proxy;
	}

	@Override
	public HostPort2 getProxy() {
		return proxy;
	}

	@Override
	public void setTcpNoDelay2(boolean noDelay) {
		setTcpNoDelay(noDelay);
	}

	@Override
	public void shutdownOutput() throws IOException {
		channel.socket().shutdownOutput();
	}
}
