package prirono.util;

import prirono.ChannelHandle;
import prirono.EventHandler;
import prirono.EventTarget;
import prirono.Outcome;
import prirono.Preconditions;
import prirono.ProtocolListener2;
import prirono.ScheduledTask;
import prirono.StateReader;
import prirono.Startable2;
import prirono.StatusListener3;
import prirono.Stoppable;
import prirono.Task;
import prirono.TaskQueue3;
import prirono.collections.util.MapTable;
import prirono.collections.util.MultiValueMap;
import prirono.collections.util.ObjectCollection;

/**
 * Static factories that wrap their arguments in a new Runnable or ScheduledTask on every call.
 */
public final class Runnables {

	/**
	 * Create a {@link java.lang.Runnable} for the given key
	 * and {@link MapTable}.
	 *
	 * @param aTable the MapTable
	 * @param aKey the key
	 *
	 * @return a {@link java.lang.Runnable} with the given key and MapTable
	 */
	public static Runnable toRunnable(MapTable aTable, Object aKey) {
		return new DeferredInsert(aTable, aKey);
	}

	public static void runWatched(Process process, ScheduledTask anExit) {
		// The waiter is started at once and not returned, so callers get no handle to it.
		new ProcessWaiter("{%]+Gk", process, anExit).start();
	}

	public static Runnable toRunnable2(StatusListener3 aListener) {
		// Goes through the two-argument overload with Outcome.STOP, which throws
		// NullPointerException for a null listener; toRunnable(StatusListener3) builds a
		// StopClosure instead and has no such check.
		return toRunnable(aListener, Outcome.STOP);
	}

	public static ScheduledTask toScheduledTask(ProtocolListener2 aListener) {
		// Outcome.STOP is the default outcome.
		return toScheduledTask(aListener, Outcome.STOP);
	}

	/**
	 * Create a {@link java.lang.Runnable} for the given
	 * Runnable and {@link TaskQueue3}.
	 *
	 * @param queue
	 * @param aTask
	 *
	 * @return a {@link java.lang.Runnable} referencing the two arguments.
	 */
	public static Runnable toRunnable(TaskQueue3 queue, Runnable aTask) {
		return new DeferredRunnable(queue, aTask);
	}

	/**
	 * Convert the given {@link StatusListener3} to
	 * a {@link java.lang.Runnable}.
	 *
	 * @param aListener
	 *
	 * @return a {@link java.lang.Runnable}
	 */
	public static Runnable toRunnable(StatusListener3 aListener) {
		return new StopClosure(aListener, Outcome.STOP);
	}

	/**
	 * Create a {@link java.lang.Runnable} for the given
	 * {@link EventTarget} and {@link StatusListener3}.
	 *
	 * @param aTarget the EventTarget
	 * @param aListener the StatusListener3
	 *
	 * @return a {@link java.lang.Runnable}
	 */
	public static Runnable toRunnable(StatusListener3 aListener, EventTarget aTarget) {
		// Both arguments are checked here so a null fails when the task is created, not when it
		// runs.
		Preconditions.requireNonNull(aListener);
		Preconditions.requireNonNull(aTarget);
		return new DispatchTask(aTarget, aListener);
	}

	/**
	 * Wrap the given {@link Runnable} together with the given
	 * {@link StateReader} in a {@link java.lang.Runnable}.
	 *
	 * @param aRunnable
	 * @param aTarget
	 */
	public static Runnable toRunnable(Runnable aRunnable, StateReader aTarget) {
		return new StateGuardedRunnable(aTarget, aRunnable);
	}

	/**
	 * Returns a {@link java.lang.Runnable} for the given element
	 * and ObjectCollection.
	 *
	 * @param aSet
	 * @param anElement
	 */
	public static Runnable toRunnable(ObjectCollection aSet, Object anElement) {
		return new DeferredCall(aSet, anElement);
	}

	/**
	 * Returns a {@link Runnable} for the given {@link Startable2}.
	 *
	 * @param aTask a {@link Startable2}
	 * @return a {@link java.lang.Runnable}
	 */
	public static Runnable toRunnable(Startable2 aTask) {
		return new StartTask(aTask);
	}

	/**
	 * Takes a {@link Task} and converts it to
	 * a {@link java.lang.Runnable}.
	 *
	 * @param aTask a {@link Task}
	 *
	 * @return a {@link java.lang.Runnable}
	 */
	public static Runnable toRunnable(Task aTask) {
		return new ShutdownClosure(aTask);
	}

	/**
	 * Create a {@link Runnable} for the given key, value
	 * and {@link MultiValueMap}.
	 *
	 * @param aTable
	 * @param aKey
	 * @param aValue
	 *
	 * @return a {@link java.lang.Runnable}
	 */
	public static Runnable toRunnable(MultiValueMap aTable, Object aKey, Object aValue) {
		return new DeferredPut(aTable, aKey, aValue);
	}

	/**
	 * Create a {@link Runnable} for the given handler
	 * and {@link ChannelHandle}.
	 *
	 * @param aChannel
	 * @param aHandler
	 *
	 * @return a {@link java.lang.Runnable}
	 */
	public static Runnable toRunnable(ChannelHandle aChannel, Stoppable aHandler) {
		return new CallbackTask(aChannel, aHandler);
	}

	/**
	 * Convert the given {@link EventHandler} and {@link EventTarget} to a {@link Runnable}.
	 *
	 * @param aHandler the EventHandler
	 * @param aTarget the EventTarget
	 *
	 * @return a {@link java.lang.Runnable}
	 */
	public static Runnable toRunnable(EventHandler aHandler, EventTarget aTarget) {
		// aTarget goes both to the inner SinkTask and to the outer call, which resolves to the
		// Runnable and StateReader overload and so builds a StateGuardedRunnable.
		return toRunnable(toRunnable2(aHandler, aTarget), aTarget);
	}

	public static ScheduledTask toScheduledTask(ProtocolListener2 aHandler, Outcome anOutcome) {
		return new ActionTask(aHandler, anOutcome);
	}

	public static Runnable toRunnable(StatusListener3 aRunnable, Outcome anOutcome) {
		if (aRunnable == null)
			throw new NullPointerException();
		return new ReportingTask(aRunnable, anOutcome);
	}

	public static Runnable toRunnable2(final EventHandler aHandler, final EventTarget aTarget) {
		return new SinkTask(aHandler, aTarget);
	}	

	/**
	 * A task that stops aListener with Outcome.STOP. Tasks for the same listener are equal, so
	 * a scheduled one can be cancelled or tracked with a new one.
	 */
	public static Runnable toCleanup(StatusListener3 aListener) {
		return toRunnable(aListener);
	}

	/**
	 * A task that reports Outcome.STOP to aListener each time it runs.
	 */
	public static Runnable toReporter(StatusListener3 aListener) {
		return toRunnable2(aListener);
	}
}
