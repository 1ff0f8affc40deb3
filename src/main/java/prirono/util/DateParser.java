/*
 * Splits a date-time string into whitespace-separated tokens, drops a trailing comma from each,
 * and passes them to parse. parse decides by the token's shape whether it is a date, a time, a
 * month or weekday name, or a zone, and stores the result through the set methods. Each setter
 * throws a LocatedException naming the source when its field is set a second time, so every
 * component may appear only once. Numeric tokens are tried first as dashed day-month-year text,
 * then in the compact form, and finally as up to seven numeric fields in parts, which matchFields
 * can read as a time.
 */
package prirono.util;

/**
 * DateParser - parses a date string into its components.
 * <ul>
 * <li> The hour/minute/second/millis and weekday fields are set to -1 if not found.
 * <li> The fractional second digits are scaled to three digits.
 * </ul>
 */
public final class DateParser {

	// The parsed result fields.
	int tzOffset;
	int year;  // 0=undetermined
	int month;  // 0=undetermined
	int day;  // 0=undetermined
	int hour;  // -1=undetermined
	int minute;  // -1=undetermined
	int second;  // -1=undetermined
	int millis;  // fraction of a second in thousandths, -1=undetermined
	int weekday; // 0..6, -1=undetermined
	String weekdayName;
	String timezone;
	/**
	 * Scratch buffer for the numeric fields of the current token. It is reused for every token,
	 * and its seven slots cap how many fields one token can hold.
	 */
	private final int[] parts;
	final String source;  // for error messages

	void setDay(int value) throws LocatedException {
		if (this.day != 0)
			throw new LocatedException("Double date in '" + this.source + "': " + this.day + " and " + value);
		this.day = value;
	}

	DateParser(String source) throws LocatedException {
		this.year = 0;
		this.month = 0;
		this.day = 0;
		this.hour = -1;
		this.minute = -1;
		this.second = -1;
		this.millis = -1;
		this.weekday = -1;
		this.weekdayName = null;
		this.timezone = null;
		this.parts = new int[7];
		this.source = source;

		int p1 = 0;

		while (p1 < source.length()) {
			// Characters at or below the space code count as whitespace.
			while (p1 < source.length() && source.charAt(p1) <= 32) {
				p1++;
			}

			if (p1 >= source.length())
				break;

			int p2 = p1 + 1;

			while (p2 < source.length() && source.charAt(p2) > 32) {
				p2++;
			}

			// A trailing comma is dropped from the token, and a comma standing alone is skipped by
			// advancing one position.
			if (source.charAt(p2 - 1) == ',') {
				if (p2 - 1 == p1) {
					p1++;

					continue;
				}

				--p2;
			}

			this.parse(source.substring(p1, p2));
			p1 = p2;
		}

	}

