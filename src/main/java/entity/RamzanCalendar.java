/*
 * Holds one row of a 30-day sehr and iftar table; its values are set once, when the table is
 * built.
 */
package entity;

/**
 * One day of the 30-day table that DynamicHelper.getTimeTable builds.
 */
public class RamzanCalendar {
    private int ramzan;
    /**
     * Day of the month only, without padding, such as 5.
     */
    private String date;
    private String suhoor;
    private String iftar;
    private String day;
    /**
     * Set only for the one row whose date is today.
     */
    private boolean today;

    public int getRamzan() { return ramzan; }
    public void setRamzan(int ramzan) { this.ramzan = ramzan; }
    public String getDate() { return date; }
    public void setDate(String date) { this.date = date; }
    public String getSuhoor() { return suhoor; }
    public void setSuhoor(String suhoor) { this.suhoor = suhoor; }
    public String getIftar() { return iftar; }
    public void setIftar(String iftar) { this.iftar = iftar; }
    public String getDay() { return day; }
    public void setDay(String day) { this.day = day; }
    public boolean isToday() { return today; }
    public void setToday(boolean today) { this.today = today; }
}
