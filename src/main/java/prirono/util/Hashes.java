package prirono.util;

public final class Hashes {
    public static int hashPair(int first, int second) {
        // first fills the low 32 bits and second the high 32. first is masked to its low 32 bits,
        // so a negative first does not overwrite second.
        return hashLong(((long) first & 0xFFFFFFFFL) | ((long) second << 32));
    }

    public static int hashInt(int value) {
        value = 2127912214 + value + (value << 12);
        value = value >>> 19 ^ (0xc761c23c ^ value);
        value = (value << 5) + (374761393 + value);
        value = value << 9 ^ -744332180 + value;
        value = (value << 3) + (-42973499 + value);
        value = value >>> 16 ^ (0xb55a4f09 ^ value);
        return value;
    }

    public static int hashLong(long value) {
        value = ~value + (value << 18);
        value ^= value >>> 31;
        value += (value << 4) + (value << 2);
        value ^= value >>> 11;
        value += value << 6;
        value ^= value >>> 22;
        // Only the low 32 bits of the mixed value are returned.
        return (int) value;
    }

    public static int hashObjects(Object first, Object second) {
        // Null objects hash as 0.
        int hash1 = first != null ? first.hashCode() : 0;
        int hash2 = second != null ? second.hashCode() : 0;
        return hashPair(hash1, hash2);
    }
}
