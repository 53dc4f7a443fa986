/*
 * Formats a minute count as hours:minutes, e.g. 125 gives "2:5".
 */
package bririria.Helpers;

public class Utils 
{
    public static String minutesToString(long minutes)
    {
        long hours = minutes/60;
        return hours+":"+(minutes-(hours*60));
    }
}
