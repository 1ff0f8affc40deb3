package prirono;

import prirono.util.TextBuffer;

public interface TextTransform
{
	public final static TextTransform defaultInstance = new IdentityTransform();

	/**
	 * Evaluated once, when the interface is first initialized.
	 */
	public final static boolean enabled = ReplacementTable.selfCheck();

	TextBuffer transform(TextBuffer src);
}
