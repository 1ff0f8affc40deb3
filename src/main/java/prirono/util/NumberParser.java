/*
 * Converts text into int, long and millisecond-duration values. The private constructor normalizes
 * a string once, handling the sign, radix prefix, decimal or binary suffix, decimal point and
 * apostrophe grouping. It stores the result in the digits, scale and radix fields. toInt or toLong
 * then accumulates those digits with overflow checks, applies the scale and applies the sign.
 * parseDuration splits a duration into number-and-unit pieces and sums toLong of each number,
 * using that unit's millisecond multiplier.
 */
package prirono.util;

public final class NumberParser {

	// Suffixes for time-related numbers (index matches MULTIPLIERS array)
	private static final String[] UNITS = { "ms", "s", "m", "h", "d", "w", "y" };

	// Milliseconds per time unit
	private static final long[] MULTIPLIERS = { 1L, 1000L, 60000L, 3600000L, 86400000L, 604800000L, 31556952000L };

	/**
	 * Digits with any grouping apostrophes left in; a decimal point is stored as an apostrophe
	 * too.
	 */
	final String digits;
	/**
	 * A scale of 100 or more means a left shift by scale minus 100; below 100 it is a power of
	 * ten, negative when fractional digits must be dropped.
	 */
	final int overflowLimit, scale, radix;
	final boolean negative;

	/**
	 * With octalable set, a leading 0 selects octal, and decimal suffixes and points are not
	 * recognised.
	 */
	private NumberParser(final String string, final boolean octalable) throws LocatedException {

		if (string == null) {
			throw new LocatedException("null string");
		}
		String s = string.trim();
		negative = (s.startsWith("-"));
		if (negative) {
			s = s.substring(1).trim();
		}

		// Apostrophes are checked as group separators only when the text contains at least one.
		final boolean verbatim = (s.indexOf('\'') >= 0);
		int point = -1;
		int first;
		int scalefactor;

		// overflowLimit is 2^32 / radix, rounded up
		if (s.startsWith("0x") || s.startsWith("0X")) {
			radix = 16;
			overflowLimit = 268435456;
			// Hex groups are four digits, so an apostrophe belongs every fifth position counting
			// back from the end.
			first = 5;
			scalefactor = 0;
			s = s.substring(2);
		} else if (octalable && s.startsWith("0")) {
			radix = 8;
			overflowLimit = 536870912;
			first = 256;
			scalefactor = 0;
		} else {
			radix = 10;
			overflowLimit = 429496730;
			// Decimal groups are three digits, so an apostrophe belongs every fourth position.
			first = 4;
			final int slen = s.length();
			if (slen == 0) {
				throw new LocatedException("Empty string");
			} else if (slen == 1 || octalable) {
				scalefactor = 0;
			} else {
				final char suffix = s.charAt(slen - 1);
				// A trailing i marks a binary suffix: "4Ki" gives factor 1 and scale 110, so
				// toLong shifts 4 left by 10 to get 4096.
				if (suffix == 'i' && slen >= 3) {
					final char bigsuffix = s.charAt(slen - 2);
					final int factor = suffixIndex(bigsuffix);
					scalefactor = factor * 10 + 100;
					// An unrecognised letter before the i leaves scale 100 (no shift) and the text
					// untouched, so the i later fails as a digit.
					if (scalefactor != 100) {
						s = s.substring(0, slen - 2).trim();
					}
				} else {
					final int factor = suffixIndex(suffix);
					// Each decimal prefix step is three powers of ten: 'k' gives 3, 'M' gives 6.
					scalefactor = factor * 3;
					if (scalefactor != 0) {
						s = s.substring(0, slen - 1).trim();
					}
					point = s.indexOf('.');
					if (point >= 0) {
						final String half = s.substring(point+1);
						for(int i=0; i<half.length(); i++) {
							if (Character.isDigit(half.charAt(i))) {
								// Each fractional digit lowers the power of ten: "1.5k" starts at
								// scale 3 and ends at 2 with digits "15", giving 1500.
								scalefactor--;
							}
						}
						// The point becomes an apostrophe, so the grouping check below requires it
						// exactly where ldot minus i is zero, and the digit loops skip it.
						s = s.substring(0, point) + "'" + half;
					}
				}
			}
		}
		// A spacing of 256 in effect forbids any apostrophe except the one standing for the
		// decimal point.
		if (octalable || !verbatim) {
			first = 256;
		}
		final int slen = s.length();
		final int ldot = point < 0 ? slen : point;
		for(int i=1; i<slen; i++) {
			// Each position a multiple of the spacing back from the point or end must hold an
			// apostrophe, and no other may; "1'234'567" passes.
			if (((ldot - i) % first == 0) != (s.charAt(i) == '\'')) {
				throw new LocatedException("Missing or misplaced apostrophe");
			}
		}
		this.digits = s;
		this.scale = scalefactor;
	}

