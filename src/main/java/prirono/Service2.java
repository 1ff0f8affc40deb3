package prirono;

/**
 * Starting does nothing. defaultFactory is one shared instance for all users.
 */
public final class Service2 extends SingleStartService implements ServiceChannel {

    public static final SessionFactory3 defaultFactory = new DefaultFactory();

    @Override
    protected void doStart() {
    }
}
