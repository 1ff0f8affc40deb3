package prirono;

import prirono.collections.util.ObjectHashMap;

/**
 * One batch of reported values for a sink, keyed by name; a later value for the same name
 * replaces the earlier one.
 */
public final class Envelope implements Emitter {
	private final ObjectHashMap values = new ObjectHashMap();

	@Override
	public void write(HostName target, Object value) {
		values.put(target, value);
	}

	public Object remove(HostName target) {
		return values.remove(target);
	}

	public int size() {
		return values.size();
	}

	public ObjectHashMap getValues() {
		return values;
	}
}
