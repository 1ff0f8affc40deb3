package prirono;

/**
 * Run one action or the other, depending on whether the
 * stream is ready or not. Once the owner is done, a ready
 * {@link EventHandler} gets the owner's outcome instead.
 */
public class ConditionalRunTask implements Runnable {
	
	/**
	 * Task whose state decides what happens
	 */
	final SequentialTaskRunner owner;

	/**
	 * Stream whose readiness is checked
	 */
	private final CompositeListener stream;
	
	/**
	 * Run when the stream is ready
	 */
	private final Runnable onReady;

	/**
	 * Run when the stream is not ready
	 */
	private final Runnable onNotReady;
	
	/**
	 * New instance.
	 * 
	 * @param monitor      	task whose state decides
	 * 
	 * @param channel      	stream whose readiness is checked
	 *                     
	 * @param drive      	run when ready
	 * 
	 * @param fly     run when not ready
	 */
	ConditionalRunTask(SequentialTaskRunner monitor,
		CompositeListener channel
	,Runnable drive,Runnable fly) {
		owner=monitor;
		stream=channel;
		onReady=drive;
		onNotReady=fly;
	}

	@Override
	public void run() {
		// Once the owner is done, neither action runs. Only a ready stream that is also an
		// EventHandler gets the outcome; otherwise nothing happens.
		if(owner.hasEnded()){
			if(stream.hasEnded()&&stream instanceof EventHandler){
				((EventHandler)stream).handle(owner.getOutcome());
			}
		}else{
			// While the owner is not done, exactly one of the two actions runs on each call.
			if(stream.hasEnded()){
				onReady.run();
			}else{
				onNotReady.run();
			}
		}
	}
}
