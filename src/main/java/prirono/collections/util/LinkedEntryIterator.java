/*
 * Cursor over a LinkedEntryList that starts at a chosen position and walks the entries along prev,
 * which is the list's iteration order. The first next returns the starting entry without moving,
 * and each later call steps one entry. It records the list's modCount and fails in checkModCount
 * once the list is changed by any other path.
 */
package prirono.collections.util;

import java.util.NoSuchElementException;

import prirono.Preconditions;

/**
 * Walks a LinkedEntryList from head along prev. remove takes out the current entry.
 */
public final class LinkedEntryIterator implements ListCursor
{
	final LinkedEntryList list;
	private boolean atStart;
	private Object lastValue;
	private int expectedModCount;

	private int index;
	private ListEntry current;

	public Object next()
	{
		checkModCount();
		if (!hasNext())
			throw new NoSuchElementException();
		if (atStart)
		{
			atStart=false;
			lastValue=null;
			return current.value;
		}
		index++;
		current=current.prev;
		return current.value;
	}

	public int size()
	{
		return LinkedEntryList.getSize(list);
	}

	/**
	 * Removes the current entry from the list and returns its value.
	 */
	public Object remove()
	{
		// A second remove with no next in between removes nothing and returns the value removed
		// before.
		if (atStart)
			return lastValue;
		atStart=true;
		lastValue=current.value;
		final ListEntry e=current;
		// prev is read before unlinking because recycling overwrites the entry's prev with the
		// free list; the following entry takes over the removed position, so index stays.
		current=current.prev;
		LinkedEntryList.unlinkStatic(list, e);
		// Resynced so this cursor's own removal is not reported as an outside change.
		expectedModCount=LinkedEntryList.getModCount(list);
		return lastValue;
	}

	private void checkModCount()
	{
		if (expectedModCount!=LinkedEntryList.getModCount(list))
			Preconditions.checkStateMessage(false, "{%]nwB"+(LinkedEntryList.getModCount(list))+"{%]iRw"+expectedModCount+"{%]I3c"+index);
	}

	public LinkedEntryIterator(final LinkedEntryList v, int i)
	{
		list=v;
		atStart=true;
		lastValue=null;
		expectedModCount=LinkedEntryList.getModCount(v);
		if (LinkedEntryList.getSize(v)==0)
		{
			index=0;
			current=null;
		}
		else if (i>=0)
		{
			index=i;
			current=LinkedEntryList.getEntry(v, index);
		}
		else
		{
			// A negative i counts from the end: size 5 with i=-2 gives index 4, and i=-1 gives
			// index 5, which points current at entry 0.
			index=LinkedEntryList.getSize(v)+i+1;
			if (index==LinkedEntryList.getSize(v))
				current=LinkedEntryList.getEntry(v, 0);
			else
				current=LinkedEntryList.getEntry(v, index);
		}
	}

	public boolean hasNext()
	{
		checkModCount();
		if (atStart)
			return index<LinkedEntryList.getSize(list);
		return (index+1)<LinkedEntryList.getSize(list);
	}

	public Object current()
	{
		return atStart?lastValue:current.value;
	}
}
