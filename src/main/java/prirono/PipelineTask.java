package prirono;

/**
 * Propagates the result of this pipe to the next element.
 */
public class PipelineTask implements Runnable {

	/** The destination pipe. */
	final ResultFuture pipeline;
	
	/** The connect-handler involved in this pipe. */
	private final StreamWriter item;
	
	/** The destination target (the data-channel). */
	private final ChannelHandler task;
	
	
	PipelineTask(ResultFuture pipeline, StreamWriter item, ChannelHandler task) {
		this.pipeline = pipeline;
		this.item = item;
		this.task = task;
	}


	/**
	 * Completes this pipe with its result, or aborts it.
	 */
	@Override
	public void run() {
		// The result is set before completion, so it is in place when completion is signalled.
		if(this.item.hasEnded()) {
			ResultFuture.setResultOf(this.pipeline, task);
			ResultFuture.completeOf(this.pipeline, task);
		}
		else {
			Log2.log((Object)("{%]lm0"+this.pipeline.getSource()+"{%]bys"+item.getLabel()), 0xf, "{%]ZSx");
			this.pipeline.dispatch(item, "pipeliner");
			// On failure the pipeline is aborted, and any result already attached is closed.
			if(ResultFuture.getResultOf(this.pipeline) != null)
				ResultFuture.getResultOf(this.pipeline).close();
		}
	}
}
