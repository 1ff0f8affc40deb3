package prirono;

/**
 * Provides the scheduler, key store and route configuration of a context.
 */
public interface ContextProvider
	{

	Program getScheduler2();

	/**
	 * The key store is typed as a Listener.
	 */
	Listener getKeyStore();

	ConfigNode getRouteInfo();

}
