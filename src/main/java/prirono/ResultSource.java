package prirono;

import prirono.util.TextAppender;

/**
 * Source of a value, with a settable text appender callback.
 */
public interface ResultSource
{
	public Object getValue();
		
	public void setCallback(TextAppender cc);
}
