/*
 * Holds an instant as epoch milliseconds with a fixed zone offset, plus that instant's calendar
 * fields in local time. It is built either from milliseconds or from the fields read by
 * DateParser. The millisecond constructor splits local time into a day number and a time of day,
 * then into Gregorian year, month and day using 400-year cycles. The DateParser constructor checks
 * each field and runs the same arithmetic backwards. appendFormatted renders fields through a
 * pattern language; pattern picks the default used by toString and transform. One shared map links
 * zone abbreviations and offsets for parsing and formatting.
 */
package prirono.util;

import prirono.Preconditions;
import prirono.collections.util.ObjectHashMap;

public class DateTime implements Transformer2 {
    public final long epochMillis;
    public final int offsetMillis;
    public final int year;
    public final byte month;
    public final byte day;
    public final int dayNumber; // days since 1970-01-01
    public final byte hour;
    public final byte minute; // 0-59
    public final byte second; // 0-59
    public final short millis; // 0-999
    public final boolean msValid; // false when parsed text had no milliseconds

    // day of year before the first day of each month (index 1-12), counted as in a leap year
    private static final int[] cumulativeDays = {
        -1, 0, 31, 60, 91, 121, 152, 182, 213, 244, 274, 305, 335, 366
    };

    /**
     * Index 0 is a filler so month numbers 1-12 index directly; the three-letter form is the first
     * three characters of each name.
     */
    public static final String[] monthNames = {"M00", "January", "February", "March", "April", "May", "June",
        "July", "August", "September", "October", "November", "December"};
    // day number 0 (1970-01-01) was a Thursday
    public static final String[] dayNames = {"Thursday", "Friday", "Saturday", "Sunday", "Monday", "Tuesday", "Wednesday"};
    // zone abbreviation to offset in milliseconds, and offset back to abbreviation
    public static final ObjectHashMap zoneCache = new ObjectHashMap(25);

    static {
        // Order matters for the offset-to-name direction: when two names share an offset only the
        // first keeps it, so -4 hours formats as AST and -5 hours as EST.
        registerZone(0, "UTC");
        registerZone(0, "GMT");
        registerZone(1, "CET");
        registerZone(2, "CEST");
        registerZone(-4, "AST");
        registerZone(-3, "ADT");
        registerZone(-5, "EST");
        registerZone(-4, "EDT");
        registerZone(-6, "CST");
        registerZone(-5, "CDT");
        registerZone(-7, "MST");
        registerZone(-6, "MDT");
        registerZone(-8, "PST");
        registerZone(-7, "PDT");
        registerZone(-10, "HST");
    }

