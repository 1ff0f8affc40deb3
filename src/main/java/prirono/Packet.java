/*
 * Holds a window of offset and length into a byte array, together with final and control flags,
 * all in final fields. The array is stored without copying; the constructor checks that it is not
 * null, but offset and length are not checked.
 */
package prirono;

public final class Packet {

	public final boolean isFinal;

	public final byte[] data;

	public final boolean isControl;

	public final int offset;

	public final int length;

	public Packet(final boolean isFinal,final byte[] data,final int offset,final int length,final boolean isControl) {
		this.isFinal = isFinal;
		this.data = data;
		this.isControl = isControl;
		this.offset = offset;
		this.length = length;

		Preconditions.checkArgument(data != null);
	}
}
