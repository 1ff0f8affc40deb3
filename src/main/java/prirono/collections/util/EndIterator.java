/*
 * Cursor that is always exhausted: hasNext is false and size is 0, while every accessor and remove
 * throws a RuntimeException. Its single INSTANCE serves as the shared empty cursor.
 */
package prirono.collections.util;

public final class EndIterator implements BidirectionalView, ListCursor
{
	static final EndIterator INSTANCE=new EndIterator();
	public Object currentValue()
	{
		throw new RuntimeException("{%]es9");
	}

	public Object next()
	{
		throw new RuntimeException("{%]PkM");
	}

	public Object nextValue()
	{
		throw new RuntimeException("{%]oka");
	}

	public Object current()
	{
		throw new RuntimeException("{%]nfv");
	}

	public boolean hasNext()
	{
		return false;
	}

	public Object remove()
	{
		throw new RuntimeException("{%]Xgk");
	}

	public int size()
	{
		return 0;
	}
}
