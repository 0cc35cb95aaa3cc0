// Stand-in for the host platform: a filter evaluated against the rows of the store.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import standin.Meta;

/** Signs: =, !=, <>, >, >=, <, <=, in, not in, like, not like, is null, is not null; joined by and/or in order. */
public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[]{"and", filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[]{"or", filter});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    /** Whether the object passes this filter and the ones joined to it. */
    public boolean test(DynamicObject object) {
        boolean result = testOwn(object);
        for (Object[] nest : nests) {
            boolean other = ((QFilter) nest[1]).test(object);
            result = "and".equals(nest[0]) ? result && other : result || other;
        }
        return result;
    }

    private boolean testOwn(DynamicObject object) {
        Object actual = actual(object);
        switch (cp) {
            case "=":
                return same(actual, value);
            case "!=": case "<>":
                return !same(actual, value);
            // Two strings can never be ordered here, since compare gives Integer.MIN_VALUE for
            // them, so >, >=, < and <= on text are always false, unlike the SQL the platform
            // builds, where text compares in collation order.
            case ">":
                return compare(actual, value) > 0;
            case ">=":
                return compare(actual, value) >= 0;
            case "<":
                return compare(actual, value) < 0 && compare(actual, value) != Integer.MIN_VALUE;
            case "<=":
                return compare(actual, value) <= 0 && compare(actual, value) != Integer.MIN_VALUE;
            case "in":
                return values().stream().anyMatch(v -> same(actual, v));
            case "not in":
                return values().stream().noneMatch(v -> same(actual, v));
            case "like":
                return actual != null && like(actual.toString());
            case "not like":
                return actual == null || !like(actual.toString());
            case "is null":
                return actual == null;
            case "is not null":
                return actual != null;
            default:
                throw new IllegalArgumentException("compare sign " + cp);
        }
    }

    /** The row's value; a reference gives its id, 0 when empty. */
    private Object actual(DynamicObject object) {
        Object actual = object.get(property);
        if (actual instanceof DynamicObject) {
            return ((DynamicObject) actual).getPkValue();
        }
        DynamicProperty prop = object.getDynamicObjectType().getProperty(property);
        return actual == null && prop != null && Meta.isReference(prop.getKind()) ? Long.valueOf(0L) : actual;
    }

    private Collection<?> values() {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        return value == null ? new ArrayList<>() : Arrays.asList(value);
    }

    private boolean like(String text) {
        String regex = Pattern.quote(value.toString()).replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q");
        return text.matches(regex);
    }

    private static boolean same(Object a, Object b) {
        if (a == null || b == null) {
            return a == b;
        }
        int c = compare(a, b);
        return c == Integer.MIN_VALUE ? a.toString().equals(b.toString()) : c == 0;
    }

    /** Numbers by value, dates by time, else Integer.MIN_VALUE when they cannot be ordered. */
    private static int compare(Object a, Object b) {
        if (a instanceof DynamicObject) {
            a = ((DynamicObject) a).getPkValue();
        }
        if (b instanceof DynamicObject) {
            b = ((DynamicObject) b).getPkValue();
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        if (x != null && y != null && (a instanceof Number || b instanceof Number || a instanceof Boolean || b instanceof Boolean)) {
            return x.compareTo(y);
        }
        if (a instanceof String && b instanceof String) {
            return a.equals(b) ? 0 : Integer.MIN_VALUE;
        }
        return Integer.MIN_VALUE;
    }

    private static BigDecimal number(Object o) {
        if (o instanceof Boolean) {
            return (Boolean) o ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (o instanceof Number || (o instanceof String && ((String) o).matches("[-+]?\\d+(\\.\\d+)?"))) {
            return new BigDecimal(o.toString());
        }
        return null;
    }
}
