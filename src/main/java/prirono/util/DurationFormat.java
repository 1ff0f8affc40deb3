/*
 * Renders millisecond durations as text in four styles, all starting with checkSign. checkSign
 * writes '-' for negatives and returns the magnitude; for values past the bounds it writes a dated
 * timestamp and returns -1, so the caller adds nothing more. The DateOnly fields dayNumber, hour,
 * minute, second and millis then choose a pattern or unit from the largest non-zero field.
 * appendRelativeToText wraps the conventional style with a direction taken from a TimeSource.
 */
package prirono.util;

import prirono.TimeSource;

public final class DurationFormat
{
  
  public static TextAppender appendDetailedToText(TextAppender sb,final long pos)
  { long ms = checkSign(sb,pos);
    // Zero prints "0 s". A -1 from checkSign means the date is already written, so nothing
    // follows.
    if (ms <= 0) { if (ms == 0) sb = sb.appendOrNull("0 s"); }
    else { DateOnly stamp = new DateOnly(ms);
           String format;          
           // Picks the shortest pattern that still shows the smallest non-zero field. For example,
           // 3723000 ms has hour 1, minute 2, second 3 and millis 0, so it takes "H:mm:ss".
           if (stamp.dayNumber != 0)
             { if (stamp.millis != 0) format = ("D'd' HH:mm:ss.SSS");
     else if (stamp.second != 0) format = "D'd' HH:mm:ss";
     else if (stamp.minute != 0) format = "D'd' HH:mm";
     else if (stamp.hour != 0) format = "D'd' H'h'";
     else format = "D 'd'"; }
           else if (stamp.hour != 0) { if (stamp.millis != 0) format = "H:mm:ss.SSS";
            else if (stamp.second != 0) format = "H:mm:ss";
            else if (stamp.minute != 0) format = "H:mm";
            else format = "H 'h'"; }
           else if (stamp.minute != 0) { if (stamp.millis != 0) format = "m'm' s.SSS's'";
                                               else if (stamp.second != 0) format = "m'm' s's'";
                                               else format = "m 'm'"; }
           else if (stamp.millis != 0) { if (stamp.second == 0) format = "S 'ms'";
					      else if (stamp.second < 10) format = "sSSS 'ms'";
                                                   else format = "s.SSS 's'"; }
           else format = "s 's'";
           stamp.appendFormatted(sb,format); };
    return sb; };

  /**
   * Writes the major count with its unit, adding 's' unless it is 1. The next smaller unit is
   * added only when the major count is below 10, so (3, 4) gives "3 days 4 hours" but 12 days
   * stands alone.
   */
  private static final void appendUnit(final TextAppender sb,
                                       final int theTime,final String theKey,
                                       final int msTime,final String msKey)
  { sb.appendInt(theTime).appendOrNull(theKey);
    if (theTime != 1) sb.appendChar('s');
    if (theTime < 10)
      { sb.appendChar(' ').appendInt(msTime).appendOrNull(msKey);
	if (msTime != 1) sb.appendChar('s'); }}
  
  public static TextAppender appendCompactToText(TextAppender sb,final long pos)
  { long ms = checkSign(sb,pos);
    if (ms <= 0) { if (ms == 0) sb = sb.appendOrNull("0 s"); }
    else { DateOnly stamp = new DateOnly(ms);
           String format;          
           // Unlike the detailed form, every pattern from minutes upward keeps the millisecond
           // field, whatever its value.
           if (stamp.dayNumber != 0) format = "D'd' HH:mm:ss.SSS";
           else if (stamp.hour != 0) format = "H:mm:ss.SSS";
           else if (stamp.minute != 0) format = "m'm' s.SSS's'";
           else if (stamp.second == 0) format = "S 'ms'";
           else if (stamp.second < 10) format = "sSSS 'ms'";
           else format = "s.SSS 's'";
           stamp.appendFormatted(sb,format); };
    return sb; };

  // Appends '-' for negative values; out-of-range values are written as a date and yield -1.
  private static long checkSign(final TextAppender sb,final long pos)
  { long ms;
    // The negative bound excludes Long.MIN_VALUE, so negating pos below can never overflow.
    if (pos >= 0)
      { if (pos > 9130600743261175807L) ms = -1;
        else ms = pos; }
    else { if (pos < -9130600743261175808L) ms = -1;
           else { sb.appendChar('-');
                  ms = -pos; }};
    // ms < 0 holds only for the -1 sentinel. The original signed value, not a magnitude, is
    // formatted as a date with time zone.
    if (ms < 0) { new DateOnly(pos).appendFormatted(sb,"yyyy-MM-dd HH:mm:ss z");
		  ms = -1; }
    return ms; };
  
  public static TextAppender appendConventionalToText(TextAppender sb,final long pos)
  { long ms = checkSign(sb,pos);
    if (ms <= 0) { if (ms == 0) sb = sb.appendOrNull("0 seconds"); }
    else { DateOnly stamp = new DateOnly(ms);
           if (stamp.dayNumber != 0)
             appendUnit(sb,stamp.dayNumber," day",
                        stamp.hour," hour");
           else if (stamp.hour != 0)
             appendUnit(sb,stamp.hour, " hour",
                        stamp.minute, " minute");
           else if (stamp.minute != 0) 
	     appendUnit(sb,stamp.minute, " minute",
                        stamp.second, " second");
           else if (stamp.second < 10)
             { stamp.appendFormatted(sb,"s.SSS");
               sb.appendOrNull(" seconds"); }
           else sb.appendInt(stamp.second).appendOrNull(" seconds"); };
    return sb; };
  
  public static TextAppender appendRelativeToText(TextAppender sb,final TimeSource clock,final long when)
  { if (when == Long.MAX_VALUE) sb = sb.appendOrNull("never");
    else { long now = clock.nowMillis(),delta = when-now;
           if (delta < 0) appendConventionalToText(sb,-delta).appendOrNull( " ago");
           else if (delta > 0) appendConventionalToText(sb.appendOrNull("in "),delta);
           else sb.appendOrNull("just now"); }
    return sb; };

  public static String compactString(final long when)
  { return appendCompactToText(new TextBuffer(20),when).toString(); };
  
  public static String detailedString(final long when)
  { return appendDetailedToText(new TextBuffer(20),when).toString(); };
  
}
