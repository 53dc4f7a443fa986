package svt.PassPro.helpers;

public class NumberHelpers {

    /** A negative value becomes 0. */
    public static long normalize_value_on_min(long value) {
        return Math.max(0, value);
    }
}
