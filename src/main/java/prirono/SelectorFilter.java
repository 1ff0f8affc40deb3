/*
 * An Acceptor2 whose answer is the inherited adoptOutcome result for the value.
 */
package prirono;

public class SelectorFilter extends GuardedTaskQueue implements Acceptor2 {

	@Override
	public final boolean accept(final KeyedValue socket) {
		return super.adoptOutcome(socket);
	}
}
