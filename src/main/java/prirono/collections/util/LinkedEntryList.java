/*
 * Circular doubly linked list: iteration runs from head along prev, so the last element is
 * head.next. createEntry bumps size and modCount and reuses pooled nodes, addEntry or addLast2
 * splice them in, and unlink does the reverse and hands the node to recycleEntry. Positional
 * access walks from head in whichever direction is shorter. LinkedEntryIterator reaches the
 * private state through the static helpers getModCount, getSize, getEntry and unlinkStatic.
 */
package prirono.collections.util;

import java.util.NoSuchElementException;

import prirono.util.TextBuffer;

public final class LinkedEntryList implements ObjectDeque
{
	private ListEntry head=null; // iterating goes via prev.
	private int size=0;
	private int modCount = 0;
	/**
	 * List of free entries. Using this saves "new".
	 */
	private ListEntry freeList=null; // has prev only.
	private int freeCount=0;
	private final int poolThreshold=128;
	private final int minPooled=8;

	public LinkedEntryList()
	{
	}

	/**
	 * @param v this will set v.prev - its current value will be lost.
	 */
	private final void recycleEntry(final ListEntry v)
	{
		// Keeps at least 8 spare entries, and more while the pool is below size/128; at size 2560
		// up to 20 are kept. Entries beyond that are not pooled.
		if (freeCount<minPooled || freeCount<(size/poolThreshold))
		{
			freeCount++;
			v.prev=freeList;
			v.next=null;
			v.value=null;
			freeList=v;
		}
	}

	public String toString()
	{
		if (size==0)
			return "{}";
		final TextBuffer b=new TextBuffer();
		ListEntry e=head;
		b.putChar('{');
		// Writes all but the last value with a trailing comma; the last one is followed by the
		// closing brace.
		for (int i=0;i<size-1;e=e.prev,i++)
		{
			b.appendObject(e.value);
			b.putChar(',');
		}
		b.appendObject(e.value);
		b.putChar('}');
		return b.toString();
	}

	private boolean addEntry(final ListEntry e)
	{
		if (head==null)
			return initFirst(e);
		// Splices e between head and head.next, so walking along prev reaches it last and it
		// becomes the new tail.
		e.prev=head;
		e.next=head.next;
		head.next=e;
		e.next.prev=e;
		return true;
	}

	public void clear()
	{
		// Entries are not returned to the pool here; modCount still rises, so open iterators fail.
		modCount++;
		head=null;
		size=0;
	}

	/**
	 * Calls add on every element, which appends it. Always returns true.
	 */
	public boolean addAll(final BaseCollection c)
	{
		for (CollectionCursor i=c.iterator();i.hasNext();)
			add(i.next());
		return true;
	}

	static int getModCount(final LinkedEntryList l)
	{
		return l.modCount;
	}

	public Object[] toArray()
	{
		final Object[] a=new Object[size];
		copyInto(a, 0);
		return a;
	}

	/**
	 * @param v must be in the list.
	 */
	private final void unlink(final ListEntry v)
	{
		modCount++;
		size--;
		// When size reaches 0, the ring is dropped. If head itself goes, head moves to its prev,
		// which is the element after it in iteration order.
		if (size==0)
			head=null;
		else
		{
			v.prev.next=v.next;
			v.next.prev=v.prev;
			if (head==v)
				head=head.prev;
		}
		recycleEntry(v);
	}

	public void addLast(final Object v)
	{
		// Appends v through add.
		add(v);
	}

	/**
	 * Adds every element of the given list.
	 */
	public boolean removeAll(final LinkedEntryList v)
	{
		boolean d=false;
		ListEntry e=v.head;
		final int n=v.size;
		// n is read before the loop, so passing this same list adds its original n elements once
		// and then stops.
		for (int i=0;i<n;i++,e=e.prev)
			add(e.value);
		return v.size!=0?true:d;
	}

