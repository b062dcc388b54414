/*
 * Configure an instance with setTimeFormat, setCalcMethod, setAdjustHighLats and tune before
 * calling getPrayerTimes, which reads those fields and returns seven formatted strings. It applies
 * the two-pass estimate first, then the fixed isha interval, then the optional high-latitude
 * limits, and the minute offsets last.
 */
package util;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Prayer times from the sun's position: fajr, sunrise, dhuhr, asr, sunset, maghrib and isha for a
 * date, latitude, longitude and time zone (hours from UTC). The sun's declination and the equation
 * of time come from the low-precision solar coordinates of the Astronomical Almanac; each time is
 * the hour angle at which the sun reaches a given altitude, found again at the time first found.
 */
public class PrayTime {
    /**
     * Default format, HH:mm on a 24-hour clock.
     */
    private static final int Time24 = 0;
    /** 12-hour text such as "04:12 am" or "07:05 pm". */
    public static final int Time12 = 1;

    /** Weekday names, Sunday = 0 as Calendar.DAY_OF_WEEK - 1. */
    public static final String[] DAY = {"Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"};

    /**
     * Text for a time whose hour angle is NaN, where the sun never reaches the altitude.
     */
    private static final String INVALID = "-----";
    private static final double SUNRISE_ALTITUDE = -0.833;

    /**
     * Per method: fajr depression angle, maghrib depression angle (0: at sunset), isha depression
     * angle, and isha minutes after maghrib (0: by the angle). Indexes are the method numbers:
     * Jafari, Karachi, ISNA, Muslim World League, Makkah, Egypt, Custom.
     */
    private static final double[][] METHODS = {
            {16, 4, 14, 0}, {18, 0, 18, 0}, {15, 0, 15, 0}, {18, 0, 17, 0},
            {18.5, 0, 0, 90}, {19.5, 0, 17.5, 0}, {18, 0, 17, 0}};

    /** High-latitude rules: none, middle of the night, one seventh of it; any other: angle / 60 of it. */
    private static final int None = 0, MidNight = 1, OneSeventh = 2;

    private int timeFormat = Time24;
    /**
     * Muslim World League until setCalcMethod picks another index.
     */
    private double[] method = METHODS[3];
    private int adjustHighLats = None;
    private int[] offsets = new int[7];

    public void setTimeFormat(int timeFormat) {
        this.timeFormat = timeFormat;
    }

    public void setCalcMethod(int method) {
        // An index outside 0 to 6 throws ArrayIndexOutOfBoundsException.
        this.method = METHODS[method];
    }

    public void setAdjustHighLats(int adjustHighLats) {
        this.adjustHighLats = adjustHighLats;
    }

    /** Minutes added to each of the seven times, in the order fajr, sunrise, dhuhr, asr, sunset, maghrib, isha. */
    public void tune(int[] offsets) {
        // The array needs at least seven entries, or getPrayerTimes fails when it adds the
        // offsets.
        this.offsets = offsets.clone();
    }

    public ArrayList<String> getPrayerTimes(Calendar date, double latitude, double longitude, double timeZone) {
        // Julian day of 0h UT on that date; local time t is the instant jd0 + (t - timeZone) / 24.
        double jd0 = julianDay(date.get(Calendar.YEAR), date.get(Calendar.MONTH) + 1, date.get(Calendar.DAY_OF_MONTH));
        // First guesses in hours for the seven times; the second pass recomputes the sun at the
        // times the first pass found.
        double[] times = {5, 6, 12, 13, 18, 18, 18};
        for (int pass = 0; pass < 2; pass++) {
            double[] next = new double[7];
            for (int i = 0; i < 7; i++) {
                double[] sun = sunPosition(jd0 + (times[i] - timeZone) / 24);
                // Local time of solar transit; for longitude 67.0011, time zone 5 and an equation
                // of time of 0 it is 12 + 5 - 4.467 = 12.533, which prints as 12:32.
                double noon = 12 + timeZone - longitude / 15 - sun[1];
                double decl = sun[0];
                // Fajr and sunrise fall before noon and the rest after it; dhuhr is noon itself.
                next[i] = i == 2 ? noon : noon + (i < 2 ? -1 : 1) * hourAngle(altitude(i, latitude, decl), latitude, decl);
            }
            times = next;
        }
        // With a fixed interval, isha follows maghrib by that many minutes, so 90 gives maghrib +
        // 1.5 hours.
        if (method[3] > 0)
            times[6] = times[5] + method[3] / 60;
        if (adjustHighLats != None) {
            // Hours from sunset to the next sunrise; sunset 19 and sunrise 5.5 give 10.5.
            double night = times[1] + 24 - times[4];
            // Fajr may come no earlier than that share of the night before sunrise, for example
            // 10.5 / 7 = 1.5 hours under OneSeventh.
            times[0] = limit(times[0], times[1], -portion(method[0]) * night);
            if (method[1] > 0)
                times[5] = limit(times[5], times[4], portion(method[1]) * night);
            if (method[3] == 0)
                times[6] = limit(times[6], times[4], portion(method[2]) * night);
        }
        ArrayList<String> result = new ArrayList<String>();
        for (int i = 0; i < 7; i++)
            result.add(format(times[i] + offsets[i] / 60.0));
        return result;
    }

