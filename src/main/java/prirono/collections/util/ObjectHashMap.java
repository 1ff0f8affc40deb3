/*
 * Maps object keys to values with chained buckets in an odd-length HashEntry array, storing a null
 * key as the private NULL_KEY placeholder and turning it back into null on output. Every lookup
 * masks the key, takes its hashCode, picks a bucket by non-negative remainder, and walks the chain
 * comparing the stored hash and then identity or equals. New entries are prepended to a chain, and
 * the table grows by half once size passes threshold. put, remove and clear keep size, modCount
 * and an XOR of all key hashes in step. Static package-level helpers give iterator code access to
 * the bucket walk and to modCount.
 */
package prirono.collections.util;

import java.util.NoSuchElementException;

import prirono.Log2;
import prirono.Preconditions;
import prirono.util.TextBuffer;

/**
    Hash map with chained buckets; a null key is stored under a placeholder key.
**/

public final class ObjectHashMap
implements MapTable
{
    /**
     * Stored in place of a null key so every stored key is non-null and can answer hashCode and
     * equals; unmaskNull turns it back into null on the way out.
     */
    private final static Object NULL_KEY = new NullValue();

    /**
     * Incremented when an entry is added or removed, when a non-empty map is cleared and on every
     * resize, but not when put only replaces a value; iterator code reads and resets it through
     * getModCount and setModCount.
     */
    private             int modCount = 0;
    volatile            int size = 0;
    /**
     * XOR of every stored key's hash folded into a fixed starting value; put and remove toggle a
     * hash in and out, so it depends only on the set of keys and serves as hashCode and as a quick
     * reject in equals.
     */
    volatile            int keyHashXor = 1052688;

    volatile    HashEntry[] table;
    /**
     * Entry count above which put calls rehash; the table itself is larger, about threshold
     * divided by loadFactor.
     */
    private     int threshold;
    private     final float loadFactor;

    // table size and resize threshold info:

    private static final int tableSizeFor(int minSize,float loadFactor)
    {
        // Example: minSize 13 and loadFactor 0.75 give 13/0.75 = 17 after truncation, max(17,13) =
        // 17, and 17|1 = 17 buckets; the max keeps the table no smaller than minSize for load
        // factors above 1.
        return java.lang.Math.max((int)(minSize/loadFactor),minSize) | 1; // force odd table size
    }


    /**
     * minSize below 1 is raised to 1, so the table has at least one bucket and indexFor never
     * divides by zero.
     */
    public ObjectHashMap(int minSize,float loadFactor)
    {   threshold = java.lang.Math.max(minSize,1);
        this.loadFactor = loadFactor;
        table = new HashEntry[tableSizeFor(threshold,loadFactor)];
    }
    public ObjectHashMap(int minSize)
    {   this(minSize,0.75f);
    }
    public ObjectHashMap()
    {   this(13,0.75f);
    }

    private Object unmaskNull(Object key)
    {   return key==NULL_KEY ? null : key;
    }
    private Object maskKey(Object key)
    {   return key==null ? NULL_KEY : key;
    }
    private int indexFor(int hash)
    {   int result = hash % table.length;
        // Java's % keeps the sign of the hash, so a negative remainder is shifted into range: hash
        // -5 with 17 buckets gives -5, then 12.
        return result < 0 ? result + table.length : result;
    }
    /**
     * Static accessors let iterator code in this package reach private helpers of a given map.
     */
    static int indexOf(ObjectHashMap obj,int hash)
    {   return obj.indexFor(hash);
    }
    static Object unmaskNullOf(ObjectHashMap obj,Object key)
    {   return obj.unmaskNull(key);
    }

    public int copyKeysInto(Object [] target,int offset)
    {   int i,end = table.length;
        int pos = offset;
        for (i = 0;i < end;i ++)
        {   HashEntry current = table[i];
            while (current != null)
            {   target[pos] = unmaskNull(current.key);
                current = current.next;
                pos ++;
            }
        }
        // The walk must visit exactly size entries; any other count means size and the chains
        // disagree and is reported as a state failure through Preconditions. target needs room for
        // size elements from offset.
        if (size != pos - offset)
            Preconditions.checkStateMessage(false,"{%]1Qu"+size+ "{%]nPp"+pos);
        return size;
    }

    public int copyKeys(Object[] target)
    {   return copyKeysInto(target,0);
    }
    public int copyValuesInto(Object [] target,int offset)
    {   int i,end = table.length;
        int pos = offset;
        for (i = 0;i < end;i ++)
        {   HashEntry current = table[i];
            while (current != null)
            {   target[pos] = current.value;
                current = current.next;
                pos ++;
            }
        }
        if (size != pos - offset)
            Preconditions.checkStateMessage(false,"{%]+CH"+size+"{%]xJP"+(pos-offset));
        return size;
    }

    public int copyValues(Object[] target)
    {   return copyValuesInto(target,0);
    }
    /**
     * Returns the head of the lowest-index non-empty bucket, where the walk of nextEntry starts;
     * null when empty.
     */
    private HashEntry firstEntry()
    {   if (size==0) return null;
        for (int i = 0;i < table.length;i ++)
        {   if (table[i]!=null) return table[i];
        }
        return null;
    }
    
    static HashEntry firstEntryOf(ObjectHashMap obj)
    {   return obj.firstEntry();
    }

    static HashEntry nextEntryOf(ObjectHashMap obj,HashEntry entry)
    {   return obj.nextEntry(entry);
    }

// modification access:


    public Object put(Object masked_key,Object value)
    {   Object key = this.maskKey(masked_key);
        // The key is masked first, so a null key is hashed and compared as NULL_KEY.
        int hash = key.hashCode();
        int index = indexFor(hash);
        HashEntry match = table[index];
        int i = 0;
        // For an existing key only the value is replaced and the old one returned; size, modCount
        // and keyHashXor stay as they are.
        while (match != null)
        {   if (hash==match.hash && (key==match.key || key.equals(match.key)))
            {   Object old = match.value;
                match.value = value;
                return old;
            }
            match = match.next;
            i ++;
        }
        table[index] = new HashEntry(key,hash,value,table[index]);
        keyHashXor ^= hash;
        modCount ++;
        size ++;

        // Growth happens after the insert: with the default threshold 13, the 14th key triggers
        // rehash to threshold 19 and 25 buckets.
        if (size > threshold)
        {   rehash();
        }
        return null;
    }
    /**
     * Grows only when the extra entries would pass threshold, and then by at least half: size 10,
     * threshold 13 and minSize 5 give resize(max(15,19)) = 19.
     */
    public void ensureCapacity(int minSize)
    {   if (size+minSize>threshold)
        {   resize(java.lang.Math.max(size+minSize,threshold*3/2));
        }
    }
    public void clear()
    {   if (size==0) return;
        for (int i = 0;i < table.length;i ++)
        {   table[i] = null;
        }
        keyHashXor = 1052688;
        modCount ++;
        size = 0;
    }

    public void rehash()
    {   resize(threshold*3/2);
    }

    private void resize(int minSize)
    {   threshold = java.lang.Math.max(4,minSize);
        modCount ++;
        HashEntry [] old_table = table;
        table = new HashEntry[tableSizeFor(threshold,loadFactor)];
        HashEntry next;
        for (int i = 0;i < old_table.length;i ++)
        {   next = old_table[i];
            while (next != null)
            {   HashEntry old = next;
                next = next.next;
                int index = indexFor(old.hash);
                old.next = table[index];
                table[index] = old;
            }
        }
    }

// queries:

    public int size()
    {   return size;
    }

    /**
     * An empty map returns false at once; otherwise the chain walk matches the one in put.
     */
    public boolean containsKey(Object masked_key)
    {   if (!isEmpty())
        {   Object key = this.maskKey(masked_key);
            int hash = key.hashCode();
            int index = indexFor(hash);
            HashEntry match = table[index];
            while (match != null)
            {   if (hash==match.hash && (key==match.key || key.equals(match.key)))
                {   return true;
                }
                match = match.next;
            }
        }
        return false;
    }
    /**
     * Returns null both when the key is absent and when it maps to null; containsKey tells the two
     * apart.
     */
    public Object transform(Object masked_key)
    {   Object key = this.maskKey(masked_key);
        int hash = key.hashCode();
        int index = indexFor(hash);
        HashEntry match = table[index];
        while (match != null)
        {   if (hash==match.hash && (key==match.key || key.equals(match.key)))
            {   return match.value;
            }
            match = match.next;
        }
        return null;
    }
    /** removes the entry for the key and returns its value */
    public Object remove(Object masked_key)
    {   Object key = this.maskKey(masked_key);
        int hash = key.hashCode();
        int index = indexFor(hash);
        HashEntry match = table[index];
        // prev starts equal to match, so prev==match marks a hit at the chain head, which is
        // unlinked by updating the bucket itself.
        HashEntry prev = match;
        while (match != null)
        {   if (hash==match.hash && (key==match.key || key.equals(match.key)))
            {   if (prev==match) table[index] = match.next;
                else prev.next = match.next;
                // Removing the key toggles its hash back out of keyHashXor.
                keyHashXor ^= match.hash;
                modCount ++;
                size --;
                return match.value;
            }
            prev = match;
            match = match.next;
        }
        return null;
    }
    /**
     * Returns the key instance held by the map for an equal argument, which may be a different
     * object from the argument. The argument is not masked, so null returns null at once even when
     * a null key is stored.
     */
    public Object getStoredKey(Object masked_key)
    {   if (masked_key==null) return null;
        int hash = masked_key.hashCode();
        int index = indexFor(hash);
        HashEntry match = table[index];
        while (match != null)
        {   if (hash==match.hash && (masked_key==match.key || masked_key.equals(match.key)))
            {   return unmaskNull(match.key);
            }
            match = match.next;
        }
        return null;
    }

    /**
     * A present key keeps its value, which is returned; an absent key is stored by put, which
     * returns null.
     */
    public Object putIfAbsent(Object masked_key,Object value)
    {   return containsKey(masked_key)
        ? this.transform(masked_key)
        : put(masked_key,value);
    }

// administration:

    public void putAll(MapCollection map)
    {   if (map==null || map.isEmpty()) return;
        // Reserves room for the number of entries by which map is larger than this one; keys
        // already present are replaced by put without growth.
        ensureCapacity(java.lang.Math.max(0,map.size()-this.size));
        BidirectionalIterator i = map.reverseIterator();
        while (i.hasNext())
        {   Object key = i.next();
            this.put(key,i.currentValue());
        }
    }
    public boolean isEmpty()
    {   return size()==0;
    }

    /**
    * @return the shared empty map, a singleton map for one entry, otherwise this map
    */
    public MapCollection toMapCollection()
    {   if (this.size==0) return MapCollection.EMPTY2; 
        // With exactly one entry firstEntry finds it, and its key is unmasked before going into
        // the SingletonMap.
        if (this.size==1)
        {   HashEntry possible = firstEntry();
            return new SingletonMap(unmaskNull(possible.key),possible.value);
        }
        return this;
    }

    public ObjectHashMap(MapCollection map)
    {   this(map.reverseIterator());
    }
    /**
     * Sized from source.size() and filled with put, so a repeated key from the iterator replaces
     * the earlier value.
     */
    public ObjectHashMap(BidirectionalIterator source)
    {   this(source.size());
        while (source.hasNext())
        {   put(source.next(),source.currentValue());
        }
    }

    /**
     * The copy gets new HashEntry objects that hold the same key and value objects as map. size
     * and keyHashXor are copied instead of rebuilt by put, threshold equals map.size (at least 1),
     * and modCount starts at 0.
     */
    public ObjectHashMap(ObjectHashMap map)
    {   this(map.size,map.loadFactor);
        keyHashXor = map.keyHashXor;
        size = map.size;
        HashEntry [] map_table = map.table;
        for (int i = 0;i < map_table.length;i ++)
        {   HashEntry next = map_table[i];
            while (next != null)
            {   int index = indexFor(next.hash);
                table[index] = new HashEntry(next.key,next.hash,next.value,table[index]);
                next = next.next;
            }
        }
    }

    static int getModCount(ObjectHashMap obj)
    {   return obj.modCount;
    }
    static void setModCount(ObjectHashMap obj,int new_count)
    {   obj.modCount = new_count;
    }
    /**
     * Follows the chain; at its end, finds the current bucket from the stored hash and scans
     * forward for the next non-empty one, returning null past the last. The bucket is recomputed
     * against the current table, so the walk expects no resize between calls.
     */
    private HashEntry nextEntry(HashEntry current)
    {   if (current==null) return null;
        if (current.next==null)
        {   for (int i = indexFor(current.hash)+1;i < table.length;i ++)
            {   if (table[i]!=null) return table[i];
            }
            return null;
        }
        return current.next;
    }


    /**
     * An empty map gets the shared EMPTY view, otherwise a new EntryIterator on this map; last,
     * reverseIterator, listIterator and iterator all return this same view.
     */
    public BidirectionalView first()
    {   return isEmpty() ? BidirectionalView.EMPTY : new EntryIterator(this);
    }

    public BidirectionalView last()
    {   return first();
    }

    public BidirectionalIterator reverseIterator()
    {   return last();
    }

    public BidirectionalIterator listIterator()
    {   return first();
    }

    public CollectionCursor iterator()
    {   return first();
    }


    /**
     * Throws NoSuchElementException when empty instead of returning null, since null is a valid
     * key.
     */
    public Object firstKey()
    {   HashEntry first = firstEntry();
        if (first==null) throw new NoSuchElementException();
        return unmaskNull(first.key);
    }
    public Object firstValue()
    {   HashEntry first = firstEntry();
        if (first==null) throw new NoSuchElementException();
        return first.value;
    }
    /**
     * Keys come out in bucket order, with a null key unmasked.
     */
    public Object [] toArray()
    {   Object [] result = new Object[size];
        copyKeysInto(result,0);
        return result;
    }
    public Object [] valuesArray()
    {   Object [] result = new Object[size];
        copyValuesInto(result,0);
        return result;
    }

    public boolean equals(Object object)
    {   if (object==null || object instanceof ObjectHashMap == false) return false;
        if (this==object) return true;
        ObjectHashMap map = (ObjectHashMap)object;
        // A different key-hash XOR or size rules the maps out before any entry is compared.
        if (keyHashXor != map.keyHashXor || size != map.size) return false;
        for (int k = 0;k < table.length;k ++)
        {   HashEntry entry = table[k];
            while (entry != null)
            {	int locate = map.indexFor(entry.hash);
	            HashEntry match = map.table[locate];
	            while (match != null)
	            {	if (entry.hash==match.hash && (entry.key==match.key || entry.key.equals(match.key)))
		            {	if (entry.value==match.value || entry.value != null && entry.value.equals(match.value));
		                else
		                {   return false;
		                }
		                break;
	            	}
	            	match = match.next;
	            }
	            if (match == null) return false;
                entry = entry.next;
            }
        }
        return true;
    }

    /**
     * Depends on keys alone, so two maps that equals accepts return the same value.
     */
    public int hashCode()
    {   return keyHashXor;
    }

    public String toString()
    {   TextBuffer result = new TextBuffer(size*4*2+8);
        int i,end = table.length;
        if (size==0) return "{}";
        result.putChar('{');
        for (i = 0;i < end;i ++)
        {   HashEntry current = table[i];
            while (current != null)
            {   result.appendObject(current.key).appendChar('=').appendObject(current.value).appendChar(',');
                current = current.next;
            }
        }
        result.dropLast(1);
        result.putChar('}');
        return result.toString();
    }
    
    /**
     * Walks every chain and, after logging, returns false when the count passes size, a stored key
     * is null (null keys are always masked), a stored hash differs from the key's current
     * hashCode, or the final count is not size.
     */
    public boolean checkIntegrity()
    {   int i,end = table.length;
        int show_size = 0;
        for (i = 0;i < end;i ++)
        {   HashEntry current = table[i];
            while (current != null)
            {   if (show_size > size)
                {   Log2.log((Object)("{%]oiC"+show_size+"{%]Fxa"+size+"\n{%]RrV"+i+"{%]akx"+table.length),5,"{%]lF2");
                    return false;
                }
                if (current.key==null)
                {   Log2.log((Object)("{%]IOF"+current+"{%]7ji"+Integer.toHexString(current.hash)),5,"{%]lF2");
                    return false;
                }
                int hash = current.key.hashCode();
                if (current.hash != hash)
                {    Log2.log((Object)("{%]pt9"+current.key+"{%]Gyd"+Integer.toHexString(current.hash)+"{%]T3V"+Integer.toHexString(hash)),5,"{%]lF2");
                    return false;
                }
                show_size ++;
                current = current.next;
            }
        }
        if (show_size != size)
        {   Log2.log((Object)("{%]YPC"+size+"{%]udF"+show_size),5,"{%]lF2");
            return false;
        }
        return true;
    }
}
