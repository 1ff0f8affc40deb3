package prirono;

import prirono.util.RingBuffer;

/**
 * Peer filter bound to a fixed id that, when the state asks for it, starts
 * the stream with a two byte id prefix.
 */
public class BoundPacketHandler extends RouteChannel {	
	/**
	 * The current state
	 */
	BoundState state;

	/**
	 * Holds the id to use in its first entry
	 */
	private final int[] ids;

	/**
	 * Whether streams carry the two byte prefix
	 */
	final boolean prefixed;
	
	@Override
	public void onEnd(final ConfigNode host) {
		final int id = ids[0];
		
		// The state is replaced only when the id or the host changed. The options carry over.
		if(id != state.streamId||!host.equals(state.host)){
			replaceState(new BoundState((ContainerNode) host//
							, id, state.options,null));
		}
	};
	
	@Override
	public void accept(final RingBuffer prefix,final ChannelHandler channel) {
		if(prefixed){
			if(prefix == null) {
				// With no prefix given, a two byte prefix holding the stream id is built and
				// passed on.
				final RingBuffer created = new RingBuffer(2);
				created.writeShort(state.streamId);
				
				super.accept(created, channel);
			} else{
				// A given prefix must be exactly two bytes. It is written here, and if both bytes
				// do not go out in one write, the channel is closed and the stream is not started.
				Preconditions.checkState(prefix.length() == 2);
				
				if(channel.write(prefix.copyBytes())!=2) {
					Log2.log((Object) ("{%]sdP"+channel), 12,"{%]ZSx");
					
					channel.close();
				}else {
					super.accept(prefix, channel);
				}
			}
		}else{
			super.accept(prefix, channel);
		}
	};
	
	BoundPacketHandler(BoundState info,ConnectionContext downStream,
			ContainerNode viewer,final int[] ids) {
		super(downStream,viewer);
		this.state=info;
		this.ids=ids;
		prefixed=info.hasPrefix();
	}

	/**
	 * Takes the new state; the channel's route follows its host.
	 */
	private void replaceState(final BoundState next) {
		this.state = next;
		setRoute(next.host);
	}
}
