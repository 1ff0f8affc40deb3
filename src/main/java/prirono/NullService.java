package prirono;

/**
 * Starting does nothing. defaultFactory is one shared instance for all users.
 */
public final class NullService extends SingleStartService implements ServiceChannel {

    public static final ServiceChannelFactory defaultFactory = new DefaultFactory();

    @Override
    protected void doStart() {
    }
}
