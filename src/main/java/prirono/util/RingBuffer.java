package prirono.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import prirono.Log2;
import prirono.Preconditions;
import prirono.sysinfo.SystemInfo;
import prirono.collections.util.Comparisons;

/** A growable ring buffer of bytes that tracks the stream offset of its read position.
 */
public final class RingBuffer implements ByteSink, ByteWriter, ByteData {
	/**
	 * Readable bytes run from head for count bytes and may continue at index 0. tail is always
	 * (head + count) modulo data.length.
	 */
	private byte[] data;
	/**
	 * Stream offset of the byte at head. It moves with every read, retreat and seek.
	 */
	private long streamOffset;
	/**
	 * Stream offset that reset() goes back to. clear(), setOffset() and growth move it.
	 */
	private long markOffset;
	private int count;

	private int head;

	private int tail;

	/**Creates a buffer with the given initial capacity.
	 */
	public RingBuffer(int initialSpace) {
		this(initialSpace,false);
	}
	/**Creates a buffer with the given initial capacity.
	 */
	public RingBuffer(int initialSpace,boolean direct) {
		if (initialSpace == 0) {
			data = ArrayUtils.EMPTY_BYTES;
		}else if (direct) {
			data = new byte[initialSpace];
		}else {
			data = new byte[initialSpace];
		}
		clear();
	}

	public RingBuffer(long streamOffset,byte[] array,int start,int length) {
		if (start == 0 || (start<array.length)) {} else {Preconditions.checkArgumentMessage(false,"{%]c3g"+start+"{%]tVz"+array.length+"{%]/0W");}
		if (length <= array.length) {} else{Preconditions.checkArgumentMessage(false,"{%]31q"+length+"{%]FTI"+(array.length)+"{%]/0W");}
		if (array.length == 0) {
			data = ArrayUtils.EMPTY_BYTES;
		} else {
			data = array;
		}
		this.streamOffset = streamOffset;
		this.markOffset = streamOffset;
		this.count = length;
		this.head = start;
		this.tail = start + length;
		if (tail >= data.length) {
			tail -= data.length;
		}
	}

	/**Creates a view of the readable bytes of source that shares its array and stream offset.
	 */
	public RingBuffer(RingBuffer source) {
		this(source.streamOffset,source.data,source.head,source.count);
	}

	public RingBuffer(byte[] array,int start,int length) {
		this(0,array,start,length);
	}

	public RingBuffer(byte[] array) {
		this(0L,array,0,array.length);
	}

	public RingBuffer() {
		this(52);
	}

	@Override
	public boolean isDirect() {
		return false;
	}

	/**
	 *  Checks if the buffer has wrapped
	 */
	@Override
	public boolean isWrapped() {
		// Exactly filling the array up to its end is not wrapped; tail is then 0.
		return head + count > data.length;
	}

	@Override
	public long getOffset() {
		return streamOffset;
	}

	/**Reads a big-endian int at the array index head without consuming it.
	 *
	 * @param head
	 * @param wrapLength how many of the bytes lie past the end of the array
	 */
	private final int readIntWrapped(final int head,int wrapLength) {
		// wrapLength is index+4-data.length, which is how many bytes continue at index 0. Example:
		// length 10, head 8 gives wrapLength 2 and reads bytes 8,9,0,1. Only the first byte is
		// unmasked; its sign lands in bit 31.
		return wrapLength<=0? ((data[head]<<24) | ((data[head+1]&0xff)<<16) | ((data[head+2]&0xff)<<8) |  (data[head+3]&0xff)):
			wrapLength == 1 ? ((data[head]<<24) | ((data[head+1]&0xff)<<16) | ((data[head+2]&0xff)<<8) |  (data[0]&0xff)):
				wrapLength == 2?   ((data[head]<<24) | ((data[head+1]&0xff)<<16) | ((data[0 ]&0xff)<<8) |  (data[1]&0xff)):
					((data[head]<<24) | ((data[0]&0xff)<<16) | ((data[1]&0xff)<<8) |  (data[2]&0xff));
	}

	private final int readMediumWrapped(final int head,int wrapLength) {
		// The first byte is not masked, so a high byte of 0x80 or more makes the result negative;
		// getUnsignedMediumAt masks it back to 24 bits.
		return wrapLength<=0? ((data[head]<<16) | ((data[head+1]&0xff)<<8) |  (data[head+2]&0xff)):
			wrapLength == 1 ? ((data[head]<<16) | ((data[head+1]&0xff)<<8) |   (data[0]&0xff)):
					((data[head]<<16) | ((data[0]&0xff)<<8) |  (data[1]&0xff));
	}

	private final int readShortWrapped(final int head,int overhead) {
		return overhead<=0? ((data[head]<<8) | (data[head+1]&0xff)):
				 ((data[head]<<8) | (data[0]&0xff));
	}

	private final long readLongWrapped(final int head,int wrapLength) {
		// For wrapLength up to 3 the high int is contiguous and the low int starts at head+4,
		// which is still inside the array. Otherwise the low int starts at index wrapLength-4 from
		// 0. Example: array length 10, head 8, wrapLength 6: the high int is bytes 8,9,0,1 and the
		// low int starts at index 2.
		return wrapLength <=3? ((long)readIntWrapped(head,0)<<32) | (readIntWrapped(head+4,wrapLength)&0xffffffffl):
			(((long)readIntWrapped(head,wrapLength-4)<<32) | (readIntWrapped(wrapLength-4,0)&0xffffffffl));
	}

	private final void writeShortWrapped(final int head,int wrapLength, int value) {
		if (wrapLength<=0) {
			data[head] = (byte) (value>>>8);
			data[head+1] = (byte) (value);
		} else {
			data[head] = (byte) (value>>>8);
			data[0]    = (byte) (value);
		}
	}

