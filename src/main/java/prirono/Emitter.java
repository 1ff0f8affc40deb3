package prirono;

/**
 * Takes the values a CounterSetter reports, each under the name it is reported by.
 */
public interface Emitter {
	void write(HostName target, Object value);
}
