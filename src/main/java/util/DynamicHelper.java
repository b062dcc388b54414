/*
 * Reads and writes the single settings row of ESETTING and turns it into prayer-time results for
 * the current day and for a 30-day table. Each method opens its own DBHelper, does one query or
 * update, and closes it, so no database state is shared between calls; only the Context is kept.
 * Reads copy columns by position into an Esetting. getToday and getTimeTable then parse the stored
 * start date and ask PrayTime for times using the device's current UTC offset. The geocoding
 * methods check connectivity and Geocoder availability before lookup and return Address values of
 * the kind updateLocation stores. Failures are logged or toasted and show up as null, partial or
 * status-string results.
 */
package util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.widget.Toast;

import entity.Esetting;
import entity.RamzanCalendar;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class DynamicHelper {
    /**
     * Used to open the database and for geocoding and toasts; getLocation(Context, Location) uses
     * its own argument instead.
     */
    Context context;

    public DynamicHelper(Context context) {
        this.context = context;
    }

    /**
     * Returns the settings plus today's date, weekday, suhoor and iftar times and Ramzan day
     * number. It returns null only when opening or querying the database fails before the Esetting
     * is created. A later failure, such as a start date that does not parse, returns the object
     * with only the fields set so far.
     */
    public Esetting getToday() {
        Esetting esetting = null;
        DBHelper dbHelper;
        SQLiteDatabase db;
        Cursor cursor = null;
        try {
           dbHelper  = new DBHelper(context, "eRamzan.db", null, 1);
           db = dbHelper.getReadableDatabase();
           // Columns are read by position. Index 0 is settingid, so 1 through 12 follow the
           // create-table order. With more than one row, the last row's values win.
           cursor = db.rawQuery("select * from ESETTING", null);
            esetting = new Esetting();
            if (cursor.moveToFirst()) {
                do {
                    esetting.setLatitude(cursor.getDouble(1));
                    esetting.setLongitude(cursor.getDouble(2));
                    esetting.setLocation(cursor.getString(3));
                    esetting.setStartDate(cursor.getString(4));
                    esetting.setSehrOffset(cursor.getInt(5));
                    esetting.setIftarOffset(cursor.getInt(6));
                    esetting.setMethod(cursor.getInt(7));
                    esetting.setJuristic(cursor.getInt(8));
                    esetting.setLatitudeAdjustment(cursor.getInt(9));
                    esetting.setDaylight(cursor.getInt(10));
                    esetting.setIsRingSilent(cursor.getInt(11));
                    esetting.setAzan(cursor.getInt(12));
                } while (cursor.moveToNext());
            }
            db.close();
            dbHelper.close();
            if (esetting != null) {
                Date date = new Date();
                DateFormat dateFormat = new SimpleDateFormat("dd/MM/yy");
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(date);
                esetting.setSdate(dateFormat.format(date));
                // Calendar numbers Sunday as 1, so subtracting 1 gives a zero-based index into
                // PrayTime.DAY.
                esetting.setDay(PrayTime.DAY[calendar.get(Calendar.DAY_OF_WEEK)-1]);


                Calendar currentDateCalendar = Calendar.getInstance();
                currentDateCalendar.setTime(date);

                DateFormat cDateFormat = new SimpleDateFormat("yy/MM/dd");
                // The stored text must fit yy/MM/dd. A year of more than two digits is taken
                // literally by SimpleDateFormat, while a two-digit year is placed in the century
                // around the current date. This format uses the device locale, unlike the
                // Locale.US formats in getTimeTable.
                Date startDate = cDateFormat.parse(esetting.getStartDate());
                Calendar startCalendar = Calendar.getInstance();
                startCalendar.setTime(startDate);

                PrayTime prayers = new PrayTime();
                prayers.setTimeFormat(PrayTime.Time12);
                prayers.setCalcMethod(esetting.getMethod());
                // The seven-entry array carries the suhoor offset at position 0 and the iftar
                // offset at position 5, the same indices read back below as fajr and maghrib.
                prayers.tune(new int[]{esetting.getSehrOffset(),0,0,0,0,esetting.getIftarOffset(),0});

                TimeZone tz = TimeZone.getDefault();
                // getOffset includes daylight saving at this instant, and dividing milliseconds by
                // 3600000.0 gives hours as a fraction: an offset of 19800000 ms becomes 5.5.
                double timeZone = (tz.getOffset(new Date().getTime()) / 3600000.0);

                // Times come from currentDateCalendar rather than the start date, so fajr and
                // maghrib are set even when today falls outside the 30 days.
                ArrayList<String> prayerTimes = prayers.getPrayerTimes(currentDateCalendar, esetting.getLatitude(), esetting.getLongitude(), timeZone);
                esetting.setFajr(prayerTimes.get(0));
                esetting.setMaghrib(prayerTimes.get(5));
                // find which day of Ramzan today is, counting from the start date
                for(int i=0; i<30; i++){
                    // Fields are compared rather than instants, because startCalendar holds the
                    // parsed start date and currentDateCalendar holds the current time. With a
                    // start of 17 May and today 19 May, the match comes at i = 2, giving day 3. If
                    // today is outside the 30 days, today stays false and the Ramzan number is not
                    // set.
                    if (startCalendar.get(Calendar.DAY_OF_MONTH) == currentDateCalendar.get(Calendar.DAY_OF_MONTH) &&
                            startCalendar.get(Calendar.MONTH) == currentDateCalendar.get(Calendar.MONTH) &&
                            startCalendar.get(Calendar.YEAR) == currentDateCalendar.get(Calendar.YEAR)) {
                        esetting.setToday(true);
                        esetting.setRamzan(i+1);
                        break;
                    }else{
                        esetting.setToday(false);
                    }
                    startCalendar.add(Calendar.DATE,1);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("DBError", e.getMessage());
        }finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("DBError", e.getMessage());
                }
            }
        }
        return esetting;
    }

    /**
     * Builds one RamzanCalendar entry per day for 30 days from the stored start date, each with
     * suhoor and iftar times and a flag on the entry that matches today. Returns null if opening
     * or querying the database fails, an empty list if the start date does not parse, and a
     * shorter list if an exception occurs inside the loop.
     */
    public List<RamzanCalendar> getTimeTable() {
        List<RamzanCalendar> list = null;
        DBHelper dbHelper ;
        SQLiteDatabase db ;
        Cursor cursor = null;
        try {
            dbHelper  = new DBHelper(context, "eRamzan.db", null, 1);
            db = dbHelper.getReadableDatabase();
            cursor = db.rawQuery("select * from ESETTING", null);
            list  = new ArrayList<RamzanCalendar>();

            // Unlike in getToday, this Esetting only carries settings into the calculation and is
            // not returned.
            Esetting esetting = new Esetting();
            if (cursor.moveToFirst()) {
                do {
                    esetting.setLatitude(cursor.getDouble(1));
                    esetting.setLongitude(cursor.getDouble(2));
                    esetting.setLocation(cursor.getString(3));
                    esetting.setStartDate(cursor.getString(4));
                    esetting.setSehrOffset(cursor.getInt(5));
                    esetting.setIftarOffset(cursor.getInt(6));
                    esetting.setMethod(cursor.getInt(7));
                    esetting.setJuristic(cursor.getInt(8));
                    esetting.setLatitudeAdjustment(cursor.getInt(9));
                    esetting.setDaylight(cursor.getInt(10));
                    esetting.setIsRingSilent(cursor.getInt(11));
                    esetting.setAzan(cursor.getInt(12));
                } while (cursor.moveToNext());
            }
            db.close();
            dbHelper.close();
            if (esetting != null) {
                Date date = new Date();
                // Locale.US keeps formatting and parsing independent of the device locale.
                DateFormat dateFormat = new SimpleDateFormat("dd/MM/yy", Locale.US);
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(date);
                esetting.setSdate(dateFormat.format(date));
                esetting.setDay(PrayTime.DAY[calendar.get(Calendar.DAY_OF_WEEK)-1]);

                Calendar currentDateCalendar = Calendar.getInstance();
                currentDateCalendar.setTime(date);

                DateFormat cDateFormat = new SimpleDateFormat("yy/MM/dd", Locale.US);
                Date startDate = cDateFormat.parse(esetting.getStartDate());
                Calendar startCalendar = Calendar.getInstance();
                startCalendar.setTime(startDate);

                PrayTime prayers = new PrayTime();
                prayers.setTimeFormat(PrayTime.Time12);
                prayers.setCalcMethod(esetting.getMethod());

                prayers.tune(new int[]{esetting.getSehrOffset(),0,0,0,0,esetting.getIftarOffset(),0});

                TimeZone tz = TimeZone.getDefault();
                double timeZone = (tz.getOffset(new Date().getTime()) / 3600000.0);

                for(int i=0;i<30;i++){
                    // Times are computed for the date in startCalendar, which moves forward one day
                    // per pass.
                    ArrayList<String> prayerTimes = prayers.getPrayerTimes(startCalendar, esetting.getLatitude(), esetting.getLongitude(), timeZone);
                    RamzanCalendar ramzanCalendar = new RamzanCalendar();
                    ramzanCalendar.setRamzan(i+1);
                    // Only the day of month is stored, as text such as 5, with no month or year.
                    ramzanCalendar.setDate(""+startCalendar.get(Calendar.DAY_OF_MONTH));
                    ramzanCalendar.setSuhoor(prayerTimes.get(0));
                    ramzanCalendar.setIftar(prayerTimes.get(5));
                    ramzanCalendar.setDay(PrayTime.DAY[startCalendar.get(Calendar.DAY_OF_WEEK)-1]);
                    // calendar holds the current time. Comparing day, month and year ignores the
                    // hour, so today's entry matches at any time of day.
                    if (calendar.get(Calendar.DAY_OF_MONTH) == startCalendar.get(Calendar.DAY_OF_MONTH) &&
                            calendar.get(Calendar.MONTH) == startCalendar.get(Calendar.MONTH) &&
                            calendar.get(Calendar.YEAR) == startCalendar.get(Calendar.YEAR)) {
                        ramzanCalendar.setToday(true);
                    }else{
                        ramzanCalendar.setToday(false);
                    }
                    list.add(ramzanCalendar);
                    // Each pass reads its times before this advance, so entry i holds the times
                    // for the start date plus i days, with month and year rollover handled by
                    // Calendar.
                    startCalendar.add(Calendar.DATE, 1);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("DBError", e.getMessage());
        }finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("DBError", e.getMessage());
                }
            }
        }
        return list;
    }

    /**
     * Returns the stored settings alone, without computed dates or times. Null is returned only
     * when opening or querying fails before the Esetting is created; an empty table yields an
     * Esetting whose fields are never set here.
     */
    public Esetting getSetting() {
        Esetting esetting = null;
        DBHelper dbHelper ;
        SQLiteDatabase db ;
        Cursor cursor = null;
        try {
           dbHelper  = new DBHelper(context, "eRamzan.db", null, 1);
           db = dbHelper.getReadableDatabase();
            cursor = db
                    .rawQuery("select * from ESETTING", null);
            esetting = new Esetting();
            if (cursor.moveToFirst()) {
                do {
                    esetting.setLatitude(cursor.getDouble(1));
                    esetting.setLongitude(cursor.getDouble(2));
                    esetting.setLocation(cursor.getString(3));
                    esetting.setStartDate(cursor.getString(4));
                    esetting.setSehrOffset(cursor.getInt(5));
                    esetting.setIftarOffset(cursor.getInt(6));
                    esetting.setMethod(cursor.getInt(7));
                    esetting.setJuristic(cursor.getInt(8));
                    esetting.setLatitudeAdjustment(cursor.getInt(9));
                    esetting.setDaylight(cursor.getInt(10));
                    esetting.setIsRingSilent(cursor.getInt(11));
                    esetting.setAzan(cursor.getInt(12));
                } while (cursor.moveToNext());
            }
            db.close();
            dbHelper.close();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("DBError", e.getMessage());
        }finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("DBError", e.getMessage());
                }
            }
        }
        return esetting;
    }

    /**
     * Reverse-geocodes one point to at most one address. Returns null when offline, when no
     * Geocoder backend is present, when nothing is found, or on error. Only the error case shows a
     * toast, with the exception message.
     */
    public Address getLocation(Context context, Location location) {
        Address addr = null;
        try {
            ConnectivityManager cm = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            // isConnectedOrConnecting also accepts a network that is still coming up, so the
            // lookup may be attempted before the connection is usable.
            boolean isConnected = activeNetwork != null
                    && activeNetwork.isConnectedOrConnecting();
            if (isConnected) {
                if (Geocoder.isPresent()) {
                    Geocoder gcd = new Geocoder(context);
                    List<Address> addresses = gcd.getFromLocation(
                            location.getLatitude(), location.getLongitude(), 1);
                    if (addresses.size() > 0) {
                        addr = addresses.get(0);
                    }

                }
            }
        } catch (Exception e) {
            Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
        }
        return addr;
    }
    /**
     * Forward-geocodes a place name to up to five candidates and keeps only those with both
     * latitude and longitude. The returned list is never null. When offline or when the service is
     * missing, a toast is shown and the list comes back empty; an exception shows its message
     * instead.
     */
    public List<Address> getLocation(String locationName) {
        List<Address> list = new ArrayList<Address>();
        try {
            ConnectivityManager cm = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            boolean isConnected = activeNetwork != null
                    && activeNetwork.isConnectedOrConnecting();
            if (isConnected) {
                if (Geocoder.isPresent()) {
                    Geocoder gcd = new Geocoder(context);
                    List<Address> addresses = gcd.getFromLocationName(locationName,5);
                    for (Address addr:addresses){
                        // Address.getLatitude and getLongitude throw when the value is unset, so
                        // this filter lets callers such as updateLocation read coordinates without
                        // checking.
                        if (addr.hasLatitude() && addr.hasLongitude()) {
                                    list.add(addr);
                            }

                        }
                    } else {
                    Toast.makeText(context,"Service Not Available",Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(context,"Internet Connection Not Enabled",Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
        }
        return list;
    }

    /**
     * Writes the address's coordinates and locality into the settings row; getLocality can be
     * null, which the nullable location column accepts. The result is "updated" whenever no
     * exception occurs, even if no row has settingid 1, since the row count from update is
     * ignored.
     */
    public String updateLocation(final Address addr){
        String result="updated";
        DBHelper dbHelper;
        SQLiteDatabase db;
        try{
            dbHelper = new DBHelper(context, "eRamzan.db", null, 1);
            db = dbHelper.getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put("latitude", addr.getLatitude());
            values.put("longitude", addr.getLongitude());
            values.put("location", addr.getLocality());
            // settingid 1 is the row inserted by DBHelper.onCreate, and every update method
            // targets only that row.
            db.update("esetting", values, "settingid = ?", new String[]{"1"});
            db.close();
            dbHelper.close();
        }catch(Exception e){
            result="not updated";
            e.printStackTrace();
            Log.e("DBError", e.getMessage());
        }
        return result;
    }

    /**
     * Stores the offset that getToday and getTimeTable place at position 0 of the PrayTime tune
     * array. A null argument writes SQL NULL into a not-null column, so update throws and the
     * result is "not updated".
     */
    public String updateSuhoorOffset(final Integer suhoorOffset){
        String result="updated";
        DBHelper dbHelper;
        SQLiteDatabase db;
        try{
            dbHelper = new DBHelper(context, "eRamzan.db", null, 1);
            db = dbHelper.getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put("sehrOffset", suhoorOffset);
            db.update("esetting", values, "settingid = ?", new String[]{"1"});
            db.close();
            dbHelper.close();
        }catch(Exception e){
            result="not updated";
            e.printStackTrace();
            Log.e("DBError", e.getMessage());
        }
        return result;
    }

    /**
     * Stores the offset that reaches position 5 of the tune array. The key iftarOffset matches the
     * column iftaroffset because SQLite column names ignore case.
     */
    public String updateIftarOffset(final Integer iftarOffset){
        String result="updated";
        DBHelper dbHelper;
        SQLiteDatabase db;
        try{
            dbHelper = new DBHelper(context, "eRamzan.db", null, 1);
            db = dbHelper.getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put("iftarOffset", iftarOffset);
            db.update("esetting", values, "settingid = ?", new String[]{"1"});
            db.close();
            dbHelper.close();
        }catch(Exception e){
            result="not updated";
            e.printStackTrace();
            Log.e("DBError", e.getMessage());
        }
        return result;
    }

    /**
     * The stored method is passed to PrayTime.setCalcMethod on each read by getToday and
     * getTimeTable.
     */
    public String updateMethod(final Integer method){
        String result="updated";
        DBHelper dbHelper;
        SQLiteDatabase db;
        try{
            dbHelper = new DBHelper(context, "eRamzan.db", null, 1);
            db = dbHelper.getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put("method", method);
            db.update("esetting", values, "settingid = ?", new String[]{"1"});
            db.close();
            dbHelper.close();
        }catch(Exception e){
            result="not updated";
            e.printStackTrace();
            Log.e("DBError", e.getMessage());
        }
        return result;
    }

    /**
     * The juristic value is read back into Esetting by every read method.
     */
    public String updateJuristic(final Integer juristic){
        String result="updated";
        DBHelper dbHelper;
        SQLiteDatabase db;
        try{
            dbHelper = new DBHelper(context, "eRamzan.db", null, 1);
            db = dbHelper.getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put("juristic", juristic);
            db.update("esetting", values, "settingid = ?", new String[]{"1"});
            db.close();
            dbHelper.close();
        }catch(Exception e){
            result="not updated";
            e.printStackTrace();
            Log.e("DBError", e.getMessage());
        }
        return result;
    }
    /**
     * The text must fit the yy/MM/dd pattern that getToday and getTimeTable parse. Otherwise those
     * methods fail at parsing and skip their date-based results, and nothing here checks the
     * format first.
     */
    public String updateStartDate(final String startDate){
        String result="updated";
        DBHelper dbHelper;
        SQLiteDatabase db;
        try{
            dbHelper = new DBHelper(context, "eRamzan.db", null, 1);
            db = dbHelper.getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put("startDate", startDate);
            db.update("esetting", values, "settingid = ?", new String[]{"1"});
            db.close();
            dbHelper.close();
        }catch(Exception e){
            result="not updated";
            e.printStackTrace();
            Log.e("DBError", e.getMessage());
        }
        return result;
    }

    /**
     * Like the other setters, each call opens and closes its own helper, so successive updates are
     * separate writes with no shared transaction.
     */
    public String updateDaylight(final Integer daylight){
        String result="updated";
        DBHelper dbHelper;
        SQLiteDatabase db;
        try{
            dbHelper = new DBHelper(context, "eRamzan.db", null, 1);
            db = dbHelper.getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put("daylight", daylight);
            db.update("esetting", values, "settingid = ?", new String[]{"1"});
            db.close();
            dbHelper.close();
        }catch(Exception e){
            result="not updated";
            e.printStackTrace();
            Log.e("DBError", e.getMessage());
        }
        return result;
    }
}