	private final void writeLongWrapped(final int head,int wrapLength, long v) {
		if (wrapLength<=3) {
			writeIntWrapped(head,0,(int)(v>>32));
			writeIntWrapped(head+4,wrapLength,(int)v);
		} else {
			writeIntWrapped(head,wrapLength-4,(int)(v>>32));
			writeIntWrapped(wrapLength-4,0,(int)v);
		}

	}

	private final void writeIntWrapped(final int head,int wrapLength, int v) {
		if (wrapLength<=0) {
			data[head] = (byte) (v>>>24);
			data[head+1] = (byte) (v>>>16);
			data[head+2] = (byte) (v>>>8);
			data[head+3] = (byte) v;
		} else if (wrapLength == 1) {
			data[head] = (byte) (v>>>24);
			data[head+1] = (byte) (v>>>16);
			data[head+2] = (byte) (v>>>8);
			data[0] = (byte) v;
		} else if (wrapLength == 2){
			data[head] = (byte) (v>>>24);
			data[head+1] = (byte) (v>>>16);
			data[0] = (byte) (v>>>8);
			data[1] = (byte) v;
		} else {
			data[head] = (byte) (v>>>24);
			data[0] = (byte) (v>>>16);
			data[1] = (byte) (v>>>8);
			data[2] = (byte) v;
		}
	}


	@Override
	public ByteSink slice(int start,int length) {
		if (start < 0) {throw new ArrayIndexOutOfBoundsException(start);}
		// start is relative to the read position. The result shares this buffer's array, so later
		// writes to the same region show through it.
		length = Math.min(length,count - start);
		return  length <=0 ? ByteReader.EMPTY :
					new RingBuffer(this.streamOffset+start,data,start + head >= data.length ? start + head-data.length:start + head,length);
	}

	/**A view from offset, relative to the read position, to the end of the readable bytes.
	 */
	@Override
	public RingBuffer sliceFrom(int offset) {
		return (RingBuffer) slice(offset,count - offset);
	}

	public long claim(int length) {
		if (count + length > data.length) {ensureCapacity(length);}
		advanceWrite(length);
		// The reserved bytes keep whatever the array held. The return value is the stream offset
		// of the first reserved byte.
		return streamOffset + count-length;
	}

	@Override
	public long skip(long n) {
		if (n < 0) {
			Preconditions.checkArgumentMessage(false, "{%]4Nr"+n);
		}
		// Never skips more than the readable bytes; the return value is the count actually
		// skipped.
		int skip = (int) Math.min(n, count);
		advanceRead(skip);
		return skip;
	}

	/** XORs length bytes at the given stream offset with the repeated key bytes in value.
	 * @param offset
	 * @param length
	 * @param value
	 */
	@Override
	public void xorWithKey(long offset,int length,byte[]value) {
		if (value == null || value.length == 0) {
		} else if (value.length == 1) {
			xorAt(offset, length, value[0]);
		} else {
			// offsetOf throws IntervalOutOfBoundsException unless the whole range lies inside the
			// readable bytes.
			int start = offsetOf(offset,length);
			if (start < 0) {start += data.length;}
			int overhead = Math.min(data.length-start,length);
			// The key index restarts at 0 for the first byte of the range, so with a 3-byte key
			// byte k of the range is XORed with value[k % 3]. A null or empty key changes nothing.
			int p1 = 0;
			for (int k=0;k<overhead;k++) {
				data[start+k] ^= value[p1++];
				if (p1 >= value.length) {p1 = 0;}
			}
			if (overhead != length) {
				for(int k=0;k<length-overhead;k++) {
					data[k] ^= value[p1++];
					if (p1 >= value.length) {p1 = 0;}
				}
			}
		}
	}

	/**Does not use this.streamOffset
	 *
	 * @param indexA
	 * @param indexB
	 * @return
	 */
	@Override
	public int compareRange(int indexA,int indexB) {
		// Indices are relative to the read position and are wrapped only once, so they must be
		// below the array length.
		indexA = head + indexA;
		if(indexA >= data.length) {indexA = indexA-data.length;}
		indexB = head + indexB;
		if(indexB >= data.length) {indexB = indexB-data.length;}
		return Comparisons.compareInt(data[indexA],data[indexB]);
	}

	/** Swaps two bytes, indexed relative to the read position. Does not use this.streamOffset
	 *
	 */
	@Override
	public void swapEntries(int indexA,int indexB) {
		indexA = head + indexA;
		if(indexA >= data.length) {indexA = indexA-data.length;}
		indexB = head + indexB;
		if(indexB >= data.length) {indexB = indexB-data.length;}

		byte temp = data[indexA];
		data[indexA] =data[indexB];
		data[indexB] = temp;
	}

	/**Returns the array index at which length bytes can be written at the given stream offset. Seeks back
	 * and grows the buffer as needed.
	 * @param offset The offset in the dataset to write to
	 * @param length The amount of bytes to write
	 */
	private int positionFor(long offset,int length) {
		// A write before the read position first moves the read position back, so that the range
		// is inside the readable bytes.
		if (streamOffset > offset) { seek(offset); }
		int off = (int)(offset-streamOffset);
		if (off +length > data.length) {
			ensureCapacity(off+length-count);
		}
		// Only the part of the range past the current end extends the readable bytes. Bytes in
		// that extension that are not written keep whatever the array held.
		advanceWrite((int)Math.max(0, length + offset-(streamOffset+count)));

		off = off+head;
		return off >= data.length?off-data.length:off;
	}


