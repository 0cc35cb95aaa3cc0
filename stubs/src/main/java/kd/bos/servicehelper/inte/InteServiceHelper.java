// Stand-in for the host platform: each user's date format, a setting that a caller can change.
package kd.bos.servicehelper.inte;

import java.util.HashMap;
import java.util.Map;

public class InteServiceHelper {
    private static final Map<Long, String> DATE_FORMATS = new HashMap<>();

    public static String getDateFormat(long userId) {
        return DATE_FORMATS.getOrDefault(userId, "yyyy-MM-dd");
    }

    public static void setDateFormat(long userId, String format) {
        DATE_FORMATS.put(userId, format);
    }
}
