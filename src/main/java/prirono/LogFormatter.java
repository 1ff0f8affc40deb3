/*
 * Formats log packets by dispatching on their numeric kind to per-kind hooks, casting the packet
 * to the class each kind stands for. Kinds 5, 8 and 12 produce no text, and unrecognised kinds
 * write a marker followed by a header. formatObject appends any object's text to the buffer,
 * optionally trimmed, and catches every throwable so a failing toString or transform writes an
 * inline error block instead of propagating. The hooks here are empty: subclasses can override
 * formatStats, formatCoded and formatEntry, while formatEncoded and formatSource are final.
 */
package prirono;

import prirono.util.TextAppender;
import prirono.util.TextBuffer;
import prirono.util.Transformer2;

/**
 * The default implementation of a {@link MessageHandler}.
 * <p>
 * Formats a {@link LogRecordPacket} according to its kind.
 */
public class LogFormatter implements MessageHandler
{
	@Override
	public final void onMessage(final TextTransform transformer, final TextBuffer buffer,
	                            final LogRecordPacket msg, final long alarm)
	{
		// Each case casts msg to the class that matches its kind, so a packet whose getKind
		// disagrees with its class fails with ClassCastException.
		final int messageKind = msg.getKind();
		switch(messageKind)
		{

			case 3:
				final LogEntry entry = (LogEntry)msg;
				formatEntry(transformer, buffer, entry, alarm);
				break;
			case 4:
				formatEncoded(buffer, (EncodedMessage)msg, alarm);
				break;
			case 6:
				formatCoded(transformer, buffer, (CodedMessage)msg);
				break;
			case 7:
				formatStats(buffer, (EmptyStats)msg);
				break;
			case 9:
				formatSource(buffer, (NullSource)msg);
				break;
			case 5:
			case 8:
			case 12:
				break;
			default:
				// The kind number is written into the buffer before the header, so the header text
				// follows the marker in the output.
				buffer.appendOrNull("Unknown ILoggable class ").appendInt(msg.getKind());
				LogUtil.writeHeader(transformer, buffer, "nullFormater", "", msg.getCode());
				break;
		}
	}

	/**
	 * Formats an object for printing.
	 *
	 * @param buffer the builder object to modify
	 * @param obj the object to print
	 * @param canSpill whether the printed text is trimmed
	 *
	 * @return the appender the text went to
	 */
	protected final TextAppender formatObject(final TextBuffer buffer, final Object obj,
	                                          final boolean canSpill)
	{
		TextAppender ret = buffer;
		if(obj == null)
		{
			ret = buffer.appendOrNull("(null)");
		}
		else if(obj instanceof String)
		{
			ret = canSpill ? buffer.appendOrNull(((String)obj).trim()) : buffer.appendOrNull((String)obj);
		}
		else
		{
			try
			{
				// A Transformer2 writes straight into the buffer. Its start position is saved
				// first so that, when trimming, only the newly written text is trimmed.
				if(obj instanceof Transformer2)
				{
					final int savePos = buffer.length();
					((Transformer2)obj).transform(buffer);
					if(canSpill) buffer.trimFrom(savePos);
				}
				else
				{
					final String str = String.valueOf(obj);
					ret = canSpill ? buffer.appendOrNull(str.trim()) : buffer.appendOrNull(str);
				}
			}
			catch(final OutOfMemoryError ex0)
			{
				buffer.appendOrNull("\n\n******\nWe got a throwable while logging an object:\n");
				buffer.appendOrNull("OOM");
				buffer.appendOrNull("******\n\n");
			}
			catch(final Throwable x)
			{
				buffer.appendOrNull("\n\n******\nWe got a throwable while logging an object:\n");
				buffer.appendOrNull(SystemClock3.describeThrowable(x));
				buffer.appendOrNull("******\n\n");
			}
		}
		return ret;
	}

	/**
	 * Final and empty, so kind 4 packets always produce no text and subclasses cannot change that.
	 */
	public final void formatEncoded(final TextBuffer buffer, final EncodedMessage message, final long alarm)
	{
	}

	public void formatStats(final TextBuffer buffer, final EmptyStats stats)
	{
	}

	public void formatCoded(final TextTransform writer, final TextBuffer buffer, final CodedMessage message)
	{
	}

	/**
	 * Final and empty, so kind 9 packets always produce no text.
	 */
	public final void formatSource(final TextBuffer buffer, final NullSource source)
	{
	}

	public void formatEntry(final TextTransform writer, final TextBuffer buffer, final LogEntry entry, final long alarm)
	{
	}
}
