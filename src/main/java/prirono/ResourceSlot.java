package prirono;

/**
 * A named configuration entry of a ConfigLoader.
 */
public abstract class ResourceSlot
{
	/** the name of the entry */
	public final String name;

	/**
	 * Lookup and unsubscribe take the owning loader; store takes only the node.
	 */
	abstract TimedNode lookup(ConfigLoader context);
	abstract void store(TimedNode node);
	abstract void unsubscribe(ConfigLoader context);
	
	/**
	 * Package-private, so subclasses exist only in this package.
	 */
	ResourceSlot(String name)
	{
		this.name = name;
	}
}