    /** Altitude of the sun at time i (negative below the horizon). */
    private double altitude(int i, double latitude, double decl) {
        switch (i) {
            case 0: return -method[0];
            // Asr is when an object's shadow equals its own length plus its noon shadow.
            case 3: return Math.toDegrees(Math.atan(1 / (1 + Math.tan(Math.toRadians(Math.abs(latitude - decl))))));
            case 5: return method[1] > 0 ? -method[1] : SUNRISE_ALTITUDE;
            case 6: return -method[2];
            default: return SUNRISE_ALTITUDE;
        }
    }

    /** Hours between noon and the sun reaching the altitude; NaN where it never does. */
    private static double hourAngle(double altitude, double latitude, double decl) {
        double lat = Math.toRadians(latitude), d = Math.toRadians(decl);
        double cos = (Math.sin(Math.toRadians(altitude)) - Math.sin(lat) * Math.sin(d)) / (Math.cos(lat) * Math.cos(d));
        // When the cosine falls outside -1 to 1, acos gives NaN, which later prints as INVALID or
        // is replaced by limit.
        return Math.toDegrees(Math.acos(cos)) / 15;
    }

    /** Keeps time no further from base than the signed span allows; NaN becomes the limit. */
    private static double limit(double time, double base, double span) {
        double furthest = base + span;
        // A negative span sets a lower bound and a positive one an upper bound.
        if (Double.isNaN(time) || (span < 0 ? time < furthest : time > furthest))
            return furthest;
        return time;
    }

    private double portion(double angle) {
        // With angle / 60, an 18 degree fajr angle takes 0.3 of the night.
        return adjustHighLats == MidNight ? 1 / 2.0 : adjustHighLats == OneSeventh ? 1 / 7.0 : angle / 60;
    }

    private String format(double time) {
        if (Double.isNaN(time))
            return INVALID;
        // Rounds to the nearest minute and wraps into 0 to 1439, so 24.5 hours becomes 00:30.
        int minutes = (int) Math.floor(time * 60 + 0.5);
        minutes = ((minutes % 1440) + 1440) % 1440;
        int hours = minutes / 60;
        minutes %= 60;
        if (timeFormat == Time12)
            return String.format("%02d:%02d %s", (hours + 11) % 12 + 1, minutes, hours < 12 ? "am" : "pm");
        return String.format("%02d:%02d", hours, minutes);
    }

    private static double julianDay(int year, int month, int day) {
        if (month <= 2) {
            year -= 1;
            month += 12;
        }
        int century = year / 100;
        int leap = 2 - century + century / 4;
        // January and February count as months 13 and 14 of the year before, so 2000-01-01 gives
        // 2452653 + 428 + 1 - 13 - 1524.5 = 2451544.5.
        return Math.floor(365.25 * (year + 4716)) + Math.floor(30.6001 * (month + 1)) + day + leap - 1524.5;
    }

    /** Declination of the sun in degrees, and the equation of time (apparent minus mean solar time) in hours. */
    private static double[] sunPosition(double jd) {
        // Days from the J2000.0 epoch; below, g is the mean anomaly, q the mean longitude, l the
        // ecliptic longitude and e the obliquity.
        double n = jd - 2451545.0;
        double g = Math.toRadians(357.529 + 0.98560028 * n);
        double q = 280.459 + 0.98564736 * n;
        double l = Math.toRadians(q + 1.915 * Math.sin(g) + 0.020 * Math.sin(2 * g));
        double e = Math.toRadians(23.439 - 0.00000036 * n);
        double declination = Math.toDegrees(Math.asin(Math.sin(e) * Math.sin(l)));
        double eqt = q / 15 - Math.toDegrees(Math.atan2(Math.cos(e) * Math.sin(l), Math.cos(l))) / 15;
        // Wraps the equation of time into -12 to 12 hours, so 23.9 becomes -0.1.
        return new double[]{declination, eqt - 24 * Math.floor(eqt / 24 + 0.5)};
    }
}