	void parse(String part) throws LocatedException {
		// A token wrapped in parentheses is unwrapped, for example "(UTC)" becomes "UTC". indexOf
		// finds the first ')', which must also be the last character.
		if (part.charAt(0) == '(' && part.indexOf(41) == part.length() - 1) {
			part = part.substring(1, part.length() - 1);
		}

		if (part.length() > 5) {
			int len = part.length();

			// A 'Z' after a digit, as in "10:20:30Z", means zero offset and is stripped before the
			// rest of the token is parsed.
			if (part.charAt(len - 1) == 'Z' && Character.isDigit(part.charAt(len - 2))) {
				this.setTimezone(0, "Z");
				part = part.substring(0, --len);
			}
			else {
				// Otherwise a trailing offset is looked for. On a match, the text from the last
				// '-' or '+' becomes the zone name and is cut off, and a token that held only the
				// offset ends here.
				int tzm = DateTime.zoneMillisOfText(part);
				if (tzm != Integer.MIN_VALUE) {
					int p = Math.max(part.lastIndexOf(45), part.lastIndexOf(43));
					this.setTimezone(tzm, part.substring(p));
					part = part.substring(0, p);
					if (p == 0)
						return;
				}
			}
		}

		if (Character.isDigit(part.charAt(0))) {
			// Dashed tokens are split on '-' unless a 'T' sits between two digits, as in
			// "2024-03-14T10:20", which the field scanner below handles instead.
			if (part.indexOf(45) >= 0) {
				int tPos = part.indexOf(84);
				if (tPos <= 0 || tPos >= part.length() - 1 || !Character.isDigit(part.charAt(tPos - 1)) || !Character.isDigit(part.charAt(tPos + 1))) {
					String[] arr = StringFormat.split(part, '-', false);
					// Three parts with a non-digit middle, as in "14-Mar-2024", are read as day,
					// month name and year. The first part is the year instead when it has more
					// than two digits, is 0 or above 31, or has two digits while the last part has
					// one; "2024-Mar-14" therefore gives year 2024 and day 14.
					if (arr.length == 3 && !Character.isDigit(arr[1].charAt(0))) {
						try {
							int d0 = Integer.parseInt(arr[0]);
							int d2 = Integer.parseInt(arr[2]);
							if (arr[0].length() > 2 || arr[0].length() == 2 && arr[2].length() == 1 || d0 == 0 || d0 > 31) {
								this.setYear(d0, arr[0].length());
								this.setDay(d2);
							}
							else {
								this.setDay(d0);
								this.setYear(d2, arr[2].length());
							}

							// The middle part goes back through parse, where the name lookup sets
							// the month.
							this.parse(arr[1]);
							return;
						}
						catch (NumberFormatException e) {
							// not a day-month-year triple, try the other formats
						}
					}

					// If any part holds a character other than a digit or '/', each part is parsed
					// as a separate token.
					for (int i = 0; i < arr.length; ++i) {
						for (int j = 0; j < arr[i].length(); ++j) {
							if (!Character.isDigit(arr[i].charAt(j)) && arr[i].charAt(j) != 47) {
								for (int k = 0; k < arr.length; ++k) {
									this.parse(arr[k]);
								}

								return;
							}
						}
					}
				}
			}

			if (this.parseCompact(part)) {
				return;
			}

			// split into numeric fields separated by single characters
			this.parts[0] = 0;
			int digits = 0;  // digits in the current field
			int prev = 0;  // index of the current field in parts
			char seq = 0;  // the last separator
			int i = 0;

			// Makes one pass over the token: digits accumulate into parts[prev] and each separator
			// opens the next field. At the end, the field count and the last separator choose the
			// reading.
			while (true) {
				if (i >= part.length()) {
					if (digits == 0)
						break;
					// A single number from 1 to 31 is a day and a larger one is a year, so "2024"
					// sets the year. A 0 sets nothing here and falls through to the zone lookup.
					if (prev == 0) {
						if (this.parts[0] > 0) {
							if (this.parts[0] <= 31) {
								this.setDay(this.parts[0]);
								return;
							}
							this.setYear(this.parts[0], digits);
							return;
						}
						break;
					}
					// The fields are tried as a time first. A dotted three-field form ending in
					// four digits is excluded, so "14.03.2024" is not read as hour 14.
					if (!(seq == '.' && prev == 2 && digits == 4) && this.matchFields(0, prev, seq, digits))
						return;

					// Three fields ending in a four-digit year: with '/' the order is
					// month/day/year, as in "03/14/2024"; with any other separator the day comes
					// first, as in "14.03.2024".
					if (prev == 2 && digits == 4) {
						this.setYear(this.parts[2], digits);
						if (seq == '/') {
							this.setMonth(this.parts[0]);
							this.setDay(this.parts[1]);
						}
						else {
							this.setDay(this.parts[0]);
							this.setMonth(this.parts[1]);
						}
						return;
					}

					// Year-first dates have a first field of 1000 or more and at least three
					// fields, or five or more fields of any size. Fields after the day must then
					// form a time: "2024-03-14T10:20:30" gives 2024-03-14 and then hour 10, minute
					// 20, second 30.
					if (this.parts[0] >= 1000 && prev >= 2 || prev >= 4) {
						this.setYear(this.parts[0], 4);
						this.setMonth(this.parts[1]);
						this.setDay(this.parts[2]);
						if (prev == 2 || this.matchFields(3, prev, seq, digits))
							return;
					}
					break;
				}

				char c = part.charAt(i);
				if (Character.isDigit(c)) {
					if (seq != '.' || prev < 3 || digits < 3)  // further fraction digits are ignored
						this.parts[prev] = this.parts[prev] * 10 + Character.digit(c, 10);
					++digits;
				}
				else {
					// A separator stops the scan if no digits precede it. After the first
					// separator it must repeat the previous one or be an allowed switch: '-' to
					// 'T' after the day, 'T' to ':' after the hour, '/' to '-' after the first
					// field, or ':' to '.' before a fraction.
					if (digits == 0 || prev != 0 && seq != c && !(seq == '-' && prev == 2 && c == 'T')
						&& !(seq == 'T' && prev == 3 && c == ':') && !(seq == '/' && prev == 1 && c == '-')
						&& !(seq == ':' && c == '.'))
						break;
					++prev;
					// An eighth field would overflow parts, so the scan stops.
					if (prev == this.parts.length)
						break;
					this.parts[prev] = 0;
					digits = 0;
					seq = c;
				}
				++i;
			}
		}
		else {
			// A non-numeric token gets a capital first letter, with the rest passed through
			// decapitalize. It is then prefix-matched against month names when it has at least
			// three letters (month 1 to 12), and against day names when it has at least two
			// (weekday 0 to 6).
			String name = Character.toUpperCase(part.charAt(0)) + StringFormat.decapitalize(part.substring(1));
			if (name.length() >= 3) {
				for (int i = 1; i <= 12; ++i) {
					if (DateTime.monthNames[i].startsWith(name)) {
						this.setMonth(i);
						return;
					}
				}
			}

			if (name.length() >= 2) {
				for (int jx = 0; jx < 7; ++jx) {
					if (DateTime.dayNames[jx].startsWith(name)) {
						this.setWeekday(jx, part);
						return;
					}
				}
			}
		}

		// Any token that no rule above claims is treated as a zone name, so a second unmatched
		// token raises the double-timezone error.
		this.setTimezone(DateTime.parseZone(part), part);
	}

