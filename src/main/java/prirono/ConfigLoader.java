package prirono;

import prirono.collections.util.ObjectHashMap;
import prirono.util.xml.XmlNode;

/**
 * Loads several configuration files, each stored under its own name.
 */
public final class ConfigLoader
	extends SequentialTaskRunner
{
	/**
	 * Gets the node of a configuration file that has been requested. This method returns null, if the
	 * requested configuration block has not been received yet.
	 * @param name the name of the configuration block
	 * @return the XML node of the requested configuration block, if it has been received already.
	 */
	public final XmlNode getNode(String name)
	{
		// Callable only once the loader is done or has published with status 30001; otherwise the
		// state check fails.
		if (!hasEnded() && getStateCode()!=30001)
			Preconditions.checkStateMessage(false,"{%]BYy"
				+name
				+"{%]ulo");
		
		// Null while the entry has not been stored.
		Object value = map.transform(name);
		return value!=null?((TimedNode)value).node:null;
	}
	
	@Override
	protected void begin()
	{
		// An empty name list fails at once with 40001.
		if (names.length==0)
		{
			applyState(40001);
			return;
		}

		factory.context.submit(new PendingLoadRunner(this));
	}

	@Override
	protected boolean acceptsCode(String name, int type)
	{
		// Code 40105 is refused once the configuration has been published.
		if (type==40105 && getStateCode() == 30001)
			return false;
		
		return true;
	}

	final void scheduleStore(String name, TimedNode timedNode,
			int expectedVersion)
	{
		timer.submit(new ConfigEntryStoreTask(this, name, timedNode,
                expectedVersion));
	}

	protected void onLoaded(String name, XmlNode node)
	{
		// As shown, every call fails the loader with 40001, and processPending stops after the
		// first name since isDone then holds.
		applyState(40001);
	}
	
	//support methods
	private final String[] names;
	private final DirServerLookup factory;
	private final ObjectHashMap map;
	private final ResourceSlot[] slots;

	
	/**
	 * Number of entries still pending; publishing waits until it reaches 0.
	 */
	private int counter = 0;
	
	
	
	@Override
	protected final void onStart()
	{
		factory.context.submit(new RouteNotifier(this));
		super.onStart();
	}

	private final void processPending()
	{
		//Publish configuration, if it is loaded and ready.
		if (this.counter==0 && this.hasEnded())
		{
			// Status is set before the callbacks, so getNode already works inside onLoaded.
			applyState(30001);
			for (int i=0;i<names.length;i++)
			{
				TimedNode node = (TimedNode)map.transform(names[i]);
				onLoaded(names[i], node.node);
				// Stops as soon as a callback has finished the loader.
				if (hasEnded()) return;
			}		
		}
	}

	public ConfigLoader(DirServerLookup serverFactory, Program executor, String[] names)

	{
		super(executor);
		this.names = names;
		this.slots = new ResourceSlot[names.length];
		// Table capacity is twice the number of names.
		this.map = new ObjectHashMap(names.length*2);

		// A null lookup falls back to the default one for this executor.
		factory = serverFactory == null ? DirServerLookup.getDefault(executor)
				: serverFactory;
	}

	private void storeEntry(String name, TimedNode timed, boolean expected)
	{
		TimedNode old = (TimedNode)map.transform(name);
		
		if (old==null)
		{
			// A name mapped to null counts as pending, and its first store lowers counter; an
			// unknown name fails unless expected is true.
			if (map.containsKey(name)) counter--;
			else if (!expected) Preconditions.checkStateMessage(false,"{%]5gR"+name);
		}
		
		map.put(name,timed);
	}

	static ObjectHashMap getMap(ConfigLoader loader)
	{
		return loader.map;
	}

	static String[] getNames(ConfigLoader loader)
	{
		return loader.names;
	}

	static ResourceSlot[] getSlots(ConfigLoader loader)
	{
		return loader.slots;
	}

	static DirServerLookup getFactory(ConfigLoader loader)
	{
		return loader.factory;
	}

	static int getCounter(ConfigLoader loader)
	{
		return loader.counter;
	}

	static void setCounter(ConfigLoader loader, int counter)
	{
		loader.counter = counter;
	}

	static void storeEntryFor(ConfigLoader loader, String name, TimedNode timed, boolean expected)
	{
		loader.storeEntry(name, timed, expected);
	}

	static void triggerProcessing(ConfigLoader loader)
	{
		loader.processPending();
	}

	static void checkStatus(ConfigLoader loader, int code)
	{
		loader.applyState(code);
	}
}