	/**@return false if seeking back moved the read position before the mark.
	 */
	public boolean seek(long offset) {
		boolean ss = true;
		// Seeking past the end empties the buffer and restarts it at the target offset. clear()
		// also sets the mark to 0.
		if (streamOffset+count < offset) {
			clear();
			streamOffset = offset;
		} else {
			if (streamOffset >offset) {
				int overhead = (int)(streamOffset-offset);
				if (count+overhead> data.length) {ensureCapacity(overhead);}
				// Moving back exposes array bytes that were consumed earlier. They hold their old
				// contents only if nothing has been written over them.
				retreatRead(overhead);
				if (markOffset>streamOffset) {ss = false;}
			} else {
				advanceRead((int)(offset-streamOffset));
			}
		}
		return ss;
	}


	public int hashAt(long offset,int length) {
		return hashRange(offsetOf(offset, length), length);
	}

	private int hashRange(int head,int count) {
		int overhead = Math.min(data.length-head,count);
		// Seed 4242 is the same one hashCode uses for contiguous bytes. A wrapped range chains the
		// second piece onto the hash of the first.
		int hash = BinaryUtil.hashBytes(data,head,overhead,4242);
		return overhead == count ?  hash : BinaryUtil.hashBytes(data,0,count-overhead,hash);
	}


	public void xorAt(long offset,int length,int value) {
		xorRange(offsetOf(offset, length), length, value);
	}

	private void xorRange(int head, int count,int value) {
		if (head < 0) {head += data.length;}
		int overhead = Math.min(data.length-head,count);
		for(int k=0;k<overhead;k++) {
			data[head+k] ^= value;
		}
		if (overhead != count) {
			for(int k=0;k<count-overhead;k++) {
				data[k] ^= value;
			}
		}
	}


	private int offsetOf(long offset,int length) {
		// The range must lie inside the readable bytes. The result is an array index, wrapped at
		// most once.
		if (streamOffset > offset || streamOffset+count<length+offset){ throw new IntervalOutOfBoundsException(offset,length,streamOffset,streamOffset+count); }
		int off = head+(int)(offset-streamOffset);
		return off >= data.length?off-data.length:off;
	}

	@Override
	public byte getByteAt(int offset) {
		offset = head+offset;
        if (offset >= data.length) {offset = offset-data.length;}
		return data[offset];
	}

	@Override
	public int getUnsignedByteAt(int offset) {return 0xff&getByteAt(offset);}

	public short getShortAt(long offset) {
		int head = offsetOf(offset,2);
		return (short) readShortWrapped(head,head+2-data.length);
	}

	@Override
	public int getUnsignedShortAt(int offset) {return 0xffff&readShortAt(offset);}

	@Override
	public int getUnsignedMediumAt(int offset) {return 0xffffff&readMediumAt(offset);}

	@Override
	public void reset() {
		// Moves back over every byte consumed since the mark, which makes them readable again.
		retreatRead((int)(streamOffset-markOffset));
	}

	@Override
	public void mark() {markOffset = streamOffset;}

	@Override
	public byte[] readBytes(int length) throws EndOfInputException {
		if (length < 0) {            throw new EndOfInputException("OctoBuffer cannot read negative bytes in readBytes(). "+length);	}
		// Both checks throw before anything is consumed.
		if (length > count) {        throw new EndOfInputException("OctoBuffer not large enough for readBytes(). "+length+" > "+count);}
		if (length == 0) {
			return ArrayUtils.EMPTY_BYTES;
		} else {
			byte[] ret = new byte[length];
			int overhead = Math.min(data.length-head,length);
			System.arraycopy(data,head,ret,0,overhead);
			if (overhead != length) {
				System.arraycopy(data,0,ret,overhead,length-overhead);
			}
			advanceRead(length);
			return ret;
		}
	}

	/**Returns a copy of the readable bytes and consumes them.
	 */
	@Override
	public byte[] toByteArray() {
		byte[] ret;
		if (count == 0) {
			ret = ArrayUtils.EMPTY_BYTES;
		}else {
			ret = new byte[count];
			int length = Math.min(data.length-head, count);
			System.arraycopy(data,head,ret,0,length);
			if (length != count) {
				System.arraycopy(data,0,ret,length,count-length);
			}
			advanceRead(count);
		}
		return ret;
	}

	/**Hands out the backing array itself if it is exactly full and starts at 0, else a consumed copy.
	 */
	public byte[] takeBytes() {
		byte[] ret;
		// The array is handed out only when it holds exactly the readable bytes from index 0. The
		// buffer is then left with an empty array and its offset advanced as if all bytes were
		// read.
		if (count == data.length && head == 0) {
			ret = data;
			data = ArrayUtils.EMPTY_BYTES;
			streamOffset += count;
			count = 0;
			head = 0;
			tail = 0;
		} else {
			ret = toByteArray();
		}
		return ret;
	}

	@Override
	public RingBuffer head(int length) {return (RingBuffer) prefix(length);}

	@Override
	public int writeBytes(byte[] data) {
		return writeBytes(data,0,data.length);
	}

	@Override
	public int read(byte[] bs) {
		return read(bs,0,bs.length);
	}


	public int writeAscii(String text) {
		int tLen = text.length();
		if (count + tLen > data.length) {ensureCapacity(tLen);}
		int overhead = Math.min(data.length-tail,tLen);
		int ptr = tail;
		for(int k=0;k<overhead;k++) {
			// Only the low 8 bits of each char are kept; appendString calls this only for ASCII
			// text.
			data[ptr++] = (byte)text.charAt(k);
		}
		if (overhead != tLen) {
			ptr = 0;
			for(int k=overhead;k<tLen;k++) {
				data[ptr++] = (byte)text.charAt(k);
			}
		}
		advanceWrite(tLen);
		return tLen;
	}

