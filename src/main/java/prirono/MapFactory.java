package prirono;

import prirono.collections.util.ChainedHashMap2;

public class MapFactory implements ValueSource
{
	MapFactory()
	{
	}

	@Override
	public Object get()
	{
		// Maps each of the 17 option names to its index; a duplicate name fails the check.
		Preconditions.checkArgument(17 == ProtocolOptions.names.length);
		final ChainedHashMap2 map = new ChainedHashMap2();
		for (int i = 0; i < 17; i++)
			Preconditions.checkArgument(map.put(ProtocolOptions.names[i], Integer.valueOf(i)) == null);
		return map;
	}
}
