/*
 * Pairs a type string with a whole number of hours; getDuration converts the hours to minutes,
 * e.g. 8 gives 480.
 */
package bririria.Models;

public class Holiday {
    private String type;
    private int hour;

    public Holiday(String type, int hour) {
        this.type = type;
        this.hour = hour;
    }

    public String getType() {
        return type;
    }

    public int getHour() {
        return hour;
    }

    public long getDuration() {
        return hour * 60;
    }
}
