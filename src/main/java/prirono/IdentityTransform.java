package prirono;

import prirono.util.TextBuffer;

/**
 * The default transform, used until a replacement table is loaded: the text is returned unchanged.
 */
public final class IdentityTransform implements TextTransform
{
	public TextBuffer transform(TextBuffer src)
	{
		return src;
	}
}