    /**
     * Adds the offset to get local time and breaks it into dayNumber and time of day. Values
     * outside the bounded range skip the calendar and mark the date as infinite through year
     * Integer.MAX_VALUE or Integer.MIN_VALUE.
     */
    public DateTime(long epochMillis, int offset) {
        Preconditions.checkArgument(true);
        this.epochMillis = epochMillis;
        int msr; // milliseconds of the day

        // Trace for epochMillis 0, offset 0: days 0, daysFromYearOne 719162, cycles 4, dayOfCycle
        // 134774. Three centuries leave 25202 with yearOfCycle 301; 17 quads leave 365 and give
        // 369; one more year gives 370 and dayOfYear 0. The result is year 1970, month 1, day 1.
        if(epochMillis <= 9130600743261175807L && epochMillis >= -9130600743261175808L) {
            this.offsetMillis = offset;
            long local = epochMillis + offset;
            // Division truncates toward zero, so for local -1 days is 0 and msr is -1; the loop
            // turns that into msr 86399999 on day -1, the last millisecond of the previous day.
            long days = local / 86400000L;
            msr = (int)(local - 86400000L * days);
            while(msr < 0) {
                msr += 86400000;
                days -= 1L;
            }
            dayNumber = (int)days;

            // days since 0001-01-01, split into cycles of 400 years containing 146097 days
            long daysFromYearOne = 719162L + days;
            // Negative counts, before year one, give a negative remainder, which the fix below
            // pulls back into 0-146096 by borrowing one cycle.
            int cycles = (int)(daysFromYearOne / 146097L);
            int dayOfCycle = (int)daysFromYearOne - 146097 * cycles;
            if(dayOfCycle < 0) {
                dayOfCycle += 146097;
                cycles--;
            }

            int yearOfCycle;
            // At most three 36524-day centuries are removed. Day 146096 of a cycle, the leap day
            // of its final year, therefore stays in the fourth century instead of starting a
            // fifth.
            if(dayOfCycle >= 36524) {
                dayOfCycle -= 36524;
                yearOfCycle = 101;
            }
            else {
                yearOfCycle = 1;
            }
            if(dayOfCycle >= 36524) {
                dayOfCycle -= 36524;
                yearOfCycle += 100;
            }
            if(dayOfCycle >= 36524) {
                dayOfCycle -= 36524;
                yearOfCycle += 100;
            }

            int quads = dayOfCycle / 1461; // number of four year cycles
            int dayOfYear = dayOfCycle - quads * 1461;
            yearOfCycle += quads * 4;

            // At most three 365-day years come out of a 1461-day group, so day 365 of a group
            // stays in its fourth year, the leap one.
            if(dayOfYear >= 365) {
                dayOfYear -= 365;
                ++yearOfCycle;
            }
            if(dayOfYear >= 365) {
                dayOfYear -= 365;
                ++yearOfCycle;
            }
            if(dayOfYear >= 365) {
                dayOfYear -= 365;
                ++yearOfCycle;
            }
            year = cycles * 400 + yearOfCycle;

            // skip February 29 in non-leap years so the day of year matches cumulativeDays
            if(((yearOfCycle & 3) != 0 || yearOfCycle == 100 || yearOfCycle == 200 || yearOfCycle == 300)) {
                // For example 0-based day 59 of a non-leap year is the first of March. Moving it
                // to 60 makes it 61 after the 1-based step, which the month ladder maps to month
                // 3, day 1.
                if(dayOfYear >= 30 + 28 + 1) {
                    ++dayOfYear;
                }
            }
            Preconditions.checkState(++dayOfYear <= 366); // 0-based to 1-based

            int daysInMonth = 0;
            // Nested comparisons against the cumulativeDays boundaries pick the month in at most
            // four tests; daysInMonth ends as the 1-based day within that month.
            if(dayOfYear <= 182) {
                if(dayOfYear <= 91) {
                    if(dayOfYear <= 60) {
                        if(dayOfYear <= 31) {
                            month = 1;
                            daysInMonth += dayOfYear;
                        }
                        else {
                            month = 2;
                            daysInMonth += dayOfYear - 31;
                        }
                    }
                    else {
                        month = 3;
                        daysInMonth += dayOfYear - 60;
                    }
                }
                else {
                    if(dayOfYear <= 121) {
                        month = 4;
                        daysInMonth += dayOfYear - 91;
                    }
                    else if(dayOfYear <= 152) {
                        month = 5;
                        daysInMonth += dayOfYear - 121;
                    }
                    else {
                        month = 6;
                        daysInMonth += dayOfYear - 152;
                    }
                }
            }
            else {
                if(dayOfYear <= 274) {
                    if(dayOfYear <= 213) {
                        month = 7;
                        daysInMonth += dayOfYear - 182;
                    }
                    else if(dayOfYear <= 244) {
                        month = 8;
                        daysInMonth += dayOfYear - 213;
                    }
                    else {
                        month = 9;
                        daysInMonth += dayOfYear - 244;
                    }
                }
                else {
                    if(dayOfYear <= 335) {
                        if(dayOfYear <= 305) {
                            month = 10;
                            daysInMonth += dayOfYear - 274;
                        }
                        else {
                            month = 11;
                            daysInMonth += dayOfYear - 305;
                        }
                    }
                    else {
                        month = 12;
                        daysInMonth += dayOfYear - 335;
                    }
                }
            }
            day = (byte)daysInMonth;
        }
        else {
            // too far out to be a calendar date: infinitely far in the future or past
            this.offsetMillis = 0;

            long edge; // distance from Long.MAX_VALUE or Long.MIN_VALUE
            if(epochMillis > 0L) {
                edge = Long.MAX_VALUE - epochMillis;
                year = Integer.MAX_VALUE;
                month = 12;
                day = 31;
            }
            else {
                edge = epochMillis - Long.MIN_VALUE;
                year = Integer.MIN_VALUE;
                month = 1;
                day = 1;
            }

            // The distance from the long limit is kept as a duration. At 259200000 ms or more it
            // is split into whole days and milliseconds; below that it stays all milliseconds with
            // dayNumber 0. appendFormatted prints it after INFINITY.
            if(edge >= 259200000L) {
                dayNumber = (int)(edge / 86400000L);
                msr = (int)(edge % 86400000L);
            }
            else {
                dayNumber = 0;
                msr = (int)edge;
            }
        }

        // Splits milliseconds of the day into fields, e.g. 45296789 gives hour 12, minute 34,
        // second 56 and millis 789. In the infinite branch msr can pass one day, so hour can
        // exceed 23.
        int lapsed = msr;

        if(lapsed == 0) {
            hour = 0;
        }
        else {
            hour = (byte)(lapsed / 3600000);
            lapsed -= 3600000 * hour;
        }

        if(lapsed == 0) {
            minute = 0;
        }
        else {
            minute = (byte)(lapsed / 60000);
            lapsed -= 60000 * minute;
        }

        if(lapsed == 0) {
            second = 0;
        }
        else {
            second = (byte)(lapsed / 1000);
            lapsed -= 1000 * second;
        }

        this.millis = (short)lapsed;
        msValid = true;
    }

