/*
 * Decodes UTF-8 from a ByteSource. nextChar first returns any pending low surrogate, returns bytes
 * below 128 unchanged, and otherwise calls decodeMultiByte to assemble a lead byte with one to
 * three continuation bytes. Reading any multi-byte sequence clears the flag that canChangeEncoding
 * reports.
 */
package prirono.util;

/**
 * Utf8Reader - assembles the Unicode characters from a sequence of UTF8-encoded bytes.
 */
public final class Utf8Reader extends CharsetReader {

	/** decodeMultiByte sets encodingChangeable=false as soon as a multi-byte sequence is read */
	private boolean encodingChangeable = true;

	char decodeMultiByte(int firstByte) throws LocatedException {
		char topChar;
		try {
			encodingChangeable = false;
			int followCount;
			int topBit;
			if (firstByte >= 0xc0) {
				if (firstByte < 0xe0) {
					followCount = 1;
					topBit = 0x80;
				}
				else if (firstByte < 0xf0) {
					followCount = 2;
					topBit = 0x800;
				}
				else if (firstByte < 0xf8) {
					followCount = 3;
					topBit = 0x10000;
				}
				else
					return errorOrReplacement("Illegal UTF-8 start " + firstByte);

				// The lead byte keeps its low 5, 4 or 3 payload bits. For example, 0xc3 with one
				// follower gives 0x03, and a continuation byte of 0xa9 then makes the value 0xe9.
				int unicode = firstByte & (0x3f >> followCount);
				while (--followCount >= 0) {
					int c = source.read();
					if (c >= 0x80 && c < 0xc0)
						unicode = (unicode << 6) | (c & 0x3f);
					else {
						// A byte that is not a continuation ends the sequence: an ASCII byte is
						// passed on as the char, and anything else becomes U+FFFD.
						topChar = (c < 0x80 ? (char) c : 0xfffd);
						return errorOrChar(topChar, "Illegal UTF-8 continuation " + c);
					}
				}

				// A value below topBit could have been written in fewer bytes, so outside lenient
				// mode it is rejected.
				if (unicode < topBit && (unicode != 0 || topBit != 0x80) && !this.lenient)  // U+0000 may come in two bytes
					throw new LocatedException("Overlong UTF-8 encoding of " + unicode);

				return toChar(unicode);
			}

			return errorOrReplacement("Illegal UTF-8 start " + firstByte);
		}
		catch (EndOfInputException e) {
			// Lenient mode lets the end-of-input exception pass through unchanged; otherwise it
			// becomes a LocatedException.
			if (this.lenient)
				throw e;
			throw new LocatedException("EOF in the middle of an UTF sequence");
		}
	}

	public Utf8Reader(ByteSource in, boolean encodingChangeable) {
		super(in);
		this.encodingChangeable = encodingChangeable;
	}

	@Override
	public char nextChar() throws LocatedException {
		final char ret;
		if (this.pendingLowSurrogate != 0) {
			ret = this.pendingLowSurrogate;
			this.pendingLowSurrogate = 0;  // consume
		}
		else {
			int firstByte = this.source.read();
			if (firstByte < 128) {
				ret = (char) firstByte;
			}
			else {
				ret = this.decodeMultiByte(firstByte);
			}
		}
		return ret;
	}

	@Override
	public boolean canChangeEncoding() {
		return this.encodingChangeable;
	}

}
