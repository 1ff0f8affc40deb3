/*
 * A node in ExpiringMap's ring, carrying a key, its value and the time it was stored or refreshed.
 * The hash comes from the key alone, with a fixed constant for null, while equals also compares
 * values; next, prev and time are ignored by both.
 */
package prirono.collections.util;

public final class Link {

   @Override
   public int hashCode() {
      return hash;
   }

   public Link(Object key,Object value,long time) {
      this.key = key;
      this.value = value;
      this.time = time;
      this.hash = (key == null) ? 1192227 : key.hashCode();
   }

   Link next;
   Link prev;
   final Object key;
   Object value;
   long time;
   final int hash;
   @Override
   public boolean equals(Object other) {
      Link that = (Link)other;
      return (((key == that.key) || ((key != null) && (key.equals(that.key)))) && ((value == that.value) || ((value != null) && (value.equals(that.value)))));
   }

   @Override
   public String toString() {
      return "Link(" + key + "," + value + ")";
   }

}
