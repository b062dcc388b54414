/*
 * Exercises the eRamzanWidget provider and its two services under LauncherShadow. Creating a
 * widget schedules a daily MyService alarm. MyService fills the widget from DynamicHelper.getToday
 * and schedules AlarmService for sehr and iftar. AlarmService then posts the notification. Alarms
 * are told apart by the class named in their saved intent.
 */
package com.jalvatix.eramzan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import entity.Esetting;
import util.DynamicHelper;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LauncherShadow.class)
public class WidgetTest {
    private Application app;
    private AlarmManager alarms;
    private LauncherShadow launcher;
    private DynamicHelper helper;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Returns the LauncherShadow because the class config installs it for AppWidgetManager.
        launcher = Shadow.extract(AppWidgetManager.getInstance(app));
        helper = new DynamicHelper(app);
    }

    /**
     * Keeps only alarms whose PendingIntent targets the given class, so refresh alarms and notice
     * alarms can be counted apart.
     */
    private List<ScheduledAlarm> alarmsFor(Class<?> service) {
        List<ScheduledAlarm> found = new ArrayList<ScheduledAlarm>();
        for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms())
            if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(service.getName()))
                found.add(alarm);
        return found;
    }

    @Test
    public void updateSetsDailyServiceAlarmAndRemovingCancelsIt() {
        // Creating the widget runs the provider's update, which must leave exactly one service
        // alarm repeating every day; onDisabled must cancel it.
        launcher.createWidget(eRamzanWidget.class, R.layout.e_ramzan_widget);
        List<ScheduledAlarm> refresh = alarmsFor(eRamzanWidget.MyService.class);
        assertEquals(1, refresh.size());
        assertEquals(AlarmManager.INTERVAL_DAY, refresh.get(0).getIntervalMs());
        assertTrue(shadowOf(refresh.get(0).operation).isService());

        new eRamzanWidget().onDisabled(app);
        assertEquals(0, alarmsFor(eRamzanWidget.MyService.class).size());
    }

    private String text(int widgetId, int viewId) {
        View view = launcher.getViewFor(widgetId);
        return ((TextView) view.findViewById(viewId)).getText().toString();
    }

    @Test
    public void myServiceFillsWidgetAndSetsSehrAndIftarAlarms() {
        // The place and a start two days back are stored before MyService runs, so today is Ramzan
        // day 3.
        Address karachi = new Address(Locale.US);
        karachi.setLatitude(24.8607);
        karachi.setLongitude(67.0011);
        helper.updateLocation(karachi);
        Calendar start = Calendar.getInstance();
        start.add(Calendar.DATE, -2);
        helper.updateStartDate(new SimpleDateFormat("yyyy/MM/dd").format(start.getTime()));
        int widget = launcher.createWidget(eRamzanWidget.class, R.layout.e_ramzan_widget);

        Robolectric.buildService(eRamzanWidget.MyService.class).create().startCommand(0, 1);
        // Rebuilds the widget view from the views last applied, so its text reflects what
        // MyService sent.
        launcher.reconstructWidgetViewAsIfPhoneWasRotated(widget);
        Esetting today = helper.getToday();
        assertEquals(today.getFajr(), text(widget, R.id.textViewSehr));
        assertEquals(today.getMaghrib(), text(widget, R.id.textViewIftar));
        // The day number from getRamzan leads the title, followed by Ramzan and 1439 H, with two
        // spaces between them.
        assertEquals("3 Ramzan  1439 H", text(widget, R.id.textViewToday));
        Calendar now = Calendar.getInstance();
        // Only the end is checked: the current day of the month, the short month name and the
        // year, after a dash.
        assertTrue(text(widget, R.id.textViewDate).endsWith(" - " + now.get(Calendar.DAY_OF_MONTH) + " "
                + new SimpleDateFormat("MMM").format(now.getTime()) + " " + now.get(Calendar.YEAR)));
        List<ScheduledAlarm> told = alarmsFor(eRamzanWidget.AlarmService.class);
        Set<String> messages = new HashSet<String>();
        for (ScheduledAlarm alarm : told)
            messages.add(shadowOf(alarm.operation).getSavedIntent().getStringExtra("message"));
        // One alarm each for sehr, with message true, and iftar, with message false.
        assertEquals(2, told.size());
        assertEquals(new HashSet<String>(Arrays.asList("true", "false")), messages);

        // A start date of 2018/05/17 puts today outside the 30 days, so after the time-tick
        // broadcast the widget redraws with the new sehr time and the Today's Time title.
        helper.updateSuhoorOffset(5);
        helper.updateStartDate("2018/05/17");
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(helper.getToday().getFajr(), text(widget, R.id.textViewSehr));
        assertEquals("Today's Time", text(widget, R.id.textViewToday));
    }

    @Test
    public void sehrAndIftarAlarmsAreSetForTheirNextTimes() {
        TimeZone zone = TimeZone.getDefault();
        Date now = new Date();
        // A zone where it is now 8 am, on its own meridian at the equator: sehr has passed, iftar is to come.
        int hours = (8 - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY) + 36) % 24 - 12;
        try {
            TimeZone.setDefault(new SimpleTimeZone(hours * 3600000, "eight"));
            // Pins the clock the code reads to the instant held in now, so trigger times can be
            // compared with it.
            SystemClock.setCurrentTimeMillis(now.getTime());
            Address place = new Address(Locale.US);
            place.setLatitude(0);
            // On the zone's own meridian at latitude 0, the sun rises near 6 and sets near 18, so
            // fajr has passed and maghrib has not.
            place.setLongitude(15 * hours);
            helper.updateLocation(place);
            Robolectric.buildService(eRamzanWidget.MyService.class).create().startCommand(0, 1);

            Esetting today = helper.getToday();
            List<ScheduledAlarm> told = alarmsFor(eRamzanWidget.AlarmService.class);
            assertEquals(2, told.size());
            for (ScheduledAlarm alarm : told) {
                boolean sehr = "true".equals(shadowOf(alarm.operation).getSavedIntent().getStringExtra("message"));
                // Each alarm falls within the next day; the sehr one lands on the next day, yet
                // must still show today's fajr clock time to the minute.
                long wait = alarm.triggerAtTime - now.getTime();
                assertTrue(wait > 0 && wait < AlarmManager.INTERVAL_DAY);
                assertEquals(sehr ? today.getFajr() : today.getMaghrib(),
                        new SimpleDateFormat("hh:mm a", Locale.ENGLISH).format(new Date(alarm.triggerAtTime)).toLowerCase());
            }
        } finally {
            // Restores the zone, so later tests compute times in the usual default.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void alarmServiceTellsSehrAndIftar() {
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        eRamzanWidget.AlarmService service = Robolectric.buildService(eRamzanWidget.AlarmService.class).create().get();
        // Calls the handler directly; the message extra alone decides which text the notification
        // carries.
        service.onHandleIntent(new Intent(app, eRamzanWidget.AlarmService.class).putExtra("message", "true"));
        Notification sehr = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Sehr time has come", shadowOf(sehr).getContentText());
        service.onHandleIntent(new Intent(app, eRamzanWidget.AlarmService.class).putExtra("message", "false"));
        Notification iftar = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Iftar time has come", shadowOf(iftar).getContentText());
    }
}
