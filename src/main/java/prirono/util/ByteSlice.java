/*
 * Describes a range of a byte array by offset and length without copying. copyBytes copies just
 * that range, and clone wraps such a copy as a new slice starting at offset 0.
 */
package prirono.util;

public final class ByteSlice {
    /**
     * The caller's array is stored as is, so later writes to it show through this slice.
     */
    public final byte[] bytes;
    public final int offset;
    public final int length;

    public byte[] copyBytes(){
        byte[] result = new byte[length];
        System.arraycopy(bytes, offset, result, 0, length);
        return result;
    }

    /**
     * No bounds are checked here; an offset or length past the end of the array only fails later,
     * when copyBytes calls System.arraycopy.
     */
    public ByteSlice(byte[] buf, int fromIndex, int length){
        this.bytes = buf;
        this.offset = fromIndex;
        this.length = length;
    }
     
    @Override
    public Object clone(){
        return new ByteSlice(copyBytes(), 0, length);
    }
}
