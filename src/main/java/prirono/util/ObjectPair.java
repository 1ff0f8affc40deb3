/*
 * Immutable pair of two objects, either possibly null, with value equality and a hash cached after
 * first use.
 */
package prirono.util;

 public final class ObjectPair {
 public final Object first, second;
 private int cachedHash;

 /**
  * Unequal cached hashes reject quickly; then identity, then null-safe equals on each component
  * decides.
  */
 @Override public boolean equals(Object other) {
     boolean result = false;
     if (other instanceof ObjectPair) {
         ObjectPair pair = (ObjectPair) other;

         if (this.hashCode() == pair.hashCode()) {
             if (this == pair) {
                 result = true;
             } else {
                 if      (this.first == null  ? pair.first != null   : !this.first.equals( pair.first))         result = false;
                 else if (this.second == null ? pair.second != null  : !this.second.equals(pair.second))        result = false;
                 else                                                                                           result = true;
             }
         }
     }
     return result;
 }

 /**
  * Null components count as hash 0 before Hashes.hashPair combines them.
  */
 public static int combineHash(Object first, Object second) {
     return Hashes.hashPair(
                 first == null ? 0 : first.hashCode(),
                 second == null ? 0 : second.hashCode());}

 /**
  * Zero means not yet computed, so a combined hash of 0 is stored as 42 to avoid recomputing on
  * every call; components must not change their hashCode after the first call, or the cache goes
  * stale.
  */
 @Override public int hashCode() {
     if (this.cachedHash == 0) {
         this.cachedHash = combineHash(this.first, this.second);
         if (this.cachedHash == 0)
             this.cachedHash = 42;
     }
     return this.cachedHash;}

 public ObjectPair(Object first, Object second) {
     this.first  = first;
     this.second = second;
 }

 @Override public String toString() { return "(" + this.first + "," + this.second + ")"; }
}
