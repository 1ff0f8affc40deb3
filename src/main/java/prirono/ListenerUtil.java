package prirono;

import prirono.collections.util.BaseCollection;
import prirono.collections.util.CollectionCursor;

public final class ListenerUtil {
	public static void closeAll(BaseCollection listeners) {
		// Same as closeGroup with Outcome.STOP.
		closeGroup(listeners, Outcome.STOP);
	}

	public static void closeArray(Object[] sls, Outcome at) {
		// Every element must be a StatusListener3; a failed cast stops the loop and leaves later
		// entries open.
		for (int i = 0; i < sls.length; i++) {
			StatusListener3 sl = (StatusListener3) sls[i];
			sl.onStatus(at);
		}
	}

	public static void closeGroup(BaseCollection slr, Outcome outcome) {
		CollectionCursor i = slr.iterator();
		while (i.hasNext()) {
			StatusListener3 sl = (StatusListener3) i.next();
			sl.onStatus(outcome);
		}
	}

	public static void closeArrayDefault(Object[] sls) {
		closeArray(sls, Outcome.STOP);
	}
}
