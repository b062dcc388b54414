/*
 * Creates and versions the local SQLite database that holds one row of prayer-time settings. The
 * constructor fixes the file name and version, so onCreate runs once on first open, building
 * ESETTING and inserting its default row, and onUpgrade rebuilds everything from scratch. The
 * update methods in DynamicHelper target that row by settingid 1.
 */
package util;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DBHelper extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "eRamzan.db";
    public static final int DATABASE_VERSION = 1;
    public static SQLiteDatabase database;

    public DBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        // The name and version arguments are ignored, so every instance opens the same file at the
        // same version.
        super(context, DATABASE_NAME, factory, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {

        try {
            // settingid is declared integer primary key, which SQLite treats as the rowid, so the
            // insert below, which gives no settingid, gets 1 in the new table.
            String sql = "create table ESETTING(settingid integer primary key not null, latitude real not null, longitude real not null, location text, "
                    + "startDate text not null, "
                    + "sehrOffset integer not null, iftaroffset integer not null, method integer not null, "
                    + "juristic integer not null, latitudeAdjustment integer not null, daylight integer not null, "
                    + "isRingSilent integer not null, azan integer not null)";

            sqLiteDatabase.execSQL(sql);

            ContentValues ramzanValues = new ContentValues();
            ramzanValues.put("latitude", 0);
            ramzanValues.put("longitude", 0);
            ramzanValues.put("location", "Unknown Location");
            ramzanValues.put("startDate", "2018/05/17");
            ramzanValues.put("sehrOffset", 0);
            ramzanValues.put("iftarOffset", 0);
            ramzanValues.put("method", 1);
            ramzanValues.put("juristic", 1);
            ramzanValues.put("latitudeAdjustment", 0);
            ramzanValues.put("daylight", 0);
            ramzanValues.put("isRingSilent", 0);
            ramzanValues.put("azan", 0);
            sqLiteDatabase.insertOrThrow("esetting", null, ramzanValues);

        } catch (Exception ex) {
            ex.printStackTrace();
            Log.e("DB ERROR", ex.getMessage());
        }

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        String sql = "drop table if exists ESETTING";
        db.execSQL(sql);

        String LOCATION = "drop table if exists LOCATION";
        db.execSQL(LOCATION);
        onCreate(db);
    }

    /**
     * An empty override keeps the data when the stored version is newer, where the base class
     * would throw instead.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
