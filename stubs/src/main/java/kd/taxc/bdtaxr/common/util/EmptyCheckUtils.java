// Stand-in for the host's tax base library: emptiness of texts, collections, maps and arrays.
package kd.taxc.bdtaxr.common.util;

import java.util.Collection;
import java.util.Map;

public class EmptyCheckUtils {
    public static boolean isEmpty(Object value) {
        if (value instanceof String) {
            return ((String) value).isEmpty();
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).isEmpty();
        }
        if (value instanceof Map) {
            return ((Map<?, ?>) value).isEmpty();
        }
        if (value instanceof Object[]) {
            return ((Object[]) value).length == 0;
        }
        return value == null;
    }

    public static boolean isNotEmpty(Object value) {
        return !isEmpty(value);
    }
}
