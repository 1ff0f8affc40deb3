package prirono.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class DateTimeTest {

    @Test
    public void aDottedDayMonthYearIsReadAsADate() throws Exception {
        DateTime date = DateTime.parse("14.3.2024", 0);
        assertEquals(2024, date.year);
        assertEquals(3, date.month);
        assertEquals(14, date.day);
        assertEquals(0, date.hour);
    }

    @Test
    public void february29IsADayOfLeapYearsOnly() throws Exception {
        assertEquals(29, DateTime.parse("2024-02-29", 0).day);
        try {
            DateTime.parse("2023-02-29", 0);
            fail("2023 is not a leap year");
        } catch (LocatedException expected) {
        }
    }
}
