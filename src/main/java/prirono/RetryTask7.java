package prirono;

import prirono.util.LocatedException;

// Delayed task run for a PipeEndpoint; failures abort the endpoint
public class RetryTask7 extends DelayedTask {
	final PipeEndpoint owner12;

	@Override
	protected void execute() {
		try {
			// Restarts only when tryOpen succeeds; a LocatedException aborts the endpoint with its
			// message.
			if (PipeEndpoint.strategyOf(owner12).tryOpen(owner12)) {
				PipeEndpoint.restart(PipeEndpoint.retryStateOf(owner12));
			}
		} catch (LocatedException e) {
		    owner12.abort(e.getMessage());
		}
	}

	RetryTask7(PipeEndpoint w, TaskQueue3 p) {
		super(p);
		owner12 = w;
	}
}
