// Stand-in for the host platform: text helpers.
package kd.bos.dataentity.utils;

public class StringUtils {
    public static boolean isNotBlank(String text) {
        return org.apache.commons.lang3.StringUtils.isNotBlank(text);
    }

    public static boolean equalsIgnoreCase(String a, String b) {
        return org.apache.commons.lang3.StringUtils.equalsIgnoreCase(a, b);
    }

    public static String trimToEmpty(String text) {
        return org.apache.commons.lang3.StringUtils.trimToEmpty(text);
    }
}
