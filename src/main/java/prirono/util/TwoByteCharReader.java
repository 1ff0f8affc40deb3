/*
 * Builds each char from two bytes: source.read() gives the low eight bits and nextByte() the high
 * eight.
 */
package prirono.util;

public final class TwoByteCharReader extends CharsetReader {

	public TwoByteCharReader(ByteSource source) {
		super(source);
	}

	@Override
	public char nextChar() throws LocatedException {
		return (char)(source.read()+(nextByte()<<8));
	}

}
