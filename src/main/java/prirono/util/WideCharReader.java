package prirono.util;

public final class WideCharReader extends CharsetReader {

	public WideCharReader(ByteSource aSource) {
		super(aSource);
	}

	/** Combines the next two bytes into a char, high byte first. */
	@Override
    public char nextChar() throws LocatedException {
		// Big-endian: bytes 0x12 then 0x34 give char 0x1234.
		return (char)((source.read() << 8) + nextByte());
	}
}
