package prirono;

import prirono.util.EndOfInputException;

/**
 * Task that reads the prefix delivered at the start of the stream and checks
 * it against the one the owning read task expects.
 */
public class PrefixReadTask implements Runnable {
	/**
	 * The overall read task that called us
	 */
	final PrefixCheckTask owner;

	/**
	 * The stream the prefix is read from
	 */
	private final BufferedStream prefixStream;

	/**
	 * The channel we check, closed on failure
	 */
	private final ChannelHandler channel;

	/**
	 * New instance.
	 * 
	 * @param connection
	 * @param connectionRef
	 * @param stream
	 */
	PrefixReadTask(PrefixCheckTask connection, BufferedStream connectionRef,
			ChannelHandler stream
) {
		owner = connection;
		prefixStream = connectionRef;
		channel = stream;
	}

	@Override
	public void run() {
		// A stream that is not ready has no prefix to read. The channel is closed and the failure
		// is reported with the tag readprefix.
		if (!prefixStream.hasEnded()) {
			channel.close();
			PrefixCheckTask.failWith(owner, prefixStream, "readprefix");
		}else {
			/**
			 * Now get the prefix and compare it. 
			 */
			try {
				// The prefix is a single short, compared with the value the owner expects.
				final short prefix=prefixStream.getBuffer().readShort();
				
				if(prefix!=PrefixCheckTask.getExpectedPrefix(owner)){
					Log2.log((Object) (//
							"{%]h+2"+channel+"{%]eFU"+PrefixCheckTask.getExpectedPrefix(owner)+"{%]W60"+(int) prefix)//
							,15,"{%]ZSx");
					
					// On a mismatch the channel is closed before the owner fails with 40104. Only
					// a matching prefix hands the channel to the owner.
					channel.close();
					
					PrefixCheckTask.applyStateOf(owner, 40104);
				}else{
					owner.complete(channel);
				}
			} catch (EndOfInputException e) {
				Log2.log(e, "{%]PX/",5,"{%]ZSx");
				
			/**
			 * Abort if a problem exists
			 */
			channel.close();
			
			// A read error ends the same way as a mismatch, but with code 40025.
			PrefixCheckTask.applyStateOf(owner, 40025);
				
			}
		}
	}

	
}