	/**
	 * suffixfactor multiplies the scaled value at the end; 1 means no multiplier.
	 */
	long toLong(long suffixfactor) throws LocatedException {

		int i;
		char digit;
		final char quote = '\'';
		long result = 0;  // The value so far
		// Checking before each multiply lets unsigned values up to 2^64 - 1 accumulate; hex or
		// octal results that wrap negative are returned as they are.
		final long overflowLimit = radix == 10 ? 1844674407370955162L : (long) this.overflowLimit << 32; // 2^64 / radix, rounded up

		for(i=0; i<digits.length(); i++) {
			digit = digits.charAt(i);
			if (digit == quote) {
				continue;
			}
			final int val = Character.digit(digit, radix);
			if (val < 0) {
				throw new LocatedException( "'" + digit + "' is not a valid digit");
			}
			// the first check catches the rare case where 'result' undergoes 2s-complement 'wrap-around'
			if (result < 0 || result >= overflowLimit) {
				throw new LocatedException("Value is too large for a long");
			}
			result = result * radix + val;
		}
		if (scale >= 100) {
			final int shift =  scale-100;
			if (shift > 63) {
				throw new LocatedException("Binary suffix too large for a long");
			}
			final long temp = result << shift;
			if (result != (temp >>> shift)) {
				throw new LocatedException("Scaled value is too large for a long");
			}
			result = temp;
		} else {
			if (scale > 0) {
				i = 0;
				while(i < scale) {
					if (result < 0 || result > 1317624576693539401L) {
						throw new LocatedException("Scaled value is too large for a long");
					}
					result *= 10;
					i += 1;
				}
			} else if (scale < 0) {
				i = 0;
				while(i > scale) {
					// Powers of ten in suffixfactor are cancelled before digits are dropped: "1.5"
					// with factor 1000 keeps 15 and reduces the factor to 100, giving 1500 rather
					// than 1000.
					if (suffixfactor != 1 && suffixfactor % 10 == 0) {
						suffixfactor /= 10;
					} else {
						result /= 10;
					}
					i -= 1;
				}
			}
		}
		// Zero skips the multiply, whose overflow check divides by result.
		if (result != 0) {
			if (suffixfactor != 1) {
				final long temp = result * suffixfactor;
				// A product that wrapped does not divide back to suffixfactor.
				if (temp / result != suffixfactor) {
					throw new LocatedException("Scaled value is too large for a long");
				}
				result = temp;
			}
			if (negative) {
				result = -result;
				// Only a wrapped magnitude of exactly 2^63 stays negative after negation, so
				// "-9223372036854775808" is accepted as Long.MIN_VALUE.
				if (result > 0) {
					throw new LocatedException("Too negative to fit in a long");
				}
			} else if (result < 0 && radix == 10) {
				throw new LocatedException("Too large to fit in a signed long");
			}
		}
		return result;
	}

	/**
	 * Follows the same steps as toLong on 32-bit values but takes no suffix factor, so fractional
	 * digits are simply truncated.
	 */
	int toInt() throws LocatedException {
		int i;
		char digit;
		final char quote = '\'';
		int result = 0;

		for(i=0; i<digits.length(); i++) {
			digit = digits.charAt(i);
			if (digit == quote) {
				continue;
			}
			final int val = Character.digit(digit, radix);
			if (val < 0) {
				throw new LocatedException( "'" + digit + "' is not a valid digit");
			}
			// the first check catches the rare case where 'result' undergoes 2s-complement 'wrap-around'
			if (result < 0 || result >= overflowLimit) {
				throw new LocatedException("Value is too large for an int");
			}
			result = result * radix + val;
		}
		if (scale >= 100) {
			final int shift =  scale-100;
			if (shift > 31) {
				throw new LocatedException("Binary suffix too large for an int");
			}
			final int temp = result << shift;
			// Shifting back and comparing detects bits lost off the top.
			if (result != (temp >>> shift)) {
				throw new LocatedException("Scaled value is too large for an int");
			}
			result = temp;
		} else {
			if (scale > 0) {
				i = 0;
				while(i < scale) {
					if (result < 0 || result > 306783378) {
						throw new LocatedException("Scaled value is too large for an int");
					}
					result *= 10;
					i += 1;
				}
			} else if (scale < 0) {
				i = 0;
				while(i > scale) {
					result /= 10;
					i -= 1;
				}
			}
		}
		if (negative) {
			result = -result;
			if (result > 0) {
				throw new LocatedException("Too negative to fit in an int");
			}
		} else if (result < 0 && radix == 10) {
			throw new LocatedException("Too large to fit in a signed int");
		}
		return result;
	}

