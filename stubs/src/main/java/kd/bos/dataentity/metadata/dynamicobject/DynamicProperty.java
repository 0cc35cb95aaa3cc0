// Stand-in for the host platform: a typed property; it turns a given value into the stored one.
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import standin.Meta;

/**
 * Kinds: id, text, decimal, integer, date, boolean, entry, "=path" (shown from another field) or
 * the id of the entity referred to. Empty text, numbers and booleans hold "", zero and false.
 */
public class DynamicProperty implements IDataEntityProperty {
    private final String name;
    private final String kind;
    private int ordinal;
    private DynamicObjectType entryType;

    public DynamicProperty(String name, String kind) {
        this.name = name;
        this.kind = kind;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getKind() {
        return kind;
    }

    public int getOrdinal() {
        return ordinal;
    }

    void setOrdinal(int ordinal) {
        this.ordinal = ordinal;
    }

    public DynamicObjectType getEntryType() {
        return entryType;
    }

    public void setEntryType(DynamicObjectType entryType) {
        this.entryType = entryType;
    }

    /** The stored form of a value given for this property. */
    public Object convert(Object value) {
        if (value instanceof DynamicObject && !Meta.isReference(kind)) {
            value = ((DynamicObject) value).getPkValue();
        }
        switch (kind) {
            case "id":
                return value == null || "".equals(value) ? 0L : standin.Store.toId(value);
            case "text":
                return value == null ? "" : value.toString();
            case "decimal":
                return value == null || "".equals(value) ? BigDecimal.ZERO : new BigDecimal(value.toString());
            case "integer":
                return value == null || "".equals(value) ? 0 : new BigDecimal(value.toString()).intValue();
            case "boolean":
                return value instanceof Boolean ? value : value != null && ("true".equals(value.toString()) || "1".equals(value.toString()));
            case "date":
                return value == null || value instanceof Date ? value : parseDate(value.toString());
            case "entry":
                DynamicObjectCollection rows = new DynamicObjectCollection(entryType);
                if (value instanceof Collection) {
                    for (Object row : (Collection<?>) value) {
                        rows.add((DynamicObject) row);
                    }
                }
                return rows;
            default:
                return value instanceof String && ((String) value).isEmpty() ? null : value;
        }
    }

    private static Date parseDate(String text) {
        try {
            return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
