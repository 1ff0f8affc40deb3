/*
 * Cursor over a LinkedHashSet's ring. It tracks its place as nextSlot, the table slot of the
 * current element, and returned, the number of steps taken. The first next returns head without
 * moving, and a remove leaves the cursor on the following element. A change to the set through any
 * other path makes the modCount checks fail.
 */
package prirono.collections.util;

import prirono.Preconditions;

public final class LinkedHashSetIterator implements ListIteratorView
{
	final LinkedHashSet owner;
	int expectedModCount, returned, nextSlot;
	boolean atStart;
	Object lastValue;

	public LinkedHashSetIterator(final LinkedHashSet v)
	{
		owner=v;
		expectedModCount=v.modCount;
		returned=0;
		atStart=true;
		lastValue=null;
		// Reads head, so the set must not be empty.
		nextSlot=v.head.index;
	}

	/**
	 * Removes the current element from the set and returns it.
	 */
	public Object remove()
	{
		if (expectedModCount!=owner.modCount)
			Preconditions.checkStateMessage(false, "{%]r+F"+(owner.modCount)+"{%]iRw"+expectedModCount+"{%]Xny"+owner.size);
		if (atStart)
			return lastValue;
		final HashArraySetLocation e=owner.table[nextSlot];
		atStart=true;
		lastValue=e.value;
		// The value leaves map first, as unlink requires, and the location found there must be
		// this one.
		Preconditions.checkArgument(e==(HashArraySetLocation)(LinkedHashSet.getMap(owner).remove(e.value)));
		LinkedHashSet.unlinkStatic(owner, e);
		// Read after unlink, because the swap may move e.next into e's old slot; e keeps its own
		// next link.
		nextSlot=e.next.index;
		expectedModCount=owner.modCount;
		return lastValue;
	}

	public Object next()
	{
		if (expectedModCount!=owner.modCount)
			Preconditions.checkStateMessage(false, "{%]r+F"+(owner.modCount)+"{%]iRw"+expectedModCount+"{%]Xny"+owner.size);
		if (atStart)
		{
			atStart=false;
			lastValue=null;
			return owner.table[nextSlot].value;
		}
		HashArraySetLocation i=owner.table[nextSlot].next;
		nextSlot=i.index;
		returned++;
		return i.value;
	}

	public boolean hasNext()
	{
		if (expectedModCount!=owner.modCount)
			Preconditions.checkStateMessage(false, "{%]r+F"+(owner.modCount)+"{%]iRw"+expectedModCount+"{%]Xny"+owner.size);
		if (atStart)
			return returned<owner.size;
		// Example with a, b, c: after two next calls and a remove of b, size is 2 and returned is
		// 1; next yields c without stepping, then 2<2 ends the walk.
		return (returned+1)<owner.size;
	}

	public Object current()
	{
		if (expectedModCount!=owner.modCount)
			Preconditions.checkStateMessage(false, "{%]r+F"+(owner.modCount)+"{%]iRw"+expectedModCount+"{%]Xny"+owner.size);
		return atStart?lastValue:owner.table[nextSlot].value;
	}

	public int size()
	{
		return owner.size;
	}
}