	/**
	 * Parses the given string as an int.
	 */
	public static int parseInt(String str) throws LocatedException {
		return new NumberParser(str, false).toInt();
	}

	/**
	 * Parses the given string as a long.
	 */
	public static long parseLong(String str) throws LocatedException {
		return new NumberParser(str, false).toLong(1L);
	}

	/**
	 * Parses the given string for a time duration. The string is interpreted as
	 * numbers with time units and fractions of a unit:<ol>
	 *
	 * <li>The different units are 'ms/s/m/h/d/w/y'
	 *
	 * <li>Units must appear in descending order.</ol>
	 *
	 * @param str a string containing combinations of numbers and time units
	 *
	 * @return the duration in milliseconds
	 */
	public static long parseDuration(String str) throws LocatedException {
		final String trimmed = str.trim();
		// A leading minus applies to the summed total, not only to the first piece.
		final boolean negative = trimmed.startsWith("-");
		final String rest = negative ? trimmed.substring(1) : trimmed;
		String[] parts = StringFormat.split(rest, ' ', false);
		// A bare "0" is accepted without a unit.
		if ((parts.length == 1) && parts[0].equals("0")) {
			return 0;
		}
		long result = 0;
		String shown = "*";
		int lastunit = UNITS.length;  // time units must be in descending order

		for(int i=0; i < parts.length; i++) {
			String part = parts[i];
			// Only the last piece may be clock-style: "2:30" becomes "2h" and "30m" (a third field
			// gets "s"), and the loop continues over that new array.
			if ((i == parts.length - 1) && (part.indexOf(':') > 0)) {
				parts = StringFormat.split(part, ':', true);
				i = 0;
				parts[0] += "h";
				parts[1] += "m";
				if (parts.length > 2) {
					parts[2] += "s";
				}
				part = parts[0];
			}
			// A number separated from its unit by a space, as in "5 h", is joined with the next
			// piece.
			if (Character.isDigit(part.charAt(part.length()-1)) && (i + 1 < parts.length) && !Character.isDigit(parts[i+1].charAt(0))) {
				i += 1;
				part += parts[i];
			}
			int j;
			// "ms" is tried before "m" and "s", so "5ms" is read as milliseconds.
			for(j=0; j < UNITS.length; j++) {
				final String units = UNITS[j];
				if (part.endsWith(units)) {
					break;
				}
			}
			if (j == UNITS.length) {
				throw new LocatedException("'" + part + "' does not specify a time unit");
			} else if (j >= lastunit) {
				throw new LocatedException(shown + " and " + part + " are in the wrong order");
			}
			lastunit = j;
			shown = part;
			final String units = UNITS[j];
			final String number = StringFormat.chop(part, units.length());
			final long factor = MULTIPLIERS[j];
			// The unit's multiplier goes to toLong as suffixfactor, so "1.5h" keeps its fraction:
			// 15 times 360000 gives 5400000.
			final long value = new NumberParser(number, false).toLong(factor);
			result += value;
		}
		if (negative) {
			result = -result;
		}
		return result;
	}

	/**
	 * Maps a decimal prefix letter to its power of a thousand: K and k give 1, M gives 2, up to Y
	 * at 8; any other character gives 0, meaning no suffix.
	 */
	private static int suffixIndex(final char ch) {
		int found = "KkMGTPEZY".indexOf(ch);
		if (found < 0) {
			found = 0;
		} else if (found == 0) {
			found = 1;
		}
		return found;
	}
}
