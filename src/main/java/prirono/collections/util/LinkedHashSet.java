/*
 * Insertion-ordered set built from three structures kept in step. map sends each value to its
 * HashArraySetLocation; table holds the same locations densely in slots 0 to size-1, and each
 * location's index names its slot; a ring through next, starting at head, gives the order.
 * addElement fills the next free slot and splices into the ring, while unlink moves the last
 * slot's location into the freed one. Callers must take the value out of map before unlink, as
 * removeKey and LinkedHashSetIterator do.
 */
package prirono.collections.util;

import java.util.NoSuchElementException;

import prirono.Log2;
import prirono.Preconditions;

public final class LinkedHashSet implements ObjectSequence
{
	private final static HashArraySetLocation[] EMPTY_TABLE=new HashArraySetLocation[0];
	HashArraySetLocation head;
	int modCount;
	int size=0;
	private final ObjectHashMap map;
	HashArraySetLocation[] table;

	/**
	 * Logs the first inconsistency through Log2 at level 5 and stops. It checks map integrity and
	 * matching sizes, that slots below size are filled with the right index and later slots are
	 * empty, and that the ring from head visits exactly size elements, each in its slot and
	 * mapped. The i>size*2 bound stops a walk around a ring that never returns to head.
	 */
	public void checkInvariants()
	{
		int i=0;
		map.checkIntegrity();
		if (size!=map.size())
		{
			Log2.log((Object)("{%]USg"+size+"{%]/C8"+map.size()), 5, "{%]0eQ");
			return;
		}
		for (i=0;i<table.length;i++)
		{
			final HashArraySetLocation e=table[i];
			if (i>=size)
			{
				if (e!=null)
				{
					Log2.log((Object)("{%]qAu"+e), 5, "{%]0eQ");
					return;
				}
			}
			else if (e==null)
			{
				Log2.log((Object)("{%]EQR"+i), 5, "{%]0eQ");
				return;
			}
			else if (e.index!=i)
			{
				Log2.log((Object)("{%]+bT"+e+"{%]x1g"+i), 5, "{%]0eQ");
				return;
			}
		}
		if (size==0)
		{
			if (head!=null)
				Log2.log((Object)("{%]wzB"+head), 5, "{%]0eQ");
			return;
		}
		if (head==null)
		{
			Log2.log((Object)("{%]++P"+size+"{%]3kr"), 5, "{%]0eQ");
			return;
		}
		HashArraySetLocation e=head;
		for (i=0;e.isLinked();)
		{
			if (e.index>=0 && e.index<size && e==table[e.index])
			{
				if (map.transform(e.value)!=e)
				{
					Log2.log((Object)("{%]ctA"+e+"{%]Zce"+(map.transform(e.value))+"{%]I3c"+i+"{%]akx"+size), 5, "{%]0eQ");
					return;
				}
				i++;
				e=e.next;
				if (e==null || e==this.head || i>size*2)
				{
					if (i!=size)
						Log2.log((Object)("{%]8tt"+i+"{%]1Tj"+size), 5, "{%]0eQ");
					return;
				}
			}
			else
			{
				Log2.log((Object)("{%]+bT"+e+"{%]0II"+i+"{%]akx"+size), 5, "{%]0eQ");
				return;
			}
		}
		Log2.log((Object)("{%]+bT"+e+"{%]/iX"+i+"{%]akx"+size), 5, "{%]0eQ");
	}

	public boolean addAll(final BaseCollection c)
	{
		boolean d=false;
		if (c!=null && !c.isEmpty())
		{
			CollectionCursor i=c.iterator();
			// The count comes from the cursor's size, and | keeps the result true once any element
			// was new.
			int size=i.size();
			for (int j=0;j<size;j++)
				d=addLast(i.next())|d;
		}
		return d;
	}

	public Object[] toArray()
	{
		final Object[] a=new Object[size];
		copyInto(a, 0);
		return a;
	}