	public int copyInto(final Object[] v, int pos)
	{
		ListEntry e=head;
		for (int i=0;i<size;i++,pos++,e=e.prev)
			v[pos]=e.value;
		return size;
	}

	public boolean removeKey(final Object k)
	{
		ListEntry e=findEntry(k);
		if (e==null)
			return false;
		unlink(e);
		return true;
	}

	private ListEntry findEntry(final Object v)
	{
		ListEntry e=head;
		// null is matched by identity, since equals cannot be called on it.
		if (v==null)
		{
			for (int i=0;i<size;i++,e=e.prev)
			{
				if (e.value==null)
					return e;
			}
			return null;
		}
		for (int i=0;i<size;i++,e=e.prev)
		{
			if (v==e.value || v.equals(e.value))
				return e;
		}
		return null;
	}

	public int size()
	{
		return size;
	}

	public Object removeAt(final int i)
	{
		final ListEntry e=entryAt(i);
		final Object v=e.value;
		unlink(e);
		return v;
	}

	static ListEntry getEntry(final LinkedEntryList self, final int i)
	{
		return self.entryAt(i);
	}

	static int getSize(final LinkedEntryList self)
	{
		return self.size;
	}

	private ListEntry createEntry(final Object v)
	{
		modCount++;
		size++;
		ListEntry e;
		if (freeCount==0)
			e=new ListEntry(v);
		else
		{
			// Pooled entries are chained through prev; their next was cleared when pooled and is
			// set by the caller.
			e=freeList;
			freeList=freeList.prev;
			freeCount--;
			e.value=v;
		}
		return e;
	}

	private ListEntry entryAt(final int i)
	{
		if (i<0 || i>=size)
			throw new IndexOutOfBoundsException("Linkedlist does not have an entry "+i+". Size is "+size);
		ListEntry e=head;
		// iterate a maximum of half the list, going backwards for the second half
		if (i<=(size>>>1))
		{
			int k=0;
			while (k<i)
			{
				k++;
				e=e.prev;
			}
		}
		else
		{
			// Example: with size 10 and i=8, n=2; head.next is index 9 and its next is index 8.
			final int n=size-i;
			for (int k=0;k<n;k++)
				e=e.next;
		}
		return e;
	}

	/**
	 * Links e as the new tail the way addEntry does, then makes it head, so v ends up first in
	 * iteration order.
	 */
	public void addLast2(final Object v)
	{
		final ListEntry e=createEntry(v);
		if (head==null)
			initFirst(e);
		else
		{
			e.prev=head;
			e.next=head.next;
			head.next.prev=e;
			head.next=e;
			head=e;
		}
	}

	public CollectionCursor iterator()
	{
		return iterator2();
	}

	public int copyKeys(final Object[] v)
	{
		return copyInto(v, 0);
	}

	public Object getLast()
	{
		if (size==0)
			throw new NoSuchElementException();
		// head.next is the last element in iteration order.
		return head.next.value;
	}

	public Object firstKey()
	{
		if (size==0)
			throw new NoSuchElementException();
		return head.value;
	}

	private boolean initFirst(final ListEntry f)
	{
		head=f;
		head.prev=head;
		head.next=head;
		return true;
	}

	public boolean containsKey(final Object k)
	{
		return findEntry(k)!=null;
	}

	public Object get(final int k)
	{
		return entryAt(k).value;
	}

	public ListCursor iterator2()
	{
		// An empty list gets the shared EMPTY_ITERATOR instead of a new cursor.
		return isEmpty()?ListIteratorView.EMPTY_ITERATOR:new LinkedEntryIterator(this, 0);
	}

	public Object removeFirst()
	{
		if (size==0)
			throw new NoSuchElementException();
		return removeAt(0);
	}

	public final boolean isEmpty()
	{
		return size==0;
	}

	public boolean add(final Object v)
	{
		return addEntry(createEntry(v));
	}

	static void unlinkStatic(final LinkedEntryList a, final ListEntry e)
	{
		a.unlink(e);
	}
}
