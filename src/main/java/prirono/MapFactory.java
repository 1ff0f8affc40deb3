package prirono;

import prirono.collections.util.ObjectHashMap;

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
		final ObjectHashMap map = new ObjectHashMap();
		for (int i = 0; i < 17; i++)
			Preconditions.checkArgument(map.put(ProtocolOptions.names[i], Integer.valueOf(i)) == null);
		return map;
	}
}