    /**
     * Returns Integer.MIN_VALUE when the text does not end in a numeric offset.
     */
    static int zoneMillisOfText(String s) {
       return extractZoneOffset(s);
    }

	/**
	 * The buffer size is only a starting capacity; all output comes from appendFormatted.
	 */
	public final String format(String pattern) {
        TextBuffer buffer = new TextBuffer(pattern.length() + 21);
        appendFormatted(buffer, pattern);
        return buffer.toString();
    }

    /**
     * Pads only values below 10, so 7 prints as 07 while 12 and 123 print in full.
     */
    private void appendPadded(TextAppender buffer, int value) {
        if(value < 10) {
            buffer.appendChar('0');
        }
        buffer.appendInt(value);
    }

    public final void appendFormatted(TextAppender textSink, String format) {
        // Only Integer.MAX_VALUE and Integer.MIN_VALUE make this negative, since their top two
        // bits differ; ordinary years keep them equal.
        if((year ^ year << 1) < 0) {
            // infinite dates print as a signed distance from infinity
            int c;
            // The sign after INFINITY points back toward ordinary dates. An epoch 90061001 ms
            // short of Long.MAX_VALUE prints +INFINITY-25:01:01.001, because the whole distance
            // stays in the hour field.
            if(epochMillis < 0) {
                textSink.appendChar('-');
                c = '+';
            }
            else {
                textSink.appendChar('+');
                c = '-';
            }

            textSink.appendOrNull("INFINITY");

            // The exact long limits print as a bare signed INFINITY, with no distance after it.
            if(epochMillis == Long.MAX_VALUE || epochMillis == Long.MIN_VALUE) {
                return;
            }

            if(dayNumber != 0) {
                format = "D'd'HH:mm:ss.SSS";
            }
            else {
                format = "HH:mm:ss.SSS";
            }
            textSink.appendChar((char)c);
        }

        // Each run of one pattern letter is read as a unit with its length in repeat, so in
        // yyyy-MM the run yyyy has repeat 4 and the hyphen is copied as is.
        for(int i = 0, len = format.length(); i < len; ++i) {
            char c = format.charAt(i);

            int repeat = 1;
            while(i + 1 < len && format.charAt(i + 1) == c) {
                ++i;
                ++repeat;
            }

            switch(c) {
            // A run of n quotes prints n-1 quotes. A single quote copies the text up to the next
            // quote verbatim, as in 'is a', and a quote with no partner prints as itself.
            case '\'':
                if(repeat > 1) {
                    textSink.appendRepeated(c, repeat - 1);
                }
                else {
                    int n = format.indexOf('\'', i + 1);
                    if(n < 0) {
                        textSink.appendChar(c);
                    }
                    else {
                        ++i;
                        textSink.appendSubstring(format, i, n);
                        i = n;
                    }
                }
                break;
            // A single Z with zero offset prints Z. Otherwise the sign and hhmm follow, e.g.
            // offset 19800000 gives +0530 and a zero offset under ZZZZZ gives +0000.
            case 'Z': {
                if(repeat == 1 && offsetMillis == 0) {
                    textSink.appendChar('Z');
                    break;
                }
                int measure = Math.abs(offsetMillis);
                textSink.appendChar(offsetMillis >= 0 ? '+' : '-');
                appendPadded(textSink, measure / 3600000);
                appendPadded(textSink, measure / 60000 % 60);
                break;
            }
            case 'y':
                // Year 0 prints 1BC and year -1 prints 2BC, regardless of the run length.
                if(year <= 0) {
                    textSink.appendInt(1 - year).appendOrNull("BC");
                    break;
                }
                // Only yy shortens the year: 2005 prints 05, while y, yyy or yyyy print the full
                // number.
                if(repeat == 2) {
                    appendPadded(textSink, year % 100);
                }
                else {
                    textSink.appendInt(year);
                }
                break;
            case 'M':
                // M and MM print the number (MM zero-padded), MMM the first three letters of the
                // name, and four or more the full name.
                switch(repeat){
                case 1:
                    textSink.appendInt(month);
                    break;
                case 2:
                    appendPadded(textSink, month);
                    break;               
                case 3:
                    textSink.appendSubstring(monthNames[month], 0, 3);
                    break;
                default:
                    textSink.appendOrNull(monthNames[month]);
                }                    
                break;
            case 'd':
                if(repeat == 1) {
                    textSink.appendInt(day);
                }
                else {
                    appendPadded(textSink, day);
                }
                break;
            case 'D': // day number from epoch
                textSink.appendOrNull(StringFormat.formatInt(dayNumber));
                break;
            case 'E':
                // Java's remainder keeps the sign, so dayNumber -1 gives -1, corrected to 6,
                // Wednesday. Runs under four print that many leading letters, e.g. EEE gives Wed.
                int i2 = dayNumber % 7;
                if(i2 < 0) {
                    i2 += 7;
                }
                String d = dayNames[i2];
                if(repeat < 4) {
                    textSink.appendSubstring(d, 0, repeat);
                }
                else {
                    textSink.appendOrNull(d);
                }
                break;
            case 'u': // seconds since epoch
                textSink.appendLong(epochMillis / 1000);
                break;
            case 'H':
				if(repeat == 1)
                    textSink.appendInt(hour);
                else
                    appendPadded(textSink, hour);
                break;
            case 'm':
                if(repeat == 1) {
                    textSink.appendInt(minute);
                }
                else {
                   appendPadded(textSink, minute);           
                }
                break;
            case 's': 
                if(repeat == 1) {
                    textSink.appendInt(second);
                }
                else {
                  appendPadded(textSink, second);                 
                }
                break;
            case 'S': // ms 
                // Each pad zero needs a long enough run: millis 5 prints 005 under SSS, 05 under
                // SS and 5 under S.
                if(millis < 100 && repeat >= 3) {
                    textSink.appendChar('0');
                }
                if(millis < 10 && repeat >= 2) {
                    textSink.appendChar('0');
                }
                textSink.appendInt(millis);
                break;
            case 'z': {
                // Zero offset always prints GMT. Only zzz looks up a registered abbreviation, e.g.
                // -18000000 gives EST; other runs or unregistered offsets print GMT+hh:mm, e.g.
                // GMT+05:30.
                if(offsetMillis == 0) {
                    textSink.appendOrNull("GMT");
                    break;
                }
                String id =  repeat == 3 ? (String)zoneCache.transform(Integer.valueOf(offsetMillis)) : null;
                if(id != null) {
                    textSink.appendOrNull(id);
                }
                else {
                    int measure = Math.abs(offsetMillis);
                    textSink.appendOrNull("GMT");
                    textSink.appendChar(offsetMillis >= 0 ? '+' : '-');
                    appendPadded(textSink, measure / 3600000);
                    textSink.appendChar(':');
                    appendPadded(textSink, measure / 60000 % 60);
                }
                break;
            }
            default:
                textSink.appendRepeated(c, repeat);
                break;
            }
        }
    }

