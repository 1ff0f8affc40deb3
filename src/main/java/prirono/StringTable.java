package prirono;

import prirono.collections.util.ObjectHashMap;
import prirono.collections.util.Comparisons;
import prirono.collections.util.RingDeque;
import prirono.util.IntList;
import prirono.util.RangeComparer;
import prirono.util.ArrayUtils;

/**
 * Represents a strings table.
 * 
 */
public final class StringTable implements RangeComparer {
    /**
     * Interning map, so repeated equal values share one String instance. It survives clear().
     */
    private final ObjectHashMap interned = 
        new ObjectHashMap(100);
    private int size = 0;
    private final IntList offsets, lengths;
    private final RingDeque values;

    public void add(int off, int len, String value) {
        offsets.add(off);
        lengths.add(len);
        // Reuses an equal string already held. On a miss it stores a new copy, so the table never
        // keeps the caller's instance.
        String old = (String) interned.transform(value);
        if (old == null) {
            old = new String(value);
            interned.put(old, old);
        }
        values.add(old);
        size++;
    }

    public int size() {
        return size;
    }

    /**
     * Sorts the entries by offset unless they are already sorted.
     */
    public void trim() {
        // Sorting by offset calls onRange, which applies the operation to offsets, lengths and
        // values together so each entry's fields stay aligned.
        if (!offsets.isSorted(true, true)) {
            ArrayUtils.sortRange(this, 0, size);
        }
    }

    @Override
    public void swapEntries(int start, int end) {
        offsets.swapEntries(start, end);
        lengths.swapEntries(start, end);
        values.swapEntries(start, end);
    }

    public void clear() {
        offsets.clear();
        lengths.clear();
        values.clear();
        size = 0;
    }

    public StringTable(int capacity) {
        offsets = new IntList(capacity);
        lengths = new IntList(capacity);
        values = new RingDeque(capacity);
    }

    public void addFrom(StringTable src, int index) {
        add(src.offsetAt(index), src.lengthAt(index), src.valueAt(index));
    }

    @Override
    public int compareRange(int a, int b) {
        // Offsets compare as unsigned. For example, -1 (0xFFFFFFFF) sorts after 5.
        return Comparisons.compareUnsigned(offsets.get(a), offsets.get(b));
    }

    public int lengthAt(int i) {
        return lengths.get(i);
    }

    public int offsetAt(int i) {
        return offsets.get(i);
    }

    public String valueAt(int i) {
        return (String) values.get(i);
    }

}
