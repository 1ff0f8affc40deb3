package prirono;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Keeps the main pipe of a session manager alive while plans hold it. Each plan holds a name
 * in the counter of its priority; a released name stays pending until its delayed release runs.
 * Two keep-alive tasks are started under the names that hold them, and a wake task refreshes the
 * position once a second.
 */
public class KeepAliveManager extends SequentialTaskRunner {

	/**
	 * Counts the holders of each name.
	 */
	static final class Counter {
		private final Map<String, Integer> counts = new HashMap<String, Integer>();

		int acquire(String name) {
			Integer n = counts.get(name);
			int count = n == null ? 1 : n.intValue() + 1;
			counts.put(name, Integer.valueOf(count));
			return count;
		}

		/**
		 * Drops one holder of the name and returns the count it had before, 0 if none.
		 */
		int release(String name) {
			Integer n = counts.get(name);
			if (n == null)
				return 0;
			if (n.intValue() <= 1)
				counts.remove(name);
			else
				counts.put(name, Integer.valueOf(n.intValue() - 1));
			return n.intValue();
		}

		int size() {
			return counts.size();
		}

		void clear() {
			counts.clear();
		}
	}

	/**
	 * A keep-alive task, running under the name last started with.
	 */
	static final class KeepAliveTask {
		private String name;

		void start(String name) {
			this.name = name;
		}

		void stop() {
			this.name = null;
		}

		boolean isRunning() {
			return name != null;
		}
	}

	/**
	 * Records the names that used the pipe and runs the scheduled listeners on each update.
	 */
	static final class Stats {
		private final Set<String> names = new HashSet<String>();
		private final Set<Runnable> listeners = new HashSet<Runnable>();
		private long updates;

		void record(String name) {
			names.add(name);
		}

		Runnable schedule(Runnable listener) {
			listeners.add(listener);
			return listener;
		}

		void update() {
			updates++;
			for (Runnable listener : listeners.toArray(new Runnable[0]))
				listener.run();
		}
	}

	private final ProxyTargetManager owner;
	private final ServiceChannelFactory factory;
	private final KeepAliveTask[] tasks = { new KeepAliveTask(), new KeepAliveTask() };
	private final Counter[] counters = { new Counter(), new Counter() };
	private final Set<String> pendingKeys = new HashSet<String>();
	private ServiceChannel[] entries = new ServiceChannel[0];
	private Connection[] channels = new Connection[0];
	private final Runnable pollTask = new RetryTask10(this);
	private final Runnable wakeTask = new RefreshTask(this);
	private final Runnable tickTask = new TickTask(this);
	private final Runnable startupTask = new StartupTask(this);
	private final Runnable flushTask = new ChannelFlushTask(this);
	private Position lastPosition;
	private long startTime;
	Position state11;
	final Stats stats = new Stats();
	int count;

	public KeepAliveManager(Program program, ProxyTargetManager owner, ServiceChannelFactory factory) {
		super(program);
		this.owner = owner;
		this.factory = factory;
		timer.schedule(1000L, tickTask);
	}

	/**
	 * Holds the pipe for a plan of the given priority (0 or 1) under the name. The hold is
	 * released with a delay once the returned plan completes.
	 */
	public StatusListener2 nextPlan(Program program, int priority, String name) {
		int index = priority > 0 ? 1 : 0;
		counters[index].acquire(name);
		count++;
		timer.enqueue(new KeepAliveStartTask(this, name, index));
		SequentialTaskRunner plan = new SequentialTaskRunner(program);
		pendingKeys.add(name);
		plan.submit(new DelayedCounterTask(this, name, index));
		return plan;
	}

	static ProxyTargetManager getOwner(KeepAliveManager m) {
		return m.owner;
	}

	static ServiceChannelFactory getFactory(KeepAliveManager m) {
		return m.factory;
	}

	static Position getLastPosition(KeepAliveManager m) {
		return m.lastPosition;
	}

	static void setLastPosition(KeepAliveManager m, Position position) {
		m.lastPosition = position;
	}

	static void updateStats(KeepAliveManager m, Stats stats) {
		stats.update();
	}

	static void setStartTime(KeepAliveManager m, long time) {
		m.startTime = time;
	}

	static KeepAliveTask[] getTasks(KeepAliveManager m) {
		return m.tasks;
	}

	static Counter[] getCounters(KeepAliveManager m) {
		return m.counters;
	}

	static Set<String> getPendingKeys(KeepAliveManager m) {
		return m.pendingKeys;
	}

	static Stats getStats(KeepAliveManager m) {
		return m.stats;
	}

	static ServiceChannel[] entriesOf(KeepAliveManager m) {
		return m.entries;
	}

	static Connection[] channelsOf(KeepAliveManager m) {
		return m.channels;
	}

	static Runnable getPollTask(KeepAliveManager m) {
		return m.pollTask;
	}

	static Runnable getWakeTask(KeepAliveManager m) {
		return m.wakeTask;
	}

	/**
	 * Takes the task off the queue; true when it was still pending there.
	 */
	static boolean cancelScheduled(KeepAliveManager m, Runnable task) {
		return m.timer.cancel(task);
	}

	static void schedule(KeepAliveManager m, long delay, Runnable task) {
		m.timer.schedule(delay, task);
	}

	/**
	 * Runs the startup task, which restarts the manager.
	 */
	static void fireTask(KeepAliveManager m) {
		m.timer.enqueue(m.startupTask);
	}

	/**
	 * Polls again once the counters changed.
	 */
	static void update(KeepAliveManager m) {
		if (m.count > 0)
			m.count--;
		reschedule(m);
	}

	static void reschedule(KeepAliveManager m) {
		m.timer.cancel(m.pollTask);
		m.timer.enqueue(m.pollTask);
	}

	/**
	 * Forgets the position and the pending names; the counters start over.
	 */
	static void reset(KeepAliveManager m) {
		m.lastPosition = null;
		m.state11 = null;
		m.pendingKeys.clear();
		for (int i = 0; i < m.counters.length; i++)
			m.counters[i].clear();
		m.count = 0;
	}

	/**
	 * Stops the periodic tasks and flushes and releases the channels.
	 */
	static void shutdown(KeepAliveManager m) {
		m.timer.cancel(m.tickTask);
		m.timer.cancel(m.wakeTask);
		m.timer.cancel(m.pollTask);
		m.timer.enqueue(m.flushTask);
	}
}