	@Override
	public int writeBytes(byte sd[],int pos,int length){
		if (count + length > data.length) {ensureCapacity(length);}
		int overhead =Math.min(data.length-tail,length);

		System.arraycopy(sd,pos,data,tail,overhead);
		if (overhead != length) {
			System.arraycopy(sd,pos+overhead,data,0,length-overhead);
		}
		advanceWrite(length);
		return length;
	}

	public void ensureWritable(int minValue) {
		if (count + minValue > data.length) {ensureCapacity(minValue);}
	}


	@Override
	public int writeByte(int value) {
		if (count + 1 > data.length) {ensureCapacity(1);}
		data[tail] = (byte) value;
		advanceWrite(1);
		return 1;
	}

	public int writeByte(boolean value) {
		return writeByte(value?1:0);
	}

	public int writeShort(int value) {
		if (count + 2 > data.length) {ensureCapacity(2);}
		int wrapLength = tail + 2 - data.length;
		writeShortWrapped(tail,wrapLength,value);
		advanceWrite(2);
		return 2;
	}

	public int writeInt(int v) {
		if (count + 4 > data.length) {ensureCapacity(4);}
		int wrapLength = tail + 4 - data.length;
		writeIntWrapped(tail, wrapLength, v);
		advanceWrite(4);
		return 4;
	}

	public int writeLong(long v) {
		if (count + 8 > data.length) {ensureCapacity(8);}
		int wrapLength = tail + 8 - data.length;
		writeLongWrapped(tail,wrapLength,v);
		advanceWrite(8);
		return 8;
	}

	/** Writes a CR LF line end.
	 */
	public int writeLineEnd() {
		return writeByte(13) + writeByte(10);
	}

	/**In this implementation the array is never larger than 2GB.
	 * @param n
	 */
	private void ensureCapacity(int n) {
		final long minCapacity = (long) n + count;
		long capacity = Math.max(2,data.length);
		if (minCapacity > Integer.MAX_VALUE) {
			throw new OutOfMemoryError("Had "+count+" bytes. Wanted additional "+n+" bytes");
		}
		// Grows by half each step, starting from at least 2, until it is strictly larger than
		// count+n. Example: length 52, count 50, n 10 gives minimum 60 and capacity 78.
		while(capacity <= minCapacity) {
			capacity = ((capacity*3L) >>> 1);
		}
		if (capacity>Integer.MAX_VALUE){capacity = Integer.MAX_VALUE;}
		// At the Integer.MAX_VALUE cap the array cannot grow, so nothing is copied or moved.
		if (capacity == data.length) {
			Log2.log("{%]jyG"+(data.length)+" "+n,5,"{%]My3");
		} else {
			if (capacity > 1024*1024*32) {
				Log2.log("{%]VaB"+(data.length)+"{%]e1N"+n+"{%]JSV"+capacity,5,"{%]My3");
			}
			byte[] array = new byte[(int)capacity];
			// When wrapped, the part from head to the array end is copied first and the part
			// before tail follows, so the readable bytes start at index 0 in the new array.
			if (isWrapped()) {
				int overlap = data.length-head;
				System.arraycopy(data,head,array,0,overlap);
				System.arraycopy(data,0,array,overlap,tail);
			}else if (count!=0){
				System.arraycopy(data,head,array,0,count);
			}
			// Bytes before the read position are not copied, so the mark moves to the read
			// position and a later reset cannot go back past it.
			markOffset = streamOffset;
			head = 0;
			tail = count;
			data = array;
		}
	}

	public int writableBytes() {
		return data.length-count;
	}

	/**Moves the readable bytes to the start of the array; the count is unchanged.
	 *
	 */
	public void compact() {
		if (head != 0) {
			if (head + count <= data.length) {
				// System.arraycopy handles the overlapping source and target inside one array.
				System.arraycopy(data, head, data, 0, count);
			} else {
				// A wrapped layout needs a fresh array, because moving one piece in place would
				// overwrite the other.
				byte[] array = new byte[data.length];
				int overlap = data.length-head;
				System.arraycopy(data, head, array, 0, overlap);
				System.arraycopy(data, 0, array,overlap, tail);
				data = array;
			}
			head = 0;
			tail= count;
		}
	}

	@Override
	public boolean isEmpty() {
		return count == 0;
	}

	public boolean startsWith(byte[] bs) {
		boolean ret = false;
		// A null prefix or one longer than the readable bytes gives false.
		if (bs!= null && count >= bs.length) {
			int p = head;
			for(int k=0;k<bs.length;k++) {
				if (data[p] != bs[k]) {
					return ret;
				}
				p++;
				if (p >= data.length) {p = 0;}
			}
			ret = true;
		}
		return ret;
	}




	public String previewString(int maxBytes) {
		String preview;
		if (isEmpty()) {
			preview = "{}";
		}else {
			int length = Math.min(count, maxBytes);
			int overhead = Math.min(data.length-head, length);
			preview = StringFormat.hexArrayToString(data, head, overhead);
			if (overhead != length) {
				preview = preview+StringFormat.hexArrayToString(data, 0, length-overhead);
			}
		}
		return preview;
	}


	@Override
	public int length() {return count;}

	@Override
	public int getHead() {
		return head;
	}
	@Override
	public int getTail() {
		return tail;
	}

	@Override
	public int capacity() {
		return data.length;
	}

	@Override
	public int read2(byte[] bs, int pos) {
		// Copies every readable byte without consuming them; bs needs count bytes of room from
		// pos.
		int overhead = Math.min(data.length - head, count);
		System.arraycopy(data, head, bs, pos, overhead);
		if (overhead != count) {
			System.arraycopy(data, 0, bs, pos+overhead, count - overhead);
		}
		return count;
	}

