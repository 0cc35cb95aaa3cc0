// Stand-in for the host's tax base library: number helpers; null counts as zero.
package kd.taxc.bdtaxr.common.util.number;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class BigDecimalUtil {
    public static BigDecimal toBigDecimal(Object value) {
        return value == null || "".equals(value.toString()) ? BigDecimal.ZERO : new BigDecimal(value.toString());
    }

    public static BigDecimal addObject(Object a, Object b) {
        return toBigDecimal(a).add(toBigDecimal(b));
    }

    public static BigDecimal subtractObject(Object a, Object b) {
        return toBigDecimal(a).subtract(toBigDecimal(b));
    }

    public static BigDecimal multiplyObject(Object a, Object b, int scale) {
        return multiplyObject(a, b, scale, BigDecimal.ROUND_HALF_UP);
    }

    /** The product kept to scale places with the BigDecimal rounding mode given, e.g. 4 for half up. */
    public static BigDecimal multiplyObject(Object a, Object b, int scale, int roundingMode) {
        return toBigDecimal(a).multiply(toBigDecimal(b)).setScale(scale, RoundingMode.valueOf(roundingMode));
    }
}
