/*
 * Moves data through a RelayChannel while either queue is non-null, stopping early once transfer
 * returns false.
 */
package prirono;

public class DrainTask extends DelayedTask
{
	final RelayChannel channel;
	
	DrainTask(RelayChannel c1, TaskQueue3 target){
		super(target);
		channel = c1;
	}
	
	@Override
	protected void execute(){
		while(channel.inboundQueue != null 
			|| channel.outboundQueue != null){
			if(!channel.transfer(RelayChannel.inputRouteOf(channel).peek(),
				RelayChannel.outputRouteOf(channel).peek()))
				break;
		}
	}
}