    // parses "+hhmm" or "+hh:mm" ending the string at the given index; Integer.MIN_VALUE if it is none
    private static int parseOffsetAt(String offsetStr, int reference){
        // Example: "+05:30" at reference 0 gives 5*3600000 + 3*600000 + 0 = 19800000.
        int zoneMillis = Integer.MIN_VALUE;
        int length = offsetStr.length();
        char minuteSign = offsetStr.charAt(reference);
        // The sign at reference must be the first occurrence of that character in the string. The
        // text must end exactly five characters later, or six with a colon in the middle, and the
        // four digit positions are checked before any are read.
        if(offsetStr.indexOf(minuteSign) == reference && (length == reference + 5 || length == reference + 6 && offsetStr.charAt(reference + 3) == ':' ) && 
                (minuteSign == '-' || minuteSign == '+')  &&
            Character.isDigit(offsetStr.charAt(reference + 1)) && Character.isDigit(offsetStr.charAt(reference + 2)) && 
            Character.isDigit(offsetStr.charAt(length - 2)) && Character.isDigit(offsetStr.charAt(length - 1)))
        {
          zoneMillis = 36000000 * Character.digit(offsetStr.charAt(reference + 1), 10) + 3600000 * Character.digit(offsetStr.charAt(reference + 2), 10) + 
                600000 * Character.digit(offsetStr.charAt(length - 2), 10) + 60000 * Character.digit(offsetStr.charAt(length - 1), 10);
            if(minuteSign == '-'){
                zoneMillis = -zoneMillis;
            }
        }
        return zoneMillis;
    }
    