	@Override
	public int readInto(byte[] target, int pos) {
		return read2(target, pos);
	}

	@Override
	public int read(byte[] bs, int offset, int length) {
		int ret;
		// Returns -1 on an empty buffer, as InputStream does, and 0 for a zero length.
		if (count == 0) {
			ret = -1;
		} else if (length == 0) {
			ret =0;
		} else {
			ret = Math.min(length,count);
			int overhead = Math.min(data.length - head, ret);
			System.arraycopy(data, head, bs, offset, overhead);
			if (overhead != ret) {
				System.arraycopy(data, 0, bs, offset+overhead, ret - overhead);
			}
			advanceRead(ret);
		}
		return ret;
	}

	/** Copies length bytes starting at index, relative to the read position, without consuming them.
	 */
	@Override
	public int getBytes(int index, byte[] bs, int pos, int length) {
		int p = head + index;
		// A negative index reaches back before the read position by at most one array length.
		if (p < 0) {p += data.length;}
		if (p >= data.length) {p -= data.length;}
		int overhead = Math.min(data.length - p, length);
		System.arraycopy(data, p, bs, pos, overhead);
		if (overhead != length) {
			System.arraycopy(data, 0, bs, pos+overhead, length - overhead);
		}
		return length;
	}

	@Override
	public byte[] getBytes(int index, int length) {
		byte[] ret = new byte[length];
		getBytes(index, ret, 0, length);
		return ret;
	}

	@Override
	public ByteReader sliceAll() {
		return viewAll();
	}

	public ByteSink viewAll() {
		return prefix(count);
	}

	@Override
	public int available() {
		return length();
	}

	@Override
	public byte readByte() throws EndOfInputException {
		if (count == 0) {throw new EndOfInputException("OctoBuffer empty on read()");}
		byte b = data[head];
		advanceRead(1);
		return b;
	}

	@Override
	public int read() throws EndOfInputException {
		return readByte()&0xff;
	}

	@Override
	public int readUnsignedShort() throws EndOfInputException {
		return readShort()&0xffff;
	}

	@Override
	public boolean equals(Object o) {
		return contentEquals(o,true);
	}


