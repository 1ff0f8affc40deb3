package prirono;

/**
 * Base of configuration requests: a task runner with helpers to run steps one after another and to
 * wait on a request.
 */
public abstract class ConfigTaskBase extends SequentialTaskRunner {

	protected ConfigTaskBase(Program program) {
		super(program);
	}

	/**
	 * Ties the child to this task, so it stops when this task does.
	 */
	protected final boolean watch(StatusListener2 child) {
		return attach(child);
	}

	/**
	 * Runs the task once this task has finished.
	 */
	protected final boolean watch(Runnable onDone) {
		return submit(onDone);
	}

	/**
	 * Finishes with the given code.
	 */
	protected final boolean terminate(int code) {
		return applyState(code);
	}

	/**
	 * Starts the step as a child of this task and runs next once it has finished.
	 */
	protected final void runThen(StatusListener2 step, Runnable next) {
		attach(step);
		step.submit(next);
		if (step instanceof Startable2)
			((Startable2) step).start();
	}

	/**
	 * Waits for the request as a child of this task, then runs onSuccess if it connected and
	 * onFailure otherwise.
	 */
	protected final void await(StatusListener2 request, Runnable onSuccess, Runnable onFailure) {
		attach(request);
		request.submit(new AwaitTask(request, onSuccess, onFailure));
	}
}
