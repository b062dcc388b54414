/*
 * Keeps a home-screen widget showing today's sehr and iftar times, and schedules a notification
 * for each. The provider sets a daily alarm that starts MyService; the service refreshes when
 * started and on every minute tick, time, time-zone or date change it receives while running. Each
 * refresh reads the stored settings from the ESETTING table, computes prayer times with PrayTime
 * and finds today's place in a 30-day span from the start date. It then pushes one RemoteViews to
 * the widget and sets two one-shot alarms that start AlarmService, which posts the notification.
 */
package com.jalvatix.eramzan;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

import util.DBHelper;
import util.PrayTime;

/**
 * Implementation of App Widget functionality.
 */
public class eRamzanWidget extends AppWidgetProvider {

    /**
     * PendingIntent that starts MyService, reused while this provider instance keeps it.
     */
    private PendingIntent service;
    public eRamzanWidget() {
        service = null;
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        //initiate the service to start in the background
        AlarmManager m = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        // The trigger is the top of the current hour: at 14:37 it is 14:00, which is already past,
        // so AlarmManager fires at once and then every 24 hours.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);calendar.set(Calendar.MILLISECOND, 0);
        Intent i = new Intent(context, MyService.class);
        if (service == null)
        {
            // FLAG_CANCEL_CURRENT cancels any matching PendingIntent first, so the alarm is set
            // with a fresh one.
            service = PendingIntent.getService(context, 0, i, PendingIntent.FLAG_CANCEL_CURRENT);
        }
        // RTC does not wake the device; a trigger that falls while it sleeps is delivered at the
        // next wake.
        m.setRepeating(AlarmManager.RTC, calendar.getTime().getTime(), AlarmManager.INTERVAL_DAY, service);
    }

    @Override
    public void onDisabled(Context context) {
        // Cancel alarm
        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // An Intent for the same service with request code 0 matches the scheduled PendingIntent,
        // so cancel removes the repeating alarm when the last widget is removed.
        alarm.cancel(PendingIntent.getService(context, 0, new Intent(context, MyService.class), 0));
    }

    @Override
    public void onEnabled(Context context) {
    }

    public static class MyService extends Service {

        public MyService(){
        }

        @Override
        public void onCreate(){
            super.onCreate();
            // Registered in code because ACTION_TIME_TICK is only delivered to receivers
            // registered at run time; it arrives once a minute while the service runs.
            registerReceiver(mTimeChangedReceiver, sIntentFilter);
        }

        @Override
        public int onStartCommand(Intent intent,int flags, int startId)
        {
            buildUpdate();
            // The base implementation returns START_STICKY, so if the system kills the service it
            // is restarted, and onCreate registers the receiver again.
            return super.onStartCommand(intent, flags, startId);
        }