	public int copyInto(final Object[] v, int o)
	{
		if (size==0)
			return size;
		HashArraySetLocation i=head;
		for (int j=0;j<size;i=i.next,j++,o++)
			v[o]=i.value;
		return size;
	}

	public boolean removeKey(final Object v)
	{
		final HashArraySetLocation i=(HashArraySetLocation)(map.remove(v));
		if (i==null)
			return false;
		unlink(i);
		return true;
	}

	private boolean addElement(final Object v, final boolean prepend)
	{
		// A value that is already mapped is rejected, so a duplicate leaves the set unchanged.
		if (((HashArraySetLocation)(map.transform(v)))!=null)
			return false;
		if (size==table.length)
			grow();
		final HashArraySetLocation e=new HashArraySetLocation(v, size);
		table[size]=e;
		map.put(v, e);
		size++;
		modCount++;
		if (head==null)
		{
			head=e;
			e.next=e;
			e.prev=e;
			return true;
		}
		// Inserting after head.prev places e at the end of the ring; prepend then moves head onto
		// it.
		e.insertAfter(head.prev);
		if (prepend)
			head=e;
		return true;
	}

	public LinkedHashSet(final int s)
	{
		map=new ObjectHashMap(s);
		// s<1 starts with an empty table, which grow turns into 2 slots on the first add.
		if (s<1)
			table=EMPTY_TABLE;
		else
			table=new HashArraySetLocation[s];
	}

	private Object unlink(final HashArraySetLocation e)
	{
		modCount++;
		size--;
		if (size>0)
		{
			if (head==e)
				head=head.next;
			// Swap-remove: when e sits in the last slot, p is e itself, and table[size]=null then
			// clears that slot.
			e.unlink();
			// move the last table entry into the freed slot
			final HashArraySetLocation p=table[size];
			if (p==null)
			{
				checkInvariants();
				Preconditions.checkArgumentMessage(false, "{%]TGI"+e);
			}
			else
			{
				p.index=e.index;
				table[e.index]=p;
			}
		}
		else
			head=null;
		table[size]=null;
		return e.value;
	}

	private void grow()
	{
		// Capacity grows by half, with a minimum of 2: 0 to 2, 2 to 3, 3 to 4, 4 to 6.
		final HashArraySetLocation[] newArr=new HashArraySetLocation[Math.max(2, (table.length*3)>>>1)];
		System.arraycopy(table, 0, newArr, 0, size);
		table=newArr;
	}

	public boolean isEmpty()
	{
		return size==0;
	}

	public Object firstKey()
	{
		if (head==null)
			throw new NoSuchElementException();
		return head.value;
	}

	public boolean addLast(final Object value)
	{
		return addElement(value, false);
	}

	public ListIteratorView iterator5()
	{
		// An empty set gets EMPTY_ITERATOR, because LinkedHashSetIterator reads head.
		return isEmpty()?ListIteratorView.EMPTY_ITERATOR:new LinkedHashSetIterator(this);
	}

	public int copyKeys(final Object[] v)
	{
		return copyInto(v, 0);
	}

	public boolean containsKey(final Object v)
	{
		return map.containsKey(v);
	}

	static Object unlinkStatic(final LinkedHashSet v, final HashArraySetLocation e)
	{
		return v.unlink(e);
	}

	public boolean equals(final Object o)
	{
		// Only the maps are compared, so ring order plays no part in equality or in hashCode.
		return o instanceof LinkedHashSet?map.equals(((LinkedHashSet)o).map):false;
	}

	public CollectionCursor iterator()
	{
		return iterator5();
	}

	public int size()
	{
		return size;
	}

	public boolean add(final Object v)
	{
		return addElement(v, false);
	}

	public int hashCode()
	{
		return map.hashCode();
	}

	public boolean addFirst(final Object value)
	{
		return addElement(value, true);
	}

	static ObjectHashMap getMap(final LinkedHashSet v)
	{
		return v.map;
	}
}