	void setWeekday(int value, String name) throws LocatedException {
		if (this.weekdayName != null)
			throw new LocatedException("Double weekday in '" + this.source + "': " + this.weekdayName + " and " + name);
		this.weekday = value;
		this.weekdayName = name;
	}

	void setYear(int value, int len) throws LocatedException {
		if (this.year != 0)
			throw new LocatedException("Double year in '" + this.source + "': " + this.year + " and " + value);
		if (len == 2 && value < 100) {  // two-digit years map to 1960..2059
			// For example, 59 becomes 1959, which is below 1960, so it ends up as 2059; 60 stays
			// 1960.
			value += 1900;
			if (value < 1960)
				value += 100;
		}
		this.year = value;
	}

	void setHour(int value)
		throws LocatedException
	{
		if (this.hour >= 0)
			throw new LocatedException("Double hour in '" + this.source + "': " + this.hour + " and " + value);
		this.hour = value;
	}

	private boolean matchFields(int start, int end, char seq, int len) throws LocatedException {
		// Reads parts[start..end] as hour, minute, an optional second and an optional fraction. It
		// needs an hour of at most 24 and two to four fields. With four fields the separator must
		// be '.' and the fraction at most three digits, scaled to thousandths, so ".5" gives 500.
		// With fewer fields the last separator must be ':' or '.'.
		if (this.parts[start] <= 24 && start < end && end <= start + 3) {
			boolean ret = false;
			if (end == start + 3) {
				if (seq != '.' || len > 3)
					return ret;
				this.millis = this.parts[end];
				for (int i = len; i < 3; ++i)
					this.millis *= 10;
			}
			else if (seq != ':' && seq != '.')
				return ret;

			this.setHour(this.parts[start]);
			this.minute = this.parts[start + 1];
			if (end >= start + 2)
				this.second = this.parts[start + 2];
			ret = true;
			return ret;
		}
		else {
			return false;
		}
	}

	/** parse YYYYmmdd'T'HHMMss[.millis] */
	private boolean parseCompact(String txt) throws LocatedException {
		boolean ret = false;
		int len = txt.length();
		// The accepted lengths are 13 (YYYYmmddTHHMM), 15 (with seconds) and 17 to 19 (with one to
		// three fraction digits). For example, "20240314T102030.25" gives 2024, 3, 14, 10:20:30
		// and millis 250.
		if ((len == 13 || len == 15 || len >= 17 && len <= 19)
			&& txt.charAt(8) == 'T'
			&& (len <= 15 || txt.charAt(15) == '.')) {
			for (int i = 0; i < txt.length(); ++i) {
				if (!Character.isDigit(txt.charAt(i)) && i != 8 && i != 15)
					return ret;
			}

			int pos = 0;
			int index = 0;
			int blen;

			do {
				if (pos == 8 || pos == 15)
					++pos;

				// The year takes four digits, every later field takes two, and the fraction takes
				// whatever follows position 16; positions 8 and 15 are skipped as separators.
				blen = pos == 0 ? 4 : (pos < 16 ? 2 : len - pos);
				this.parts[index++] = Integer.parseInt(txt.substring(pos, pos + blen));
				pos += blen;
			} while (pos < len);

			this.setYear(this.parts[0], 4);
			this.setMonth(this.parts[1]);
			this.setDay(this.parts[2]);
			// Passing '.' lets the 13- and 15-character forms read as hour-minute and
			// hour-minute-second, for example "20240314T1020" gives 10:20.
			this.matchFields(3, index - 1, '.', blen);
			ret = true;
			return ret;
		}
		else {
			return ret;
		}
	}

	void setMonth(int value) throws LocatedException {
		if (this.month != 0)
			throw new LocatedException("Double month in '" + this.source + "': " + this.month + " and " + value);
		this.month = value;
	}

	void setTimezone(int value, String name) throws LocatedException {
		if (this.timezone != null)
			throw new LocatedException("Double timezone in '" + this.source + "': " + this.timezone + " and " + name);
		this.tzOffset = value;
		this.timezone = name;
	}
}
