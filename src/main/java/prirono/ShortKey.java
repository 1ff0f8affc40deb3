/*
 * Mutable short key for hashing. Keys with the same value are equal, and the hash is that value
 * sign-extended.
 */
package prirono;

public final class ShortKey {
    
    /*package*/short key;
    
    @Override
    public boolean equals(Object obj) {
        return obj instanceof ShortKey && ((ShortKey)obj).key==this.key;
    }
    
    @Override
    public int hashCode() {
        return this.key;
    }

    ShortKey() {}

}
