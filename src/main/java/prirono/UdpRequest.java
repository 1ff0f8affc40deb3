package prirono;

import prirono.util.BaseEncoder;
import prirono.util.RingBuffer;

/**
 * A request that writes a leading 4, its label, length, sequence and padded flag, then, unless
 * padded is set, filler bytes up to length.
 */
public final class UdpRequest {

	public final String label;
	public final boolean padded;
	public final int sequence;


	public final int length;
	private final int headerSize;

	RingBuffer toBuffer() {
		final var buf = new RingBuffer();
		writeTo(buf);
		return buf;
	}

	/**
	 * Cuts the label one character at a time until it encodes to at most 40 bytes, and logs any
	 * cut.
	 */
	private static String truncateLabel(final String label) {
		int max = 40;
		if (BaseEncoder.toBytes(label).length > max) {
			String trunc = label;
			while (true) {
				trunc = trunc.substring(0, trunc.length() - 1);
				if (BaseEncoder.toBytes(trunc).length <= max) {
					Log2.log((Object) ("{%]TLb" + label + "{%]dzd" + trunc), 10, "{%]x2x");
					return trunc;
				}
			}
		}
		return label;
	}

	private void writeTo(final RingBuffer buf) {
		buf.writeInt(4);
		buf.writeString(this.label);
		buf.writeInt(this.length);
		buf.writeInt(this.sequence);
		buf.writeByte(this.padded);
		if (this.padded) {
			return;
		}
		// Filler takes whatever length leaves after headerSize and the fields already in buf, so
		// this must not be negative.
		final int padLength = this.length - (this.headerSize + buf.length());
		if (padLength < 0) {
			Preconditions.checkArgumentMessage(
					false,
					this.label + "{%]ZVM" + this.length +
					"{%]ZVM" + this.headerSize +
					"{%]ZVM" + buf.length());
		}
		final byte[] bytes = new byte[padLength];
		int i = 0;
		byte filler = 42;
		while (i < bytes.length) {
			// The index is incremented before the right side runs, so bytes are 42*1, 43*2, 44*3
			// cast to byte: 42, 86, -124.
			bytes[i++] = (byte) (filler * i);
			filler++;
		}
		buf.writeBytes(bytes);
	}

	static UdpRequest withPadding(final String label, final int length, final int headerSize) {
		return new UdpRequest(label, length, -1, true, headerSize);
	}

	public String toString() {
		return "UdpReq(" + this.headerSize + ", " + this.label + ", " + this.length + ", " + this.padded + ")";
	}

	private UdpRequest(final String label, final int length, final int sequence, final boolean padded, final int headerSize) {
		this.label = truncateLabel(label);
		this.length = length;
		this.sequence = sequence;
		this.padded = padded;
		this.headerSize = headerSize;
	}

	static UdpRequest withoutPadding(final String label, final int length, final int headerSize) {
		return new UdpRequest(label, length, -1, false, headerSize);
	}

	static UdpRequest sized(
			final String label,
			final int headerSize,
			final int sequence) {
		// Adds 17 fixed bytes plus the encoded label to headerSize; a 6-byte label with headerSize
		// 28 gives 51.
		final int length = headerSize +
				4 + // leading int
				4 + // length
				4 + BaseEncoder.toBytes(label).length + // label
				4 + // sequence
				1;  // padded flag

		return new UdpRequest(label, length, sequence, false, headerSize);
	}
}
