package prirono.collections.util;

/**
 * An element of a {@link LinkedHashSet}: a slot of its table and a cell of its doubly linked ring.
 */
public final class HashArraySetLocation
{
	/**
	 * A new location is a one-element ring linked to itself.
	 */
	HashArraySetLocation next=this, prev=this;
	final Object value;
	int index;

	/** Hash code of the value. */
	final int hash;

	/**
	 * Equality depends only on the value; index and links are ignored. Different cached hashes
	 * mean not equal without calling equals.
	 */
	public boolean equals(Object o)
	{
		boolean b=false;
		if (o instanceof HashArraySetLocation)
		{
			final HashArraySetLocation h=(HashArraySetLocation)o;
			if (value==h.value)
				b=true;
			else if (hash!=h.hash)
				b=false;
			else
				b=h.value!=null && h.value.equals(value);
		}
		return b;
	}

	public String toString()
	{
		return "HashArraySetLocation("+value+","+index+","+hash+","+System.identityHashCode(this)+","+System.identityHashCode(prev)+","+System.identityHashCode(next)+")";
	}

	/** Return the hash code of the value. */
	public int hashCode()
	{
		return hash;
	}

	/**
	 * True only if both neighbours link back to this one and the cached hash still matches the
	 * value.
	 */
	public boolean isLinked()
	{
		if (next!=null)
			if (prev!=null)
				if (next.prev==this)
					if (prev.next==this)
						if ((value==null?0:value.hashCode())==hash)
							return true;
		return false;
	}

	/**
	 * Give {@link #index} and {@link #value}.
	 * @param v
	 * @param i
	 */
	public HashArraySetLocation(final Object v, final int i)
	{
		value=v;
		index=i;
		hash=value==null?0:value.hashCode();
	}

	/**
	 * Insert in list structure.
	 * Does not change index.
	 * @param e must be in list - insert this element after it.
	 */
	public void insertAfter(final HashArraySetLocation e)
	{
		prev=e;
		next=prev.next;
		prev.next=this;
		next.prev=this;
	}

	/**
	 * Unlink. Assumes {@link #next} and {@link #prev} to be something, and does not change index.
	 */
	public void unlink()
	{
		prev.next=next;
		next.prev=prev;
	}
}