        private static final IntentFilter sIntentFilter = new IntentFilter();
        static {
            sIntentFilter.addAction(Intent.ACTION_TIME_TICK);
            sIntentFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
            sIntentFilter.addAction(Intent.ACTION_TIME_CHANGED);
            sIntentFilter.addAction(Intent.ACTION_DATE_CHANGED);
        }
        private final BroadcastReceiver mTimeChangedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Every registered action, including the minute tick, refreshes the widget
                buildUpdate();
            }
        };

        @Override
        public IBinder onBind(Intent intent) {
            // Only started, never bound.
            return null;
        }

        @Override
        public void onDestroy(){
            super.onDestroy();
            // Pairs with the registration in onCreate.
            unregisterReceiver(mTimeChangedReceiver);
        }

        private void buildUpdate(){
            AppWidgetManager manager = AppWidgetManager.getInstance(this);
            ComponentName me = new ComponentName(this, eRamzanWidget.class);

            try {
                DBHelper dbHelper=new DBHelper(this, "eRamzan.db", null, 1);
                SQLiteDatabase db=dbHelper.getReadableDatabase();
                Cursor cursor=db.rawQuery("select * from ESETTING",null);
                JSONObject settings=null;

                try {
                    if (cursor.moveToFirst()) {
                        // A new object per row, so with several rows the last one wins; with no
                        // rows, settings stays null and nothing is updated.
                        do {
                            settings =new JSONObject();

                            // Columns are read by position 1 to 12, skipping column 0, so this
                            // depends on the ESETTING column order.
                            settings.put("latitude", cursor.getDouble(1));
                            settings.put("longitude",cursor.getDouble(2));
                            settings.put("location",cursor.getString(3));
                            settings.put("startDate",cursor.getString(4));
                            // Offsets are stored as doubles here and read back later with getInt,
                            // which truncates: 2.7 becomes 2.
                            settings.put("sehrOffset",cursor.getDouble(5));
                            settings.put("iftarOffset",cursor.getDouble(6));
                            settings.put("method",cursor.getInt(7));
                            settings.put("juristic",cursor.getInt(8));
                            settings.put("latitudeAdjustment",cursor.getInt(9));
                            settings.put("daylight",cursor.getInt(10));
                            settings.put("isRingSilent",cursor.getInt(11));
                            settings.put("azan",cursor.getInt(12));
                        }while (cursor.moveToNext());
                    }
                    // Both are closed once the row is copied into JSON; the cursor is closed in
                    // the finally block.
                    db.close();
                    dbHelper.close();

                    if(settings!=null) {
                        Date curdate = new Date();

                        Calendar cal = Calendar.getInstance();
                        cal.setTime(curdate);

                        Date date = new SimpleDateFormat("yy/MM/dd").parse(settings.getString("startDate"));

                        Calendar calStartDate = Calendar.getInstance();
                        calStartDate.setTime(date);
                        TimeZone tz = TimeZone.getDefault();

                        // Offset from UTC in hours at this moment, daylight saving included;
                        // UTC+5:30 gives 19800000 ms and so 5.5.
                        double timezone = (tz.getOffset(new Date().getTime())) / (1000.0 * 60.0 * 60.0);

                        PrayTime prayers = new PrayTime();
                        prayers.setTimeFormat(PrayTime.Time12);

                        prayers.setCalcMethod(settings.getInt("method"));
                        prayers.setAdjustHighLats(settings.getInt("latitudeAdjustment"));
                        // tune takes a minute adjustment for each time; only the first (sehr) and
                        // sixth (iftar) entries are set, and they match prayerTimes.get(0) and
                        // get(5) below.
                        int[] offsets = {settings.getInt("sehrOffset"), 0, 0, 0, 0, settings.getInt("iftarOffset"), 0};
                        prayers.tune(offsets);

                        // With Time12, the times come back as 12-hour text, which the alarm code
                        // below parses back into hours and minutes.
                        ArrayList<String> prayerTimes = prayers.getPrayerTimes(cal, settings.getDouble("latitude"), settings.getDouble("longitude"), timezone);

                        JSONObject currentsettings=new JSONObject();
                        currentsettings.put("fajr",prayerTimes.get(0));
                        currentsettings.put("maghrib",prayerTimes.get(5));

                        // Walks forward from the start date one day at a time, for at most 30
                        // days; when it reaches today, today is "true" and ramzan is the 1-based
                        // day. With a start of 17 May and today 19 May, it matches at i = 2 and
                        // stores 3. Writing "false" on each miss makes sure the key exists for
                        // getString below even when no day matches.
                        for(int i=0;i<30;i++)
                        {
                            if(calStartDate.get(Calendar.DAY_OF_MONTH)==cal.get(Calendar.DAY_OF_MONTH) && calStartDate.get(Calendar.MONTH)==cal.get(Calendar.MONTH) && calStartDate.get(Calendar.YEAR)==cal.get(Calendar.YEAR)){
                                currentsettings.put("today","true");
                                currentsettings.put("ramzan",(i+1)+"");
                                break;
                            }
                            else {
                                currentsettings.put("today","false");
                            }
                            calStartDate.add(Calendar.DATE,1);
                        }

                        // Each updateAppWidget replaces the whole layout, so all four texts go on
                        // one RemoteViews, pushed once.
                        RemoteViews views = new RemoteViews(getPackageName(), R.layout.e_ramzan_widget);
                        views.setTextViewText(R.id.textViewSehr, currentsettings.getString("fajr"));
                        views.setTextViewText(R.id.textViewIftar, currentsettings.getString("maghrib"));

                        // Outside the 30 days from the start date, the heading reads Today's Time.
                        if(currentsettings.getString("today").equals("true")){
                            views.setTextViewText(R.id.textViewToday, currentsettings.getString("ramzan")+" Ramzan "+" 1439 H");
                        }
                        else {
                            views.setTextViewText(R.id.textViewToday, "Today's Time");
                        }

                        SimpleDateFormat sdfMonth = new SimpleDateFormat("MMM");
                        SimpleDateFormat sdfWeek = new SimpleDateFormat("EEEE",Locale.ENGLISH);
                        // Gives text such as Thursday - 17 May 2018; the weekday is always
                        // English, while the month name follows the default locale.
                        String dateText = sdfWeek.format(cal.getTime()) + " - " + cal.get(Calendar.DAY_OF_MONTH) + " " + sdfMonth.format(cal.getTime()) + " " + cal.get(Calendar.YEAR);
                        views.setTextViewText(R.id.textViewDate, dateText);
                        // The ComponentName form updates every placed instance of this widget with
                        // the same views.
                        manager.updateAppWidget(me, views);

                        SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);
                        // The am/pm suffix is parsed too, so "04:12 pm" is 16:12.
                        Date fajrDate = timeFormat.parse(currentsettings.getString("fajr"));
                        Calendar fajrTime = Calendar.getInstance();
                        fajrTime.setTime(fajrDate);
                        Calendar sehrAlarm = Calendar.getInstance();

                        sehrAlarm.setTimeInMillis(System.currentTimeMillis());
                        // Only hour of day and minute are copied onto the current time, and seconds
                        // are cleared. A time that passed before this minute is set for tomorrow, so
                        // it does not fire at once on every refresh.
                        sehrAlarm.set(Calendar.HOUR_OF_DAY, fajrTime.get(Calendar.HOUR_OF_DAY));
                        sehrAlarm.set(Calendar.MINUTE, fajrTime.get(Calendar.MINUTE));
                        sehrAlarm.set(Calendar.SECOND, 0);
                        if (sehrAlarm.getTimeInMillis() / 60000 < System.currentTimeMillis() / 60000) sehrAlarm.add(Calendar.DATE, 1);

                        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
                        Intent sehrIntent = new Intent(this, AlarmService.class);
                        sehrIntent.putExtra("message", "true");
                        // Request code 0 here and 1 for iftar keep the two PendingIntents apart,
                        // because extras do not count when they are matched. Setting an alarm with
                        // a matching PendingIntent replaces the earlier one, so each refresh
                        // reschedules the pair rather than adding alarms.
                        PendingIntent sehrPendingIntent = PendingIntent.getService(this, 0, sehrIntent, 0);
                        alarmManager.set(AlarmManager.RTC, sehrAlarm.getTimeInMillis(), sehrPendingIntent);

                        Date maghribDate = timeFormat.parse(currentsettings.getString("maghrib"));
                        Calendar maghribTime = Calendar.getInstance();
                        maghribTime.setTime(maghribDate);
                        Calendar iftarAlarm = Calendar.getInstance();

                        iftarAlarm.setTimeInMillis(System.currentTimeMillis());
                        iftarAlarm.set(Calendar.HOUR_OF_DAY, maghribTime.get(Calendar.HOUR_OF_DAY));
                        iftarAlarm.set(Calendar.MINUTE, maghribTime.get(Calendar.MINUTE));
                        iftarAlarm.set(Calendar.SECOND, 0);
                        // Same rollover as sehr: an iftar time before the current minute moves to
                        // tomorrow.
                        if (iftarAlarm.getTimeInMillis() / 60000 < System.currentTimeMillis() / 60000) iftarAlarm.add(Calendar.DATE, 1);

                        Intent iftarIntent = new Intent(this, AlarmService.class);
                        iftarIntent.putExtra("message", "false");
                        PendingIntent iftarPendingIntent = PendingIntent.getService(this, 1, iftarIntent, 0);
                        alarmManager.set(AlarmManager.RTC, iftarAlarm.getTimeInMillis(), iftarPendingIntent);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // Any failure, from a date parse to a missing JSON key, skips the rest of this
                    // refresh, and the widget keeps its last views.
                    Log.e("DBError", ex.getMessage());
                }
                finally {
                    try{
                        // Closed even after a failure; its own errors are only logged.
                        cursor.close();
                    }
                    catch (Exception ex){
                        ex.printStackTrace();
                        Log.e("DBError", ex.getMessage());
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                // Reached when creating the helper, opening the database or running the query
                // fails, before the cursor exists.
                Log.e("DBError", ex.getMessage());
            }
        }
    }

    /**
     * Posts the notification when a sehr or iftar alarm fires; IntentService runs onHandleIntent
     * on a worker thread and stops itself afterwards.
     */
    public static class AlarmService extends IntentService {
        public AlarmService() {
            super("AlarmService");
        }
        /**
         * Both alarms use this id, so a new notification replaces an earlier one that is still
         * showing.
         */
        private static final int NOTIF_ID = 1;
        private static final String CHANNEL_ID = "eRamzan";
        @Override
        protected void onHandleIntent(Intent intent) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Channels are required from Android O onwards; repeating the call for an existing
            // channel does not add another.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH));
            // "true" is the sehr alarm, "false" the iftar one (see buildUpdate).
            boolean sehr = "true".equals(intent.getStringExtra("message"));
            manager.notify(NOTIF_ID, new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(getString(sehr ? R.string.sehr_time : R.string.iftar_time))
                    .setAutoCancel(true)
                    .build());
        }
    }
}