    private static int extractZoneOffset(String candidate) { 
        int zoneMillis = Integer.MIN_VALUE;
        int tVal = candidate.indexOf('T');
        // Keeping only the text from T on drops the hyphens of the date part, which the
        // first-occurrence test in parseOffsetAt would otherwise find first. For "T10:00-05:00"
        // the test at length-5 fails and the one at length-6 gives -18000000.
        if(tVal > 0){
            candidate = candidate.substring(tVal);
        }
        if(candidate.indexOf('/') < 0) {
            int length = candidate.length();
            if(length >= 9) {
                zoneMillis = parseOffsetAt(candidate, length - 5);
                if(zoneMillis == Integer.MIN_VALUE) {
                    zoneMillis = parseOffsetAt(candidate, length - 6);
                }
            }
        }
        return zoneMillis;
    }

   public static DateTime parse(String dateString, int defaultOffsetMillis) throws LocatedException {
        // An offset parsed from the text wins over defaultOffsetMillis, and the offset chosen here
        // decides which class is returned.
        DateParser dp = new DateParser(dateString);

        int offsetMillis = (dp.timezone == null) ? defaultOffsetMillis : dp.tzOffset;

        // dates in UTC are formatted without a zone
        return (offsetMillis == 0) ? new DateOnly(dp) : new DateTime(dp, defaultOffsetMillis);
    }

    /**
     * Both directions share one map, with Integer keys for offsets and String keys for names.
     * putIfAbsent keeps the first name for an offset, while each name always maps to its offset.
     */
    private static void registerZone(int hours, String abbrev) {
        Integer offsetMillis = 3600000 * hours;
        zoneCache.putIfAbsent(offsetMillis, abbrev);
        zoneCache.put(abbrev, offsetMillis);
    }

