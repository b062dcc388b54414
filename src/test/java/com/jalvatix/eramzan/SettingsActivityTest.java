/*
 * Checks SettingsActivity against the stored settings row. Each test seeds or reads the row
 * through a DynamicHelper on the same application, opens the activity and clicks views. It then
 * asserts both the text shown and what getSetting returns. GeocoderShadow's static address list
 * supplies geocoder results and is emptied before each test.
 */
package com.jalvatix.eramzan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DatePickerDialog;
import android.content.Context;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Locale;

import entity.Esetting;
import util.DynamicHelper;
import util.GeocoderShadow;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GeocoderShadow.class)
public class SettingsActivityTest {
    /**
     * Reads and writes the same row the activity shows; tests that seed nothing see its defaults,
     * such as Unknown Location.
     */
    private DynamicHelper helper;

    @Before
    public void setUp() {
        helper = new DynamicHelper(RuntimeEnvironment.getApplication());
        // The list is static, so addresses from an earlier test would otherwise still be returned.
        GeocoderShadow.addresses.clear();
    }

    private SettingsActivity open() {
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    private String text(SettingsActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void click(SettingsActivity activity, int id) {
        activity.findViewById(id).performClick();
        // Runs work posted to the main looper, so saves and dialogs are done before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void opensWithStoredRow() {
        // Seeded before opening, since the screen is filled from the row when the activity is
        // created.
        helper.updateSuhoorOffset(3);
        helper.updateIftarOffset(-2);
        helper.updateStartDate("2019/05/06");
        helper.updateMethod(4);
        helper.updateJuristic(0);
        helper.updateDaylight(1);
        SettingsActivity activity = open();
        assertEquals("3", text(activity, R.id.tvsehroffset));
        assertEquals("-2", text(activity, R.id.tviftaroffset));
        assertEquals("2019/05/06", text(activity, R.id.tvdate));
        assertEquals("Unknown Location", text(activity, R.id.tvlocation));
        // Stored method 4 checks rbmethod5, juristic 0 checks rbjmethod1 and daylight 1 checks the
        // on button.
        assertEquals(R.id.rbmethod5, ((RadioGroup) activity.findViewById(R.id.rgcalculationmethod)).getCheckedRadioButtonId());
        assertEquals(R.id.rbjmethod1, ((RadioGroup) activity.findViewById(R.id.rgjuristicmethod)).getCheckedRadioButtonId());
        assertEquals(R.id.rbdaylighton, ((RadioGroup) activity.findViewById(R.id.rgdaylight)).getCheckedRadioButtonId());
    }

    @Test
    public void sehrOffsetStepsAndSaves() {
        SettingsActivity activity = open();
        // From the default 0, two decrements show and store -2 at once, with no separate save
        // step.
        click(activity, R.id.btnsehroffsetmin);
        click(activity, R.id.btnsehroffsetmin);
        assertEquals("-2", text(activity, R.id.tvsehroffset));
        assertEquals(-2, helper.getSetting().getSehrOffset());
        click(activity, R.id.btnsehroffsetplus);
        assertEquals(-1, helper.getSetting().getSehrOffset());

        ((TextView) activity.findViewById(R.id.tvsehroffset)).setText("x");
        click(activity, R.id.btnsehroffsetmin);
        assertEquals("x", text(activity, R.id.tvsehroffset));
        assertEquals(-1, helper.getSetting().getSehrOffset());
    }

    @Test
    public void iftarOffsetStepsAndSaves() {
        SettingsActivity activity = open();
        click(activity, R.id.btniftaroffsetplus);
        click(activity, R.id.btniftaroffsetplus);
        assertEquals("2", text(activity, R.id.tviftaroffset));
        assertEquals(2, helper.getSetting().getIftarOffset());
        click(activity, R.id.btniftaroffsetmin);
        assertEquals(1, helper.getSetting().getIftarOffset());
    }

    @Test
    public void pickedStartDateIsShownAndSaved() {
        SettingsActivity activity = open();
        click(activity, R.id.btnstartdate);
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The picker opens on the default start date, 2018/05/17; DatePicker months count from 0,
        // so 4 is May.
        assertEquals(2018, dialog.getDatePicker().getYear());
        assertEquals(4, dialog.getDatePicker().getMonth());
        assertEquals(17, dialog.getDatePicker().getDayOfMonth());
        // Month 3 is April, and the result is stored unpadded as 2020/4/24.
        dialog.updateDate(2020, 3, 24);
        dialog.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2020/4/24", text(activity, R.id.tvdate));
        assertEquals("2020/4/24", helper.getSetting().getStartDate());
    }

    private void setLastLocation(double latitude, double longitude) {
        // Grants fine location and enables GPS with a recent last-known location, so the button
        // can read a position at once.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    @Test
    public void locationSavesGeocodedLocalityOrCurrentLocation() {
        // The geocoded address is at 24.86, not the device's 24.8607, so the latitude assert shows
        // that the address coordinates are the ones saved.
        setLastLocation(24.8607, 67.0011);
        Address karachi = new Address(Locale.US);
        karachi.setLatitude(24.86);
        karachi.setLongitude(67.0);
        karachi.setLocality("Karachi");
        GeocoderShadow.addresses.add(karachi);
        SettingsActivity activity = open();
        click(activity, R.id.btnlocation);
        assertEquals("Karachi", text(activity, R.id.tvlocation));
        Esetting saved = helper.getSetting();
        assertEquals("Karachi", saved.getLocation());
        assertEquals(24.86, saved.getLatitude(), 1e-9);

        // With no geocoder match, the name falls back to Current Location and the device's own
        // coordinates are saved.
        GeocoderShadow.addresses.clear();
        setLastLocation(30.0444, 31.2357);
        click(activity, R.id.btnlocation);
        assertEquals("Current Location", text(activity, R.id.tvlocation));
        saved = helper.getSetting();
        assertEquals("Current Location", saved.getLocation());
        assertEquals(30.0444, saved.getLatitude(), 1e-9);
        assertEquals(31.2357, saved.getLongitude(), 1e-9);
    }

    @Test
    public void locationWithoutPermissionAsksForIt() {
        SettingsActivity activity = open();
        // Without the permission, the click asks for it and the stored location keeps its default.
        click(activity, R.id.btnlocation);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals("Unknown Location", helper.getSetting().getLocation());
    }

    @Test
    public void radioChoicesAreSaved() {
        SettingsActivity activity = open();
        // Stored values are the radio index minus one, so rbmethod3 gives 2, rbmethod7 gives 6 and
        // rbjmethod1 gives juristic 0.
        click(activity, R.id.rbmethod3);
        click(activity, R.id.rbjmethod1);
        click(activity, R.id.rbdaylighton);
        Esetting saved = helper.getSetting();
        assertEquals(2, saved.getMethod());
        assertEquals(0, saved.getJuristic());
        assertEquals(1, saved.getDaylight());
        click(activity, R.id.rbmethod7);
        click(activity, R.id.rbdaylightoff);
        assertEquals(6, helper.getSetting().getMethod());
        assertEquals(0, helper.getSetting().getDaylight());
    }

    @Test
    public void upArrowGoesBack() {
        SettingsActivity activity = open();
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        // The up arrow is the toolbar child that is clickable and has a content description;
        // clicking it finishes the activity.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View child = toolbar.getChildAt(i);
            if (child.getContentDescription() != null && child.isClickable())
                child.performClick();
        }
        assertTrue(activity.isFinishing());
    }
}
