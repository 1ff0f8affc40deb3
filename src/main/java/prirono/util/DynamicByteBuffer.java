package prirono.util;

import java.io.IOException;
import java.io.OutputStream;

import prirono.HostPort2;
import prirono.Preconditions;

/**
 * Represents a byte array which resizes dynamically upon appends of bytes to it.
 *
 */
public final class DynamicByteBuffer implements ByteStore,ByteWriter, RangeListener {

	/**
	 * Invariant: readPos <= writePos <= data.length; [readPos, writePos) holds the unread bytes.
	 */
	private int writePos=0,readPos=0,markPos=0;
	private byte[] data;

	public DynamicByteBuffer() {
		this(8);

	}

	@Override
	public int writeAllFrom(ItemRanker r) {
		return r.writeAllTo(this);
	}


	public DynamicByteBuffer(int initialCapacity) {
		data=new byte[initialCapacity];
	}

	public ByteReader toReadView() {
		return new RingBuffer(data, readPos, remaining());
	}
	public ByteReaderStream toStream() {
		return new ByteReaderStream(toReadView());
	}


	public ByteSinkStream toOutputStream() {
		return new ByteSinkStream(this);
	}

	@Override
	public int writeByte(int e) {
		ensureCapacity(1);
		data[writePos++]=(byte)e;
		return 1;
	}

	/**
	 * Sets a byte at an already written position.
	 *
	 * @param position The position to overwrite.
	 * @param b The byte to set.
	 * @return The number of bytes set.
	 */
	public int setByte(int position,byte b) {
		// Only bytes already written may be overwritten; position writePos itself is rejected.
		if(position>=writePos) {
			Preconditions.checkStateMessage(false, "{%]9eE");
		}
		data[position]=b;
		return 1;
	}

	@Override
	public int writeBytes(byte[] arr) {
		ensureCapacity(arr.length);
		System.arraycopy(arr,0,data,writePos,arr.length);
		writePos+=arr.length;
		return arr.length;
	}

	@Override
	public int writeBytes(byte[] arr,int offset,int count) {
		ensureCapacity(count);
		System.arraycopy(arr, offset, data, writePos, count);
		writePos+=count;
		return count;
	}

	public void reset() {
		// Capacity and old bytes are kept.
		writePos=readPos=markPos=0;
	}

	public int remaining() {
		return writePos-readPos;
	}

	/**
	 * Adds a long.
	 *
	 * @param l The long to add.
	 * @return The number of bytes added.
	 */
	public int writeLong(long l) {
		ensureCapacity(8);
		BinaryUtil.writeLong(data, writePos, l);
		writePos+=8;
		return 8;
	}

	public int writeCount() {
		return writePos;
	}

	/**
	 * Adds an int.
	 *
	 * @param i The int to add.
	 * @return The number of bytes added.
	 */
	public int writeInt(int i) {
		ensureCapacity(4);
		BinaryUtil.writeInt(data, writePos, i);
		writePos+=4;
		return 4;

	}

	public final byte byteAt(int p) {
		return data[p];
	}

	public int putInt(int position,int i) {
		if(position>=writePos) {
			Preconditions.checkStateMessage(false, "{%]9eE");
		}
		BinaryUtil.writeInt(data, position, i);
		return 4;
	}

	/**
	 * Adds a short.
	 *
	 * @param s The short to add.
	 * @return The number of bytes added.
	 */
	public int writeShort(int s) {
		ensureCapacity(2);
		BinaryUtil.writeShort(data, writePos, s);
		writePos+=2;
		return 2;
	}

	/**
	 * Adds a HostPort2 Address.
	 *
	 * @param sa The address to encode and write.
	 * @param xorMask If true, the written bytes are xored with 0x71.
	 * @return The number of bytes added.
	 */
	public int writeAddress(HostPort2 sa,boolean xorMask) {
		if(sa==null) Preconditions.checkArgumentMessage(false,"{%]x/F");
		sa.getIpv4Int();
		byte[] bs=sa.toBytes();
		int c=bs.length;
		ensureCapacity(c);
		System.arraycopy(bs, 0, data, writePos, c);
		writePos+=c;
		// Only the c bytes just appended are masked.
		if(xorMask) xorFrom(writePos-c,0x71);
		return c;
	}


	@Override
	public boolean equals(Object o) {
		boolean equal=false;
		if(o!=null) {
			if(o instanceof DynamicByteBuffer ) {
				DynamicByteBuffer ba=(DynamicByteBuffer)o;
				// Only the written bytes count, so capacity and read position do not affect
				// equality; hashCode hashes the same range.
				equal=writePos==ba.writePos && ArrayUtils.equalsPrefix(data, ba.data, writePos);
			}
			else if(o instanceof byte[]) {
				byte[] ba=(byte[])o;
				equal=writePos==ba.length && ArrayUtils.equalsPrefix(data, ba, writePos);
			}
		}
		return equal;
	}

