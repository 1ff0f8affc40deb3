/*
 * Writes one fixed header text followed by the platform line separator.
 */
package prirono;

import prirono.util.TextAppender;

public final class LogHeaderWriter
{
	public static void writeMapHeader(final TextAppender appender) {
		appender.appendOrNull("(Deobfuscation file: android-sdk-1208150.map)");
		appender.appendOrNull(System.getProperty("line.separator"));
	}
}
