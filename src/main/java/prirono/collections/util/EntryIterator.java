/*
 * Cursor over an ObjectHashMap that yields keys from next() and the paired value from nextValue(),
 * stepping through entries with ObjectHashMap.firstEntryOf and nextEntryOf. It reads and writes
 * the map's size, table, keyHashXor and modification count directly, so remove() updates map and
 * cursor together. hasNext() and next() reject use after modifications the cursor did not make
 * itself. While atStart is set, nextEntry is still waiting to be returned; afterwards it is the
 * current entry.
 */
package prirono.collections.util;

import java.util.NoSuchElementException;

import prirono.Preconditions;
import prirono.util.ReaderRuntimeException;

/**
 * Cursor over ObjectHashMap entries. next() returns keys and nextValue() returns values.
 * previous() removes the current entry and keeps this cursor valid.
 */
public final class EntryIterator implements BidirectionalView {
    final ObjectHashMap owner;
    int expectedModCount;
    int count;
    HashEntry nextEntry;
    HashEntry previousEntry;
    boolean atStart;
    Object key;
    Object value;

    public EntryIterator(ObjectHashMap host) {
      owner = host;
      nextEntry = null;
      atStart = true;
      key = null;
      value = null;
      expectedModCount = ObjectHashMap.getModCount(host);
      count = 0;
      nextEntry = ObjectHashMap.firstEntryOf(host);
    }

    @Override
    public boolean hasNext() {
        boolean result = true;
        if (expectedModCount != ObjectHashMap.getModCount(owner)) {
          Preconditions.checkStateMessage(false, "{%]K4i" +
              "{%]Sz2" + ObjectHashMap.getModCount(owner) +
              "{%]iRw" + expectedModCount +
              "{%]Xny" + owner.size +
              "{%]cXF" + count +
              "{%]EI8" + nextEntry);
      }
      if (atStart) {
        if (count >= owner.size) {
          result = false;
        }
      } else {
        if (count + 1 >= owner.size) {
          result = false;
        }
      }
      return result;
    }

    @Override
    public Object next() {
      if (expectedModCount != ObjectHashMap.getModCount(owner)) {
          Preconditions.checkStateMessage(false, "{%]/Rh" +
              "{%]Sz2" + ObjectHashMap.getModCount(owner) +
              "{%]iRw" + expectedModCount +
              "{%]Xny" + owner.size +
              "{%]cXF" + count +
              "{%]EI8" + nextEntry);
      }
      Object result;
      if (atStart) {
        if (count >= owner.size) throw new NoSuchElementException();
        atStart = false;
        key = null;
        value = null;
        // The first call returns nextEntry without advancing; stored keys pass through
        // unmaskNullOf before they leave the cursor.
        result = ObjectHashMap.unmaskNullOf(owner, nextEntry.key);
      } else {
        // Later calls step to the following entry; previousEntry keeps the entry just left, which
        // remove() uses as the predecessor to relink.
        HashEntry next = ObjectHashMap.nextEntryOf(owner, nextEntry);
        if (next == null) throw new NoSuchElementException();
        previousEntry = nextEntry;
        nextEntry = next;
        count++;
        result = ObjectHashMap.unmaskNullOf(owner, nextEntry.key);
      }
      return result;
    }

    @Override
    public Object current() {
      // While atStart, this reports the key saved by the last remove(), or null before any
      // removal; otherwise it reports the current entry's key.
      return atStart ? ObjectHashMap.unmaskNullOf(owner, key) : ObjectHashMap.unmaskNullOf(owner, nextEntry.key);
    }

    @Override
    public Object nextValue() {
      // Advances first, so the value belongs to the key that next() would have returned.
      next();
      return nextEntry.value;
    }

    @Override
    public Object currentValue() {
      return atStart ? value : nextEntry.value;
    }

    @Override
    public Object remove() {
      Object result;
      if (atStart) {
        result = value;
      } else {
        if (nextEntry == null) throw new NoSuchElementException();
        atStart = true;
        key = nextEntry.key;
        value = nextEntry.value;
        // XORing the hash out of owner.keyHashXor undoes this entry's contribution to that value.
        owner.keyHashXor ^= nextEntry.hash;
        // Both counters rise together, so this cursor stays valid while other cursors holding the
        // old count see a mismatch.
        expectedModCount++;
        ObjectHashMap.setModCount(owner, ObjectHashMap.getModCount(owner) + 1);
        owner.size--;
        int index = ObjectHashMap.indexOf(owner, nextEntry.hash);
        // When the entry heads its bucket, the bucket slot is pointed past it.
        if (owner.table[index] == nextEntry) {
          owner.table[index] = nextEntry.next;
          nextEntry = ObjectHashMap.nextEntryOf(owner, nextEntry);
          result = value;
        } else {
          // With no remembered predecessor, walk the bucket chain to the entry whose next is this
          // one; running off the chain throws.
          if (previousEntry == null) {
            previousEntry = owner.table[index];
            while (previousEntry.next != nextEntry) {
              previousEntry = previousEntry.next;
              if (previousEntry == null) throw new ReaderRuntimeException();
            }
          }
          previousEntry.next = nextEntry.next;
          // nextEntry moves to the following entry and atStart is set, so the next call to next()
          // returns it without skipping it.
          nextEntry = ObjectHashMap.nextEntryOf(owner, nextEntry);
          result = value;
        }
      }
      return result;
    }

    @Override
    public int size() {
      return owner.size;
    }
  }
