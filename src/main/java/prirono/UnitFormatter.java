/*
 * Formats a long according to a unit code: the bits under KIND_MASK pick the kind and
 * DETAILED_FLAG picks the more readable variant. Some kinds recurse with a derived value or a
 * changed unit code.
 */
package prirono;

import prirono.util.StringFormat;
import prirono.util.TextBuffer;
import prirono.util.DurationFormat;
import prirono.util.TimestampFormatter;

public final class UnitFormatter implements Marker2 {

  private static final int KIND_MASK = 0x800001E0;

  private static final int DETAILED_FLAG = 0x200;

  public static String format(long value,final int unit)
  {
    final boolean detailed = (unit & DETAILED_FLAG) != 0;
    String result;
    switch (unit & KIND_MASK) {
    default:
      result = detailed ? StringFormat.humanReadable(value) : StringFormat.formatLong(value);
      break;
    case 0x20:
      result = detailed ? TimestampFormatter.toDateTimeString(value) : TimestampFormatter.toMillisString(value);
      break;
    case 0xE0:
      result = detailed ? DurationFormat.detailedString(value) : DurationFormat.compactString(value);
      break;
    case 0x80000040:  // seconds shown as minutes with a decimal part
      if (value < 0) result = "-" + format(-value,unit);
      else {
        final int seconds = (int)(value % 60);
        final String minutes = StringFormat.formatLong(value / 60);
        if (seconds == 0 && detailed) result = minutes + "/m";
        else {
          // For example, 135 gives 15 seconds, minutes "2", tenths 2 and sixths 3, so the result
          // is "2.25/m"; 12 seconds in detailed mode gives "2.2/m".
          final int tenths = seconds / 6;
          final int sixths = seconds % 6;
          result = sixths == 0 && detailed ? minutes + '.' + (char)('0' + tenths) + "/m" : minutes + '.' +  (char)('0' + tenths) + "023578".charAt(sixths) + "/m";
        }
      }
      break;
    case 0x80000060:
      // Scales by 5/18 and formats the result as thousandths; 36000 becomes 10000, which gives
      // "10/s".
      result = format(5 * value / 18,unit & DETAILED_FLAG | 0x100) + "/s";
      break;
    case 0x40:
      if (detailed) {
        result = StringFormat.humanReadable(value);
        final char last = result.charAt(result.length() - 1);
        // A letter suffix from humanReadable is joined directly, while a plain number gets a
        // space.
        result = Character.isLetter(last) ? result + "b/s" : result + " b/s";
      }
      else result = StringFormat.formatLong(value) + " b/s";
      break;
    case 0x60:
      {
        result = detailed ? StringFormat.humanReadable(value) : StringFormat.formatLong(value);
        final char last = result.charAt(result.length() - 1);
        // A space is added only after a digit, so a suffix letter is followed directly by "B".
        result = Character.isDigit(last) ? result + " B" : result + 'B';
      }
      break;
    case 0x80:
      result = value == 0 ? "0" : (value + " %");
      break;
    case 0xA0:  // parts per million
      {
        if (value == 0) {
          result = "0";
          break;
        }
        final String sign;
        if (value < 0) {
          value = - value;
          sign = "-";
        }
        else sign = "";
        if (detailed) {
          // Whole multiples of a million from ten million up are shown as ratios, such as 20000000
          // as "20/1".
          if (value >= 10000000 && (value % 1000000) == 0) result = sign + StringFormat.formatLong(value / 1000000) + "/1";
          else if ((value % 10000) == 0) result = sign + (value / 10000) + " %";
          else if ((value % 1000) == 0) {
            // For example, 12000 gives value2 12 and "1.2 %".
            final long value2 = value / 1000;
            result = sign + (value2 / 10) + '.' + (value2 % 10) + " %";
          }
          else if (value >= 1000 && value <= 1000000) {
            final int value3 = (int)value;
            String decimals = Integer.toString(value3 % 10000);
            // The zeros are sized before the trailing zeros are removed, so the four-digit
            // fraction keeps its place: 1050 gives "0.105 %".
            final String zeros = "000".substring(decimals.length() - 1);
            while(decimals.endsWith("0")) decimals = StringFormat.chopLast(decimals);
            result = sign + (value3 / 10000) + '.' + zeros + decimals + " %";
          }
          else result = sign + StringFormat.formatLong(value) + " ppm";
        }
        else {
          // Values from 1000 to 1000000 keep all four decimals, so 1234 gives "0.1234 %"; smaller
          // and larger values are shown in ppm.
          if (value >= 1000 && value <= 1000000) {
            final int value3 = (int)value;
            final String decimals = Integer.toString(value3 % 10000);
            final String zeros = "000".substring(decimals.length() - 1);
            result = sign + (value3 / 10000) + '.' + zeros + decimals + " %";
          }
          else result = sign + StringFormat.formatLong(value) + " ppm";
        }
      }
      break;
    case 0x100:  // thousandths shown with up to three decimals
      if (value == 0) result = "0";
      else {
        final TextBuffer buf = new TextBuffer(32);
        if (value < 0) {
          buf.putChar('-');
          value = -value;
        }
        // For example, 1050 gives units 1 and mills 50, so detailed output is "1.05" and plain
        // output is "1.050".
        final int mills = (int)(value % 1000);
        final long units = value / 1000;
        if (detailed && mills == 0) buf.appendString(StringFormat.humanReadable(units));
        else buf.appendString(StringFormat.formatLong(units));
        if (mills != 0) {
          buf.putChar('.');
          if (detailed && mills % 10 == 0) {
            if (mills % 100 != 0) {
              if (mills < 100) buf.putChar('0');
              buf.writeInt(mills / 10);
            }
            else buf.writeInt(mills / 100);
          }
          else {
            if (mills < 100) buf.putChar('0');
            if (mills < 10) buf.putChar('0');
            buf.writeInt(mills);
          }
        }
        result = buf.toString();
      }
      break;
    case 0x180:
      result = value == 0 ? "0" : (value + " permille");
      break;
    case 0x80000020:
      // Clearing the kind bits formats the value with the default kind before "/h" is appended.
      result = format(value,unit & DETAILED_FLAG) + "/h";
      break;
    }
    return result;
  }
}
