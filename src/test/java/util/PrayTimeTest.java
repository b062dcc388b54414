/*
 * Checks PrayTime for one fixed date against reference times, method-specific rules, high-latitude
 * adjustments and 12-hour output. Each case builds a fresh PrayTime through times() and reads the
 * returned list by position: 0 is Fajr, 1 sunrise, 4 sunset, 5 Maghrib, 6 Isha. Results are
 * compared as minutes after midnight.
 */
package util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class PrayTimeTest {
    /**
     * Calendar months are zero-based, so the MAY constant is used rather than 5.
     */
    private static final Calendar MAY_17_2018 = new GregorianCalendar(2018, Calendar.MAY, 17);

    /**
     * A null tune leaves PrayTime's own offsets untouched. tz is hours from UTC and may be
     * fractional, as 4.5 for Tehran.
     */
    private static ArrayList<String> times(int method, int highLats, int[] tune, double lat, double lon, double tz) {
        PrayTime prayTime = new PrayTime();
        prayTime.setCalcMethod(method);
        prayTime.setAdjustHighLats(highLats);
        if (tune != null)
            prayTime.tune(tune);
        return prayTime.getPrayerTimes(MAY_17_2018, lat, lon, tz);
    }

    /** Minutes after midnight of "HH:mm". */
    private static int minutes(String time) {
        // Needs zero-padded "HH:mm" at the start: "04:22" gives 4*60+22 = 262. Invalid text such
        // as "-----" would throw, so those results are compared as strings.
        return Integer.parseInt(time.substring(0, 2)) * 60 + Integer.parseInt(time.substring(3, 5));
    }

    private static void assertNear(String expected, String actual) {
        // Allows up to 2 minutes either way. There is no wrap at midnight, so "23:59" against
        // "00:01" fails.
        assertTrue(expected + " vs " + actual, Math.abs(minutes(expected) - minutes(actual)) <= 2);
    }

    @Test
    public void matchesReferenceTimesAndTuneMovesThem() {
        ArrayList<String> karachi = times(1, 0, null, 24.8607, 67.0011, 5);
        assertNear("04:22", karachi.get(0));
        assertNear("05:47", karachi.get(1));
        assertNear("19:10", karachi.get(5));
        assertNear("20:35", karachi.get(6));
        ArrayList<String> cairo = times(5, 0, null, 30.0444, 31.2357, 2);
        assertNear("03:21", cairo.get(0));
        assertNear("18:43", cairo.get(5));
        assertNear("20:11", cairo.get(6));

        // Fajr is tuned by -10 and Maghrib by +7, so each must move by exactly that. Isha, tuned
        // by 0, must be the same string.
        ArrayList<String> tuned = times(1, 0, new int[]{-10, 0, 0, 0, 0, 7, 0}, 24.8607, 67.0011, 5);
        assertEquals(minutes(karachi.get(0)) - 10, minutes(tuned.get(0)));
        assertEquals(minutes(karachi.get(5)) + 7, minutes(tuned.get(5)));
        assertEquals(karachi.get(6), tuned.get(6));
    }

    @Test
    public void methodsSetMaghribAndIsha() {
        // Method 4 must put Maghrib at sunset and Isha exactly 90 minutes after Maghrib.
        ArrayList<String> makkah = times(4, 0, null, 21.4225, 39.8262, 3);
        assertEquals(makkah.get(4), makkah.get(5));
        assertEquals(minutes(makkah.get(5)) + 90, minutes(makkah.get(6)));
        // Both Tehran runs use the same place and zone, so only the method explains a later Fajr
        // or Maghrib.
        ArrayList<String> jafari = times(0, 0, null, 35.6892, 51.389, 4.5);
        assertTrue(minutes(jafari.get(5)) > minutes(jafari.get(4)));
        ArrayList<String> isna = times(2, 0, null, 35.6892, 51.389, 4.5);
        assertTrue(minutes(isna.get(0)) > minutes(jafari.get(0)));
    }

    @Test
    public void highLatitudeRuleKeepsFajrAndIshaInTheNight() {
        // At 64 N in May the sun never goes 18 degrees down.
        ArrayList<String> none = times(3, 0, null, 64, 18, 2);
        // With rule 0 nothing is adjusted, so the unreachable angle comes back as the invalid-time
        // text.
        assertEquals("-----", none.get(0));
        assertEquals("-----", none.get(6));
        ArrayList<String> mid = times(3, 1, null, 64, 18, 2);
        // The night runs from sunset to the next sunrise, so 1440 is added across midnight. For
        // example, sunset 22:00 and sunrise 03:00 give 180+1440-1320 = 300.
        int night = minutes(mid.get(1)) + 1440 - minutes(mid.get(4));
        // Rule 1 puts Fajr at the night's midpoint, taken mod 1440 in case that falls after
        // midnight. The ints widen to assertEquals(double, double, delta), with 1 minute of slack.
        assertEquals((minutes(mid.get(4)) + night / 2) % 1440, minutes(mid.get(0)), 1);
        assertEquals(mid.get(0), mid.get(6));
        ArrayList<String> angle = times(3, 3, null, 64, 18, 2);
        // Rule 3 puts Fajr 18/60 of the night before sunrise: a 300-minute night gives 90 minutes.
        // The integer division is covered by the delta.
        assertEquals(minutes(angle.get(1)) - night * 18 / 60, minutes(angle.get(0)), 1);
    }

    @Test
    public void twelveHourText() {
        PrayTime prayTime = new PrayTime();
        prayTime.setCalcMethod(5);
        prayTime.setTimeFormat(PrayTime.Time12);
        ArrayList<String> cairo = prayTime.getPrayerTimes(MAY_17_2018, 30.0444, 31.2357, 2);
        ArrayList<String> cairo24 = times(5, 0, null, 30.0444, 31.2357, 2);
        // Fajr stays zero-padded and only gains the " am" suffix.
        assertEquals(cairo24.get(0) + " am", cairo.get(0));
        // An evening time loses 12 hours: 18:43 (1123) becomes 06:43 (403).
        assertEquals(minutes(cairo24.get(5)) - 12 * 60, minutes(cairo.get(5)));
        assertTrue(cairo.get(5).endsWith(" pm"));
    }
}
