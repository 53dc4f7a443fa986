package svt.PassPro.helpers;

public class Util {

    /** "HH:MM[:SS]" as minutes of hours*60+minutes; seconds are dropped. */
    public static int parseMySQLTimeStringToMinutes(String time) {
        String[] parts = time.trim().split(":");
        return Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);
    }
}
