package prirono;

import prirono.util.TextAppender;

/**
 * Source of a value, that can append a description of itself to a text appender.
 */
public interface ResultSource
{
	public Object getValue();
		
	public void appendDescription(TextAppender cc);
}
