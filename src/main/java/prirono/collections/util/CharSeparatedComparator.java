package prirono.collections.util;

/**
 * Compare the string forms of two objects word by word, words being separated by a given character,
 * returning as soon as a difference is found.
 */
public final class CharSeparatedComparator implements Comparison
{
	/**
	 * Words are separated by this one character only; two separators in a row make an empty word.
	 */
	private final char separator;

	/**
	 * Nulls sort first. Words are compared by length before content, so "b.z" sorts before "aa.z"
	 * because "b" is shorter than "aa".
	 */
	public final int compare(final Object arg1, final Object arg2)
	{
		if (arg1==arg2)
			return 0;
		if (arg1==null)
			return -1;
		if (arg2==null)
			return 1;
		final String s1=arg1.toString(), s2=arg2.toString();
		final int len1=s1.length(), len2=s2.length();
		// go word by word
		int pos=0;
		while (pos<len1 && pos<len2)
		{
			// read to end of word
			int start=0;
			while (pos+start<len1 && s1.charAt(pos+start)!=separator)
				start++;
			int end=0;
			while (pos+end<len2 && s2.charAt(pos+end)!=separator)
				end++;
			// if the words are of unequal length, than we are done.
			int d=Comparisons.compareInt(start, end);
			if (d!=0)
				return d;
			// same length - character-wise comparison
			while (start>0)
			{
				final char c1=s1.charAt(pos);
				final char c2=s2.charAt(pos);
				if (c1!=c2)
					return Comparisons.compareInt(c1, c2);
				pos++;
				start--;
			}
			// skip the separator
			pos++;
		}
		// Compares the unread lengths, so when one string runs out first, the one with text left
		// sorts greater.
		return Comparisons.compareInt(len1-pos, len2-pos);
	}

	public CharSeparatedComparator(final char separator)
	{
		this.separator=separator;
	}
}
