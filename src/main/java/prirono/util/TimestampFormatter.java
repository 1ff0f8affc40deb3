/*
 * Formats a long time value as text through DateOnly, either in a fixed format with milliseconds
 * or trimmed to its last nonzero field; the String variants fill a fresh TextBuffer.
 */
package prirono.util;

/**
 * Formatter for date and time in several standard formats.
 *
 */
public final class TimestampFormatter {

	public static TextAppender formatDateTime(TextAppender app, long time) {
		DateOnly d=new DateOnly(time);
		// Drops trailing zero fields: with millis and second both 0 but minute 30, the pattern is
		// "yyyy-MM-dd HH:mm".
		d.appendFormatted(app,d.millis!=0 ? "yyyy-MM-dd HH:mm:ss.SSS" :
			(d.second!=0 ? "yyyy-MM-dd HH:mm:ss" : (d.hour!=0 || d.minute!=0 ? "yyyy-MM-dd HH:mm" : "yyyy-MM-dd")));
		return app;
	}

	public static String toDateTimeString(long time) {
		return formatDateTime(new TextBuffer(24), time).toString();
	}




	public static TextAppender formatMillis(TextAppender app, long time) {
		DateOnly d=new DateOnly(time);
		d.appendFormatted(app,"yyyy-MM-dd HH:mm:ss.SSS");
		return app;
	}

	public static String toMillisString(long time) {
		return formatMillis(new TextBuffer(24), time).toString();
	}



}
