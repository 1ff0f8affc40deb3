/*
 * A DateTime fixed at zero offset. The parsing constructor checks through Preconditions that the
 * parsed offset is zero, and pattern prints the date alone at midnight, adding only as much time
 * as the nonzero fields need.
 */
package prirono.util;

import prirono.Preconditions;

public final class DateOnly extends DateTime{
   DateOnly(DateParser dp) throws LocatedException {
        super(dp, 0);
        Preconditions.checkArgument(offsetMillis == 0);
    }
    
    @Override
    protected String pattern() {
        // For example 10:30:00.000 gives yyyy-MM-dd'T'HH:mm, and a nonzero second keeps the hours
        // and minutes as well.
        return this.millis != 0 ? "yyyy-MM-dd'T'HH:mm:ss.SSS" :
              second != 0 ? "yyyy-MM-dd'T'HH:mm:ss" :
              minute != 0 || hour != 0 ? "yyyy-MM-dd'T'HH:mm" :
              "yyyy-MM-dd";
    }
     
   public static DateTime parseDate(String s) throws LocatedException {
        return DateTime.parse(s, 0);
    }
    
    public DateOnly(long time){
        super(time, 0);
    }
}
