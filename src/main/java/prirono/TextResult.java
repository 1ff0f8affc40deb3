package prirono;

/**
 * A reported text value, with the options of the value it reports. The text may be null.
 */
public final class TextResult {
	final int options;
	final String text;

	TextResult(int options, String text) {
		this.options = options;
		this.text = text;
	}

	@Override
	public String toString() {
		return String.valueOf(text);
	}
}
