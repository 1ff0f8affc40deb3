package prirono;

/**
 * Channel base class that can report being done.
 *
 */
public abstract class CompletableChannel extends AbstractChannel implements Completable {

	protected CompletableChannel(Program program) {
		super(program);
	}

    /**
     * Test to see if this <code>Connector4</code> is either null or done
     * @param connector connector to test
     * @return <code>true</code> if the connector is null or a done {@link Completable}; otherwise, <code>false</code>.
     */
    public static boolean isNullOrClosed(Connector4 connector) {
        // A non-null connector that is not Completable always counts as open.
        return connector == null || ((connector instanceof Completable) && ((Completable)connector).isDone());
    }

}
