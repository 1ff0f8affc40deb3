/*
 * Hands out a String's characters one at a time and throws EndOfInputException once the position
 * reaches the length. The shared EMPTY instance throws on its first read.
 */
package prirono.util;

/**
 * StringSource - gives the characters 1 by 1 from a String
 */
public final class StringSource extends CharSource {

	public static final CharSource EMPTY = new StringSource("");

	private final String text;
	private final int length;
	private int position;

	public StringSource(String text) {
		this.text = text;
		this.length = text.length();
		this.position = 0;
	}

	@Override
	public char nextChar() throws EndOfInputException {
		if (this.position >= this.length)
			throw new EndOfInputException();
		return this.text.charAt(this.position++);
	}
}