	private boolean contentEquals(Object o,boolean withOffsets) {
		if (o == null) {return false;}
		if (this == o) {return true;}
		if (o instanceof ByteSequence) {
			ByteSequence jc = (ByteSequence)o;
			// The other sequence is walked from its own head through its own array, wrapping at
			// that array's end. With withOffsets the stream offsets must match too.
			if (count == jc.length() && (!withOffsets || streamOffset == jc.getOffset())) {
				int p1 = head;
				int p2 = jc.getHead();
				byte[]jcb = jc.array();
				for(int i=0;i<count;i++) {
					if (data[p1] != jcb[p2]) {return false;}
					p2++;
					if (p2 >= jcb.length) {p2 -= jcb.length;}
					p1++;if(p1 >= data.length){p1 -= data.length;}
				}
				return true;
			}
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Only the readable bytes are hashed; the stream offset, which equals compares, is not
		// included.
		return isWrapped() ? hashRange(head, count) :
			BinaryUtil.hashBytes(data, head, count, 4242);
	}



	@Override
	public long dropTail(long max) {
		// Removes up to max bytes from the end; the read position and stream offset stay put.
		int skip = (int) Math.min(max, count);
		retreatWrite(skip);
		return skip;
	}

	private void retreatWrite(int skip) {
		tail -= skip;
		if (tail < 0) {tail += data.length;}
		this.count -= skip;
	}


	@Override
	public int readInt() throws EndOfInputException {
		if (count < 4) {throw new EndOfInputException("OctoBuffer not large enough ("+count+") for readInt()");}
		int wrapLength = head + 4 - data.length;
		int a = readIntWrapped(head,wrapLength);
		advanceRead(4);
		return a;
	}

    /**
     * Callers must ensure room first. Only one wrap correction is applied, so length must not
     * exceed the free space.
     */
    private void advanceWrite(int length) {
		tail += length;
		if (tail >= data.length) { tail -= data.length;}
		this.count += length;
	}
    /**Fills this buffer directly from a ArrayCopyable, otherwise lets the given object act on this buffer.
     * @return count of bytes transferred.
     *
     */
	@Override
	public int writeAllFrom(ItemRanker nb1) {
		// A ArrayCopyable is copied in directly. Any other ranker acts on this buffer and reports
		// its own count.
		return nb1 instanceof ArrayCopyable ? fillFrom((ArrayCopyable)nb1) : nb1.writeAllTo(this);
	}

	private void advanceRead(int length) {
		head += length;
		if (head >= data.length) {head -= data.length;}
		this.count -= length;
		this.streamOffset += length;
	}
	private void retreatRead(int length) {
		head -= length;
		if (head < 0) {head += data.length;}
		this.count += length;
		this.streamOffset -= length;
	}


	/**Sets the stream offset and the mark. Returns the previous stream offset.
	 */
	public long setOffset(long streamOffset) {
		long ret = this.streamOffset;
		this.streamOffset = streamOffset;
		this.markOffset = this.streamOffset;
		return ret;
	}
	public long getEndOffset() {return streamOffset+count;}

	/**
	 * Also resets the stream offset and the mark to 0, not only the positions.
	 */
	public void clear() {
		this.tail = 0;
		this.head = 0;
		this.count = 0;
		this.streamOffset = 0;
		this.markOffset = 0;
	}

    /** Returns a copy with room for at least spaceNeeded more bytes. The copy's stream offset starts at 0.
     *
     */
    @Override
	public RingBuffer copyWithSpace(int spaceNeeded) {
		int newSize = count + spaceNeeded;
		RingBuffer ret;
		// The array is cloned only when it already fits and holds less than one eighth spare room.
		// Example: length 64, count 40, spaceNeeded 10 gives 14 spare, which is not below 8, so a
		// new 50-byte array is made.
		if (data.length >= newSize &&  data.length - newSize < data.length >>3) {
			byte[] outBuffer = data.clone();
			ret = new RingBuffer(outBuffer,head,count);
		} else {
			byte[] outBuffer = new byte[newSize];
            read2(outBuffer, 0);
			// The three-argument constructor gives the copy a stream offset of 0, not this
			// buffer's offset.
			ret = new RingBuffer(outBuffer,0,count);
		}
		return ret;
	}

	/**Replaces the backing array and makes its first remain bytes readable.
	 *
	 * @param value
	 * @param remain
	 */
	public void setBaseArray(byte[] value,int remain) {
		clear();
		this.data = value;
		// remain is clamped to the array length. The array is used directly and the stream offset
		// starts at 0.
		advanceWrite(remain > this.data.length ? this.data.length : remain);
	}

    /** Writes a String as ASCII if possible, else as UTF-8, without a length prefix or terminator.
     * @param v
     * @return
     */
    public int appendString(String v) {
        return StringFormat.isAscii(v) ? writeAscii(v) : writeBytes(BaseEncoder.toBytes(v));
    }

	/**Reads up to the first 0 byte. That byte is consumed but not included in the returned data.
	 * If no 0 byte is found an EndOfInputException is raised and nothing is consumed.
	 * @throws EndOfInputException
	 */
	public byte[] readNullTerminated() throws EndOfInputException {
		int index = indexOf((byte)0,0);
		if (index < 0) {throw new EndOfInputException("Did not find 0 terminator. Buffer size is "+this.count);}
		byte[] ret = readBytes(index);
		// The terminator is consumed only after the data before it has been read.
		Preconditions.checkArgument(readByte() == 0);
    return ret;
  }

	/**The String is decoded as UTF-8.
	 *
	 */
	public String readNullTerminatedString() throws EndOfInputException {
        return BaseEncoder.fromBytes(readNullTerminated());
    }

	public int appendFrom(ByteReader source) {
		return appendFrom(source,source.length());
	}

	/**Prepends up to length bytes read from source.
	 */
	public int readInto(ByteReader source,int length) {
		if (length < 0) {
			Preconditions.checkArgumentMessage(false, "{%]0v9");
		}
		if (length > source.length()) {
			length = source.length();
		}
		if (count + length > data.length) {ensureCapacity(length);}


		// The read position moves back first and the source bytes fill the freed slots in order,
		// so the source's first byte becomes the first readable byte and the stream offset drops
		// by length.
		retreatRead(length);
		int overhead = Math.min(data.length - head, length);
		source.read(data, head, overhead);
		if (overhead != length) {
			source.read(data, 0, length - overhead);
		}
		return length;
	}


	/**Appends up to length bytes read from source.
	 * @param source
	 * @param length
	 */
	public int appendFrom(ByteReader source,int length) {
		if (length < 0) {
			Preconditions.checkArgumentMessage(false, "{%]pWT"+length);
		}
		if (length > source.length()) {
			length = source.length();
		}

		if (count + length > data.length) {ensureCapacity(length);}
		int overhead = Math.min(data.length - tail, length);
		source.read(data, tail, overhead);
		if (overhead != length) {
			source.read(data, 0, length - overhead);
		}
		advanceWrite(length);
		return length;
	}

	/**String is encoded in UTF-8
	 * @return
	 * @throws EndOfInputException
	 */
	@Override
	public String readPrefixedString() throws EndOfInputException {
		// The 4-byte big-endian length is consumed before the string is checked against the
		// readable bytes.
		int length = readInt();
		return readString(length);
	}

	@Override
	public String readString(int length) throws EndOfInputException {
		if (length < 0) {
			throw new EndOfInputException("readString in Octobuffer: "+length+" < 0");
		}
		if (length > count) {
			throw new EndOfInputException("readString in Octobuffer: "+length+" > "+count);
		}
		String ret;
		if (length == 0){
			ret = "";
		}
		else if (head + length <= data.length){
			// Decodes in place when the bytes do not wrap, otherwise from a copy.
			ret = BaseEncoder.fromBytesRange(data,head,length);
			advanceRead(length);
		} else {
			ret = BaseEncoder.fromBytes(readBytes(length));
		}
		return ret;
	}


	/** Writes the length as an int followed by the string as ASCII or UTF-8.
	 */
	public int writeString(String s) {
		if (StringFormat.isAscii(s)) {
			// The prefix counts encoded bytes. For ASCII that equals the string length.
			writeInt(s.length());
			return 4 + writeAscii(s);
		} else {
			byte[] data = BaseEncoder.toBytes(s);
			writeInt(data.length);
			return 4 + writeBytes(data);
		}
	}

	@Override
	public String asUtf8String() {
		String ret;
		if (isEmpty()) {
			ret = "";
		}else {
			int length = Math.min(data.length-head, count);
			// A continuation byte at the wrap point means a character is split, so decode a contiguous copy
			if (length != count && (data[0]&0xc0) == 0x80) {
				ret = BaseEncoder.fromBytesRange(copyBytes(),0,count);
			} else {
				ret = BaseEncoder.fromBytesRange(data,head,length);
				if (length != count) {
					ret = ret+BaseEncoder.fromBytesRange(data,0,count-length);
				}
			}
		}
		return ret;
	}

	/**Reads and consumes a big-endian short.
	 * @return
	 */
	@Override
	public short readShort() throws EndOfInputException {
		if (count < 2) {throw new EndOfInputException("OctoBuffer not large enough ("+count+") for readShort()");}
		int wrapLength = head + 2 - data.length;
		int a = readShortWrapped(head,wrapLength);
		advanceRead(2);
		return (short) a;
	}
	@Override
	public long readLong() throws EndOfInputException {
		if (count < 8) {throw new EndOfInputException("OctoBuffer not large enough ("+count+") for readLong()");}
		int wrapLength = head + 8 - data.length;
		long a = readLongWrapped(head,wrapLength);
		advanceRead(8);
		return a;
	}

	public int writeCString(String s) {
		int ret = appendString(s);
		writeByte(0);
		// The count includes the 0 terminator.
		return ret + 1;
	}
	public int indexOf(byte quant, int start) {
		int ret = -1;
		if (start < count) {
			if (start < 0) {start = 0;}
			int ofs = head + start;
			int p = 0;
			if (ofs >= data.length) {
				// The start lies in the wrapped part, so only that part is scanned
				p = ofs - data.length;
				ofs = data.length;
			}
			// The first loop scans up to the array end or the readable end, whichever comes first.
			// The second scans from index 0 up to tail only when the bytes wrap.
			int e1 = Math.min(data.length, head+count);
			while(ofs < e1) {
				if (data[ofs] == quant) {return start;}
				ofs++;
				start++;
			}
			if (e1 == data.length) {
				while(p < tail) {
					if (data[p] == quant) {return start;}
					p++;
					start++;
				}
			}
		}
		return ret;
	}

	/**
	 * Reads a line decoded as UTF-8 and consumes the line end.
	 * @return
	 */
	public String readLine()  {
		return readLine("UTF-8");
	}

	/**
	 * Reads the data up to the first CR or LF as a string in the given charset.
	 * A following CR and then LF are consumed but not returned.
	 * @return
	 */
	public String readLine(String charsetName){
        String line;

		/*First find the end of the line */
        int p = head;
        int length = 0;

        while (length < count) {
			if (p == data.length) {p = 0;}
			// The scan stops at the first CR or LF. If there is none, the whole buffer becomes the
			// line.
			if (data[p] == '\n' || data[p] == '\r') {
				break;
			}
			length++;
			p++;
		}
		try {
			if (charsetName == "UTF-8") {
				line = readString(length);
			} else {
				line = decodeString(length,charsetName);
			}
		} catch (EndOfInputException e) {throw new RuntimeException(e);}

		/*Then skip the line end*/
		if (count != 0 && data[head] == '\r') {
			advanceRead(1);
		}
		if (count != 0 && data[head] == '\n') {
			advanceRead(1);
		}
		return line;
	}

	/**
	 * Decodes and consumes length bytes as a string in the given charsetName. "GUESS" detects the charset.
	 * If the charsetName is not supported a RuntimeException is thrown. If length is larger than the RingBuffer
	 * a EndOfInputException is thrown.
	 * @param length
	 * @param charsetName
	 * @return
	 * @throws EndOfInputException
	 */
	public String decodeString(int length,String charsetName) throws EndOfInputException {
		if (length<0){
			throw new EndOfInputException("readString in Octobuffer: "+length+" < 0");
		}
		if (length>count){
			throw new EndOfInputException("readString in Octobuffer: "+length+" > "+count);
		}
		if (length==0){
			return "";
		}
		String cName = charsetName.equals("GUESS") ?
				StringFormat.guessEncoding(data,head,length) : charsetName;
		cName = SystemInfo.identity(cName);
        String s = null;
		try {
			//Decode in place if the range does not wrap, else from a copy
			if (head + length < data.length) {
                s = new String(data,head,length, cName);
				advanceRead(length);
			}
			else {
				byte[] resultArray = readBytes(length);
                s = new String(resultArray, cName);
			}
		} catch (UnsupportedEncodingException e) {
			//If the charset given is not supported
			throw new RuntimeException(e);
		}
		return s;
	}

	@Override
	public String toString() {
		return previewString(8192);
	}
	public int prependByte(int v) {
		if (count + 1 > data.length) {ensureCapacity(1);}
		// Room is ensured before the read position moves back. After a growth head is 0, so
		// retreating wraps head to the end of the array. Example: prependInt then puts head at
		// data.length-4.
		retreatRead(1);
		data[head] = (byte) v;
		return 1;
	}
	public int prependShort(int v) {
		if (count + 2 > data.length) {ensureCapacity(2);}
		retreatRead(2);
		int wrapLength = head + 2 - data.length;
		writeShortWrapped(head,wrapLength, v);
		return 2;
	}
	public int prependInt(int v) {
		if (count + 4 > data.length) {ensureCapacity(4);}
		retreatRead(4);
		int wrapLength = head + 4 - data.length;
		writeIntWrapped(head,wrapLength, v);
		return 4;
	}

	public int prependBytes(byte[] data) {
		return prependBytes(data, 0, data.length);
	}

	public int prependBytes(byte[] data, int offset, int length) {
		if (count + length > this.data.length) {ensureCapacity(length);}
		retreatRead(length);
		int overhead = Math.min(this.data.length - head, length);
		System.arraycopy(data, offset, this.data, head, overhead);
		if (overhead != length) {
			System.arraycopy(data, offset + overhead, this.data, 0, length - overhead);
		}
		return length;
	}

	public int putShortAt(long offset,int v) {
		int head = positionFor(offset,2);
		// offset is an absolute stream offset. The write may move the read position back or extend
		// the end.
		writeShortWrapped(head,head+2-data.length, v);
		return 2;
	}

	public int putIntAt(long offset,int v) {
		int head = positionFor(offset,4);
		writeIntWrapped(head,head+4-data.length, v);
		return 4;
	}
	@Override
	public int readIntAt(int offset) {
		// offset is relative to the read position and is not checked against count.
		int head = this.head+offset;
		if (head >= data.length) {head -= data.length;}
		return readIntWrapped(head, head+4-data.length);
	}

	public int readMediumAt(int offset) {
		int head = this.head+offset;
		if (head >= data.length) {head -= data.length;}
		return readMediumWrapped(head, head+3-data.length);
	}

	public short readShortAt(int offset) {
		int head = this.head+offset;
		if (head >= data.length) {head -= data.length;}
		return (short) readShortWrapped(head, head+2-data.length);
	}

	/**Returns the backing array itself.
	 */
	@Override
	public byte[] array() {
		return data;
	}
	/** Returns a copy of the readable bytes without consuming them.
	 */
	@Override
	public byte[] copyBytes() {
		byte[] ret = new byte[count];
		int overhead = Math.min(data.length - head, count);
		System.arraycopy(data, head, ret, 0, overhead);
		if (overhead != count) {
			System.arraycopy(data, 0, ret, overhead, count-overhead);
		}
		return ret;
	}

	@Override
	public int writeAllTo(ByteWriter target) {
		int overhead = Math.min(data.length - head, count);
		target.writeBytes(data, head, overhead);
		if (overhead != count) {
			target.writeBytes(data, 0, count - overhead);
		}
		return count;
	}

	@Override
	public int drainTo(ByteWriter target) {
		int overhead = Math.min(data.length - head, count);
		target.writeBytes(data, head, overhead);
		if (overhead != count) {
			target.writeBytes(data, 0, count - overhead);
		}
		return count;
	}

	@Override
	public RingBuffer view() {
		return new RingBuffer(this);
	}

	@Override
	public ByteReaderStream toStream() {
		return new ByteReaderStream(this);
	}

	/**mark and reset are supported: reset returns to the marked stream offset.
	 */
	@Override
	public boolean markSupported() {
		return true;
	}

	/**Returns a view of the first length readable bytes that shares this buffer's array.
	 */
	public ByteSink prefix(int length) {
		length = Math.min(length,count);
		// The view shares this buffer's array and starts at the same stream offset.
		return length <= 0 ? EMPTY :
					new RingBuffer(streamOffset,data,head,length);
	}
	/**Finds search at or after searchStart, relative to the read position.
	 * @return the index of the match - or -1 if not found
	 */
	@Override
	public int indexOf(byte[] search,int searchStart) {
		if (searchStart>=count) {
			searchStart = -1;
		}else {
			if (searchStart<0) {searchStart=0;}
			if (search.length==0) {
			}else if (search.length>count-searchStart) {
				searchStart = -1;
			}else {
				// future is one past the last start at which search still fits. Example: count 10
				// and a 3-byte search try starts 0 to 7. An empty search returns the clamped
				// start.
				int future = count-search.length+1;
				outer:for(;searchStart<future;searchStart++) {
					int head = this.head+searchStart;
					int headTo = 0;
					for(;headTo<search.length;head++,headTo++) {
						if (head >=data.length) {head-=data.length;}
						if (search[headTo] != data[head]) {
							continue outer;
						}
					}
					return searchStart;
				}
				searchStart = -1;
			}
		}
		return searchStart;
	}

	/**Reads from the stream and appends up to length bytes. Without block it stops when no bytes are available.
	 * @return total bytes read
	 */
	public int readFrom(InputStream stream, int length, boolean block) throws IOException {
		int total = 0;
		boolean first = true;
		while (length > 0) {
			int available = stream.available();
			int chunk;
			if (available == 0) {
				if (!block) {
					return total;
				}
				chunk = data.length - count;
				if (chunk == 0) {
					// When the array is full and nothing is reported available, one blocking
					// single-byte read runs before growing, so end of stream is seen without
					// allocating another 4096 bytes.
					if (first) {
						int read = stream.read();
						if (read < 0) {
							return total;
						}
						writeByte(read);
						length--;
						total++;
					}
					chunk = 4096;
				}
				first = false;
			} else {
				// At least the current free space is requested, so a small available() still fills
				// the room that is already allocated.
				chunk = Math.max(available, data.length - count);
			}
			// Each pass reads at most 134217728 bytes (128 MiB), so a large length or a large
			// available() never forces one huge allocation.
			int toRead = MathUtil.min3(chunk, length, 134217728);
			if (count + toRead > data.length) {ensureCapacity(toRead);}
			do {
				int read;
				// A single read never crosses the end of the array, so no copy has to wrap; the
				// next pass of the loop continues at index 0 once tail has wrapped.
				if (tail + toRead < data.length) {
					read = stream.read(data, tail, toRead);
				} else {
					read = stream.read(data, tail, data.length - tail);
				}
				if (read < 0) {
					return total;
				}
				advanceWrite(read);
				length -= read;
				toRead -= read;
				total += read;
				available -= read;
			} while (toRead > 0 && (block || available > 0));
		}
		return total;
	}

	/**Appends all bytes of the port. Copies directly if they fit before the end of the array.
	 * @return total bytes read
	 */
	public int fillFrom(ArrayCopyable port) {
		int length = port.length();
		if (length <=0) {
			return 0;}
		else {
			if (count + length > data.length) {ensureCapacity(length);}
			int ret = 0;
			if (data.length-tail >= length) {
				// When the port's bytes fit before the array end they are copied in one piece;
				// otherwise the port fills the buffer itself.
				ret = port.read2(data, tail);
				advanceWrite(ret);
			}else {
				ret = port.writeAllTo(this);
			}
			return ret;
		}
	}


}
