/*
 * Carries one settings row between storage and the screens. The stored fields (place, start date,
 * offsets and method choices) are filled from the row, while sdate, day, fajr, maghrib, today and
 * ramzan hold what is worked out for the current day. It holds no logic, so every value is
 * whatever the last setter put there.
 */
package entity;

/**
 * The settings row of ESETTING, plus what DynamicHelper.getToday derives from it for today.
 */
public class Esetting {
    private double latitude;
    private double longitude;
    private String location;
    /**
     * Text of the first day of Ramzan, stored as yyyy/MM/dd, or unpadded as in 2020/4/24 when it
     * comes from the date picker.
     */
    private String startDate;
    /**
     * Minutes added to fajr for sehr; a stored 2 moves 04:10 am to 04:12 am.
     */
    private int sehrOffset;
    private int iftarOffset;
    /**
     * Stored as the radio button index minus one, so rbmethod5 gives 4 and rbmethod7 gives 6.
     */
    private int method;
    private int juristic;
    private int latitudeAdjustment;
    private int daylight;
    private int isRingSilent;
    private int azan;
    private String sdate;
    private String day;
    private String fajr;
    private String maghrib;
    /**
     * True only while today lies in the 30 days from startDate; ramzan is then the day number, 3
     * for a start two days back.
     */
    private boolean today;
    private int ramzan;

    public double getLatitude() { return latitude; }
    public void setLatitude(double latitude) { this.latitude = latitude; }
    public double getLongitude() { return longitude; }
    public void setLongitude(double longitude) { this.longitude = longitude; }
    public String getLocation() { return location; }
    public void setLocation(String location) { this.location = location; }
    public String getStartDate() { return startDate; }
    public void setStartDate(String startDate) { this.startDate = startDate; }
    public int getSehrOffset() { return sehrOffset; }
    public void setSehrOffset(int sehrOffset) { this.sehrOffset = sehrOffset; }
    public int getIftarOffset() { return iftarOffset; }
    public void setIftarOffset(int iftarOffset) { this.iftarOffset = iftarOffset; }
    public int getMethod() { return method; }
    public void setMethod(int method) { this.method = method; }
    public int getJuristic() { return juristic; }
    public void setJuristic(int juristic) { this.juristic = juristic; }
    public void setLatitudeAdjustment(int latitudeAdjustment) { this.latitudeAdjustment = latitudeAdjustment; }
    public int getDaylight() { return daylight; }
    public void setDaylight(int daylight) { this.daylight = daylight; }
    public void setIsRingSilent(int isRingSilent) { this.isRingSilent = isRingSilent; }
    public void setAzan(int azan) { this.azan = azan; }
    public String getSdate() { return sdate; }
    public void setSdate(String sdate) { this.sdate = sdate; }
    public String getDay() { return day; }
    public void setDay(String day) { this.day = day; }
    public String getFajr() { return fajr; }
    public void setFajr(String fajr) { this.fajr = fajr; }
    public String getMaghrib() { return maghrib; }
    public void setMaghrib(String maghrib) { this.maghrib = maghrib; }
    public boolean isToday() { return today; }
    public void setToday(boolean today) { this.today = today; }
    public int getRamzan() { return ramzan; }
    public void setRamzan(int ramzan) { this.ramzan = ramzan; }
}
