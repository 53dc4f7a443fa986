/*
 * Public counters for worked time, all starting at zero.
 */
package bririria.Models;

public class WorkTime {
    public long totalWorked = 0;
    public long totalDayWorked = 0;
    public long totalNightWorked = 0;
    public long afterNight = 0;
    public long beforeNight = 0;
}