	public byte[] toByteArray() {
		byte[] d=new byte[writePos];
		// Copies from 0, not readPos, so bytes already read are included.
		System.arraycopy(data, 0, d, 0, writePos);
		return d;
	}

	@Override
	public String toString() {
		return StringFormat.hexArrayToString(data, 0, writePos);
	}


	/**
	 * Gets a hash code calculated from the data in the DynamicByteBuffer.
	 *
	 * @return The hash code.
	 */
	@Override
	public int hashCode() {
		return BinaryUtil.hashRange(data, 0, writePos);
	}

	/**
	 * XORs all written bytes from the given index with a mask.
	 *
	 * @param from The absolute index, from which to XOR.
	 * @param xorMask The value to XOR each byte with.
	 */
	private void xorFrom(int from, int xorMask) {
		while(from<writePos) data[from++]^=xorMask;
	}

	@Override
	public int available() {
		return writePos-readPos;
	}

	@Override
	public long skipLong(long n) {
		long a=0;
		if(n<0)
			return 0;
		a=Math.min(n, available());
		readPos+=a;
		return a;
	}

	public int setReadPosition(int n) {
		if(n<0) Preconditions.checkArgumentMessage(false, "{%]O1/");
		// Sets an absolute position clamped to writePos, not a relative skip; e.g. writePos 10 and
		// n 25 give 10.
		readPos=Math.min(writePos,n);
		return readPos;
	}

	@Override
	public boolean isReadable() {
		return true;
	}

	@Override
	public void mark() {
		markPos=readPos;
	}

	@Override
	public void resetToMark() {
		readPos=markPos;
	}

	@Override
	public int read(byte[] arr,int off,int len) {
		int m=Math.min(len,available());
		// Returns -1 also when len is 0.
		if(m<=0) return -1;
		System.arraycopy(data, readPos, arr, off, m);
		readPos+=m;
		return m;
	}

	@Override
	public int read() throws EndOfInputException {
		return readUnsignedByte();
	}

	public int readUnsignedByte() throws EndOfInputException {
		if(readPos>=writePos) {
			throw new EndOfInputException("ByteArray empty on read()");
		}
		// Masked to 0..255, which readByte also returns.
		return data[readPos++]&0xFF;
	}



	@Override
	public int read(byte[] arr) {
		int m=Math.min(arr.length,available());
		if(m<=0) return -1;
		System.arraycopy(data, readPos, arr, 0, m);
		readPos+=m;
		return m;
	}

	public int reserve(int count) {
		if(count<0) {
			Preconditions.checkArgumentMessage(false,"{%]Ef9");
		}
		ensureCapacity(count);
		// Reserved bytes keep whatever the array held, including stale data after reset().
		writePos+=count;
		return count;
	}

	public int hashRange(int offset, int length) {
		// Length is clipped to the written end; e.g. writePos 10, offset 6 and length 8 hash 4
		// bytes.
		return BinaryUtil.hashRange(data, offset, Math.min(writePos-offset, length));

	}

	public void copyTo(DynamicByteBuffer buffer) {
		buffer.writeBytes(data,0,writePos);
	}

	public String toStringUtf8() {
		return BaseEncoder.fromBytesRange(data,0,writePos);
	}

	/**
	 * Adds a HostPort2 Address with its bytes xored.
	 *
	 * @param sa The address to encode and write.
	 * @return The number of bytes added.
	 */
	public int writeAddress(HostPort2 sa) {
		return writeAddress(sa,true);
	}


	/**
	 * Appends the current buffer from another buffer.
	 * Returning the number of appended bytes.
	 *
	 * @param buffer The buffer to write from
	 * @return The number of appended bytes.
	 */
	public int appendFrom(ByteReader buffer) {
		int l;
		if (buffer.length()==0) {
			l = 0;
		}
		else {
			ensureCapacity(buffer.length());
			l = buffer.read(data, writePos, buffer.length());
			writePos+=l;
		}
		return l;
	}


	private void ensureCapacity(int needed) {
		int n= writePos+needed;
		// Growth happens even on an exact fit; e.g. length 8, writePos 6 and needed 5 give 16.
		// Math.max covers a zero initial capacity.
		if(n>=data.length) {
			int size=Math.max(1, data.length*2);
			while(size<=n) size*=2;
			byte[] array=new byte[size];
			System.arraycopy(data,0,array,0,writePos);
			data=array;
		}
	}

	public int writeUtf(String s) {
		byte[] bytes=BaseEncoder.toBytes(s);
		// The prefix is the encoded byte count, not the string length; the result is 4 plus that
		// count.
		return writeInt(bytes.length)+writeBytes(bytes);
	}

	@Override
	public void swapEntries(int u1, int u2) {
		// Mirrors a swap reported by a range sort onto the stored bytes, using absolute indices.
		byte b1=data[u1];
		byte b2=data[u2];
		data[u1]=b2;
		data[u2]=b1;
	}


	public void writeTo(OutputStream outputStream) throws IOException {
		outputStream.write(data, 0, writePos);

	}

}
