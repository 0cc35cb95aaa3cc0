// Stand-in for the host platform: a data entity whose values are read and written by field name.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import standin.Meta;
import standin.Store;

/**
 * Values by name; a dotted path goes through references and is null where a link is empty.
 * A reference may hold the referred id until it is first read, when it is loaded (null if no row).
 */
public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final DataEntityState state = new DataEntityState();

    /** A new object with every field at its empty value. */
    public DynamicObject(DynamicObjectType type) {
        this(type, true);
    }

    public DynamicObject(DynamicObjectType type, boolean withDefaults) {
        this.type = type;
        if (withDefaults) {
            for (DynamicProperty prop : type.getProperties().values()) {
                if (!prop.getKind().startsWith("=")) {
                    values.put(prop.getName(), prop.convert(null));
                }
            }
        }
    }

    /** The stored values, for the stand-in's store. */
    public Map<String, Object> getValues() {
        return values;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    public Object getPkValue() {
        return get("id");
    }

    public Object get(String name) {
        DynamicProperty prop = type.getProperty(name);
        if (values.containsKey(name)) {
            Object value = values.get(name);
            if (prop != null && Meta.isReference(prop.getKind()) && value != null && !(value instanceof DynamicObject)) {
                value = Store.toId(value) == 0L ? null : Store.find(prop.getKind(), value);
                values.put(name, value);
            }
            return value;
        }
        int dot = name.indexOf('.');
        if (prop == null && dot > 0) {
            Object head = get(name.substring(0, dot));
            return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
        }
        if (prop == null) {
            return null;
        }
        if (prop.getKind().startsWith("=")) {
            return get(prop.getKind().substring(1));
        }
        Object value = prop.convert(null);
        if (value instanceof DynamicObjectCollection) {
            values.put(name, value);
        }
        return value;
    }

    public void set(String name, Object value) {
        DynamicProperty prop = type.getProperty(name);
        if (prop == null) {
            values.put(name, value);
        } else if (!prop.getKind().startsWith("=")) {
            values.put(name, prop.convert(value));
        }
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    public long getLong(String name) {
        Object value = get(name);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        return value == null || "".equals(value) ? 0L : Store.toId(value);
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        return value instanceof Boolean ? (Boolean) value : value != null && ("true".equals(value) || "1".equals(value));
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        return value == null || "".equals(value) ? BigDecimal.ZERO : new BigDecimal(value.toString());
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