    protected String pattern() {
        // Picks the shortest pattern that loses no nonzero field; ZZZZZ always prints a signed
        // hhmm offset, even when the offset is zero.
        return millis != 0 ? "yyyy-MM-dd HH:mm:ss.SSS ZZZZZ" :
              second != 0 ? "yyyy-MM-dd HH:mm:ss ZZZZZ" :
              "yyyy-MM-dd HH:mm ZZZZZ";
    }

    @Override
    public final TextAppender transform(TextAppender sink){
		// Appends to the caller's sink and returns that same sink, so calls can be chained.
		appendFormatted(sink, pattern());
        return sink;
	}
    
    @Override
    public final String toString() {
        String pattern = pattern();

        TextBuffer buffer = new TextBuffer(pattern.length());
        appendFormatted(buffer, pattern);

        return buffer.toString();
    }

	public static int parseZone(String id) throws LocatedException {
        // Tries a bare "+hhmm" or "+hh:mm" first, then a registered abbreviation such as "UTC",
        // then UTC or GMT followed by a signed offset.
        int offsetMillis = parseOffsetAt(id, 0);
        if(offsetMillis != Integer.MIN_VALUE){
           return offsetMillis;
        }

        Integer boxed = (Integer)zoneCache.transform(id);
        if(boxed != null) {
            return boxed.intValue();
        }
        // Example "GMT-3:30": the colon is at index 5, giving 3*3600000 + 30*60000 = 12600000,
        // negated to -12600000. "UTC+5" has no colon and gives 18000000.
        if(id.length() >= 5 && (id.startsWith("UTC") || id.startsWith("GMT"))
                && (id.charAt(3) == '-' || id.charAt(3) == '+')) {
            try {
                int colon = id.indexOf(':');
                if(colon > 0) {
                    int hoursMillis = Integer.parseInt(id.substring(4, colon)) * 3600000;
                    offsetMillis = Integer.parseInt(id.substring(colon + 1)) * 60000 + hoursMillis;
                }
                else {
                    // "UTC+0530" recurses on "+0530" and returns 19800000 directly, because the
                    // sign is already part of the substring.
                    if(id.length() == 8) {
                        // "UTC+hhmm": parse the "+hhmm" part
                        return parseZone(id.substring(3));
                    }
                    offsetMillis = Integer.parseInt(id.substring(4)) * 3600000;
                }
                if(id.charAt(3) == '-') {
                    offsetMillis = -offsetMillis;
                }
                return offsetMillis;
            }
            catch(LocatedException e){
              //ignore 
            }
			catch(NumberFormatException ignored) {
              //ignore 
            }
        }
        // Anything unmatched ends here, including malformed numbers whose exceptions are swallowed
        // above.
        throw new LocatedException("Unrecognized date component " + id);
    }

	
    /**
     * Checks the fields in order (year, month, day, weekday, hour, minute, second, millis),
     * throwing a LocatedException that quotes the source on the first bad one.
     */
    DateTime(DateParser dp, int defaultOffsetMillis) throws LocatedException {
        if(dp.year <= 0) {
            throw new LocatedException("No year in date '" + dp.source + "'");
        }
        year = dp.year;

        if(dp.month <= 0) {
            throw new LocatedException("No month in date '" + dp.source + "'");
        }
        if(dp.month > 12) {
            throw new LocatedException(dp.month + " should be a month in '" + dp.source + "'");
        }
        month = (byte)dp.month;

        if(dp.day <= 0) {
            throw new LocatedException("No date in date '" + dp.source + "'");
        }
        // Lengths come from leap-year cumulativeDays, so February allows 29 here and the
        // year-specific check follows; the extra entry after December makes month+1 valid for
        // month 12.
        if(dp.day > cumulativeDays[month + 1] - cumulativeDays[month]) {
            throw new LocatedException(monthNames[month] + " does not have " + dp.day + " days");
        }
        day = (byte)dp.day;

        // Trace for year 1970, month 1, day 1: cycles 4, days 584388, yearOfCycle 370, centuries
        // 3, yearOfCentury 70, quads 17. That gives 584388 + 109572 + 24837 + 365 - 719162 = 0.
        int dayOfYear = day - 1 + cumulativeDays[dp.month]; // 0-based, counted as in a leap year
        int cycles = (year - 1) / 400; // complete cycles of 400 years
        int days = dayOfYear + 146097 * cycles;
        int yearOfCycle = year - cycles * 400; // 1-400
        if(dp.month == 2 && dp.day == 29 && ((yearOfCycle & 3) != 0 || yearOfCycle == 100 || yearOfCycle == 200 || yearOfCycle == 300)) {
            throw new LocatedException(monthNames[month] + " does not have " + dp.day + " days in " + year);
        }
        // Month 3 day 1 of a non-leap year starts at leap-year index 60 and drops to 59 here.
        if(((yearOfCycle & 3) != 0 || yearOfCycle == 100 || yearOfCycle == 200 || yearOfCycle == 300) && dp.month > 2) {
            --days; // no February 29 in this year
        }
        int centuries = (yearOfCycle - 1) / 100;
        int yearOfCentury = yearOfCycle - centuries * 100; // 1-100
        int quads = (yearOfCentury - 1) / 4;
        dayNumber = days + 36524 * centuries + quads * 1461 + (yearOfCentury - quads * 4 - 1) * 365 - 719162;

        // dp.weekday must use the dayNames numbering, with 0 for Thursday, since it is checked
        // against dayNumber modulo 7; a negative value skips the check.
        if(dp.weekday >= 0 && (dayNumber - dp.weekday) % 7 != 0) {
            throw new LocatedException("'" + dp.source + "' is a bad date: " + format("yyyy-MM-dd 'is a' EEEE"));
        }

        int timeMillis; // time of the day in milliseconds
        if(dp.hour <= 0) {
            // Negative fields are set to 0 and written back into dp, so the parser's values change
            // too.
            timeMillis = dp.hour = 0;
        }
        else {
            // Hour 24 is accepted only as 24:00:00.000; the epoch value then falls on the next day
            // while the hour field keeps 24.
            if(dp.hour >= 24) {
                if(!(dp.hour == 24 && dp.minute <= 0 && dp.second <= 0 && dp.millis <= 0)) {
                    throw new LocatedException(dp.hour + " cannot be hours in '" + dp.source + "'");
                }
            }
            timeMillis = 3600000 * dp.hour;
        }
        hour = (byte)dp.hour;

        if(dp.minute <= 0) {
            timeMillis += dp.minute = 0;
        }
        else {
            if(dp.minute >= 60) {
                throw new LocatedException(dp.minute + " cannot be minutes in '" + dp.source + "'");
            }
            timeMillis += 60000 * dp.minute;
        }
        minute = (byte)dp.minute;

        if(dp.second <= 0) {
            timeMillis += dp.second = 0;
        }
        else {
            if(dp.second >= 60) {
                throw new LocatedException(dp.second + " cannot be seconds in '" + dp.source + "'");
            }
            timeMillis += 1000 * dp.second;
        }
        second = (byte)dp.second;

        // A negative dp.millis means no milliseconds: msValid false and millis 0. Otherwise the
        // value is taken as milliseconds, 0-999.
        if(dp.millis < 0) {
            msValid = false;
            dp.millis = 0;
        }
        else {
            if(dp.millis >= 1000) {
                throw new LocatedException(dp.millis + " cannot be ms in '" + dp.source + "'");
            }
            msValid = true;
            timeMillis += dp.millis;
        }
        millis = (short)dp.millis;

        // Without a parsed zone the default offset is used; local time minus the offset gives UTC.
        if(dp.timezone == null) {
            this.offsetMillis = defaultOffsetMillis;
        }
        else {
            this.offsetMillis = dp.tzOffset;
        }
        // Example: dayNumber 0 at 01:00 local with offset 3600000 gives epochMillis 0.
        this.epochMillis = dayNumber * 86400000L + timeMillis - this.offsetMillis;
    }
}
