// Stand-in for the host platform: localized texts; there is one language, so a text is given back as it is.
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String text, String key, String project, Object... args) {
        return text;
    }
}
