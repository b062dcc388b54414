/*
 * Checks DynamicHelper against PrayTime computed directly. setUp stores Karachi coordinates, a
 * sehr offset of 2 and an iftar offset of -3. Each test then stores a start date relative to today
 * and compares getToday or getTimeTable with expected(). Geocoding goes through GeocoderShadow's
 * static list, and the schema reset goes through DBHelper.onUpgrade.
 */
package util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.location.Address;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import entity.Esetting;
import entity.RamzanCalendar;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GeocoderShadow.class)
public class DynamicHelperTest {
    private DynamicHelper helper;

    @Before
    public void setUp() {
        helper = new DynamicHelper(RuntimeEnvironment.getApplication());
        Address karachi = new Address(Locale.US);
        karachi.setLatitude(24.8607);
        karachi.setLongitude(67.0011);
        karachi.setLocality("Karachi");
        helper.updateLocation(karachi);
        helper.updateSuhoorOffset(2);
        helper.updateIftarOffset(-3);
        // Cleared after updateLocation, so getLocation sees only what a test adds.
        GeocoderShadow.addresses.clear();
    }

    private static Calendar daysFromToday(int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, days);
        return calendar;
    }

    /** Sehr and iftar as the stored Karachi method, place and offsets give them for the day. */
    private static ArrayList<String> expected(Calendar day) {
        PrayTime prayTime = new PrayTime();
        prayTime.setTimeFormat(PrayTime.Time12);
        prayTime.setCalcMethod(1);
        // The same offsets as setUp, in PrayTime order: 2 minutes on fajr and -3 on maghrib.
        prayTime.tune(new int[]{2, 0, 0, 0, 0, -3, 0});
        // Hours from the present offset, 18000000 ms giving 5.0; this one offset serves every day
        // compared.
        double timeZone = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 3600000.0;
        // Index 0 is fajr, compared with sehr, and index 5 is maghrib, compared with iftar.
        return prayTime.getPrayerTimes(day, 24.8607, 67.0011, timeZone);
    }

    private void storeStartDate(Calendar start) {
        helper.updateStartDate(new SimpleDateFormat("yyyy/MM/dd").format(start.getTime()));
    }

    @Test
    public void getTodayGivesTodaysTimesAndRamzanDay() {
        // A start two days back makes today day 3 of Ramzan.
        storeStartDate(daysFromToday(-2));
        Esetting today = helper.getToday();
        Calendar now = Calendar.getInstance();
        assertEquals(expected(now).get(0), today.getFajr());
        assertEquals(expected(now).get(5), today.getMaghrib());
        assertTrue(today.isToday());
        assertEquals(3, today.getRamzan());
        assertEquals(PrayTime.DAY[now.get(Calendar.DAY_OF_WEEK) - 1], today.getDay());
        assertEquals(new SimpleDateFormat("dd/MM/yy").format(now.getTime()), today.getSdate());

        // Thirty days back, today would be day 31, past the table; one day ahead, today is before
        // the start; both give isToday false.
        storeStartDate(daysFromToday(-30));
        assertFalse(helper.getToday().isToday());
        storeStartDate(daysFromToday(1));
        assertFalse(helper.getToday().isToday());
    }

    @Test
    public void getTimeTableGivesThirtyDaysWithTodayMarked() {
        Calendar start = daysFromToday(-5);
        storeStartDate(start);
        List<RamzanCalendar> table = helper.getTimeTable();
        assertEquals(30, table.size());
        for (int i = 0; i < 30; i++) {
            RamzanCalendar day = table.get(i);
            assertEquals(i + 1, day.getRamzan());
            // Only row 5 is today, since the start is five days back; dates are bare days of the
            // month.
            assertEquals(i == 5, day.isToday());
            assertEquals("" + start.get(Calendar.DAY_OF_MONTH), day.getDate());
            assertEquals(PrayTime.DAY[start.get(Calendar.DAY_OF_WEEK) - 1], day.getDay());
            assertEquals(expected(start).get(0), day.getSuhoor());
            assertEquals(expected(start).get(5), day.getIftar());
            start.add(Calendar.DATE, 1);
        }
    }

    @Test
    public void getLocationByNameKeepsPlacesWithCoordinates() {
        Address withCoordinates = new Address(Locale.US);
        withCoordinates.setLatitude(30.0444);
        withCoordinates.setLongitude(31.2357);
        // Of an address with both coordinates, one with latitude only and one with neither, only
        // the first is returned.
        GeocoderShadow.addresses.add(withCoordinates);
        Address withLatitudeOnly = new Address(Locale.US);
        withLatitudeOnly.setLatitude(30);
        GeocoderShadow.addresses.add(withLatitudeOnly);
        GeocoderShadow.addresses.add(new Address(Locale.US));
        List<Address> found = helper.getLocation("Cairo");
        assertEquals(1, found.size());
        assertEquals(31.2357, found.get(0).getLongitude(), 1e-9);
    }

    @Test
    public void upgradeRecreatesDefaultRow() {
        DBHelper dbHelper = new DBHelper(RuntimeEnvironment.getApplication(), "eRamzan.db", null, 1);
        // Upgrading from 1 to 2 brings back the default row, whatever was stored before.
        dbHelper.onUpgrade(dbHelper.getWritableDatabase(), 1, 2);
        Esetting setting = helper.getSetting();
        assertEquals("Unknown Location", setting.getLocation());
        assertEquals("2018/05/17", setting.getStartDate());
        assertEquals(0, setting.getSehrOffset());
        assertEquals(1, setting.getMethod());
        assertEquals(1, setting.getJuristic());
        // The default latitude is 0, replacing the Karachi value setUp stored.
        assertEquals(0, setting.getLatitude(), 0);
        // The recreated row is settingid 1 again, which every update targets.
        assertEquals("updated", helper.updateMethod(3));
        assertEquals(3, helper.getSetting().getMethod());
    }
}
