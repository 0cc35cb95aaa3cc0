// Stand-in for the host platform: the one in-memory store of a process, rows by table and id.
package standin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.query.QFilter;

/** Rows keep plain values: a reference as the referred id (0 when empty), an entry as a list of rows. */
public final class Store {
    /**
     * Rows live only in these static maps for the life of the process and are lost on clear() or
     * exit. The platform, by contrast, writes saved bills to its database.
     */
    private static final Map<String, Map<Long, Map<String, Object>>> TABLES = new LinkedHashMap<>();
    private static final AtomicLong IDS = new AtomicLong(1000);

    private Store() {
    }

    public static void clear() {
        TABLES.clear();
    }

    public static long newId() {
        return IDS.incrementAndGet();
    }

    private static Map<Long, Map<String, Object>> table(String table) {
        return TABLES.computeIfAbsent(table, t -> new LinkedHashMap<>());
    }

    /** Every object of the entity, loaded whole, that all the filters let through. */
    public static List<DynamicObject> select(String entity, QFilter... filters) {
        List<DynamicObject> result = new ArrayList<>();
        DynamicObjectType type = Meta.type(entity);
        for (String table : Meta.tables(entity)) {
            for (Map<String, Object> row : new ArrayList<>(table(table).values())) {
                DynamicObject object = toObject(type, row);
                if (matches(object, filters)) {
                    result.add(object);
                }
            }
        }
        return result;
    }

    public static boolean matches(DynamicObject object, QFilter... filters) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.test(object)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** The object with this id, or null. */
    public static DynamicObject find(String entity, Object id) {
        Long key = toId(id);
        for (String table : Meta.tables(entity)) {
            Map<String, Object> row = table(table).get(key);
            if (row != null) {
                return toObject(Meta.type(entity), row);
            }
        }
        return null;
    }

    public static Long toId(Object id) {
        if (id instanceof DynamicObject) {
            return toId(((DynamicObject) id).getPkValue());
        }
        if (id instanceof Number) {
            return ((Number) id).longValue();
        }
        if (id == null || id.toString().trim().isEmpty()) {
            return 0L;
        }
        return new BigDecimal(id.toString().trim()).longValue();
    }

    private static DynamicObject toObject(DynamicObjectType type, Map<String, Object> row) {
        DynamicObject object = new DynamicObject(type, false);
        for (Map.Entry<String, Object> value : row.entrySet()) {
            DynamicProperty prop = type.getProperty(value.getKey());
            if (prop != null && "entry".equals(prop.getKind())) {
                DynamicObjectCollection entries = new DynamicObjectCollection(prop.getEntryType());
                for (Object entry : (List<?>) value.getValue()) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> entryRow = (Map<String, Object>) entry;
                    entries.add(toObject(prop.getEntryType(), entryRow));
                }
                object.getValues().put(value.getKey(), entries);
            } else {
                object.getValues().put(value.getKey(), value.getValue());
            }
        }
        return object;
    }

    private static Map<String, Object> toRow(DynamicObject object) {
        Map<String, Object> row = new LinkedHashMap<>();
        for (Map.Entry<String, Object> value : object.getValues().entrySet()) {
            DynamicProperty prop = object.getDynamicObjectType().getProperty(value.getKey());
            Object v = value.getValue();
            if (prop != null && prop.getKind().startsWith("=")) {
                continue;
            }
            if (v instanceof DynamicObjectCollection) {
                List<Map<String, Object>> entries = new ArrayList<>();
                for (DynamicObject entry : (DynamicObjectCollection) v) {
                    if (toId(entry.getPkValue()) == 0L) {
                        entry.set("id", newId());
                    }
                    entries.add(toRow(entry));
                }
                v = entries;
            } else if (prop != null && Meta.isReference(prop.getKind())) {
                v = toId(v);
            }
            row.put(value.getKey(), v);
        }
        return row;
    }

    /** Inserts the object, or writes its fields over the stored row; a new object gets an id. */
    public static void save(DynamicObject object) {
        if (toId(object.getPkValue()) == 0L) {
            object.set("id", newId());
        }
        Long id = toId(object.getPkValue());
        String tableName = null;
        for (String table : Meta.tables(object.getDynamicObjectType().getName())) {
            if (table(table).containsKey(id)) {
                tableName = table;
            }
        }
        if (tableName == null) {
            tableName = Meta.tables(object.getDynamicObjectType().getName()).get(0);
            Map<String, Object> row = toRow(new DynamicObject(object.getDynamicObjectType()));
            row.putAll(toRow(object));
            table(tableName).put(id, row);
        } else {
            table(tableName).get(id).putAll(toRow(object));
        }
    }

    /** Stores a new object of the entity with the given field and value pairs, as host data. */
    public static DynamicObject insert(String entity, Object... fieldValues) {
        DynamicObject object = new DynamicObject(Meta.type(entity));
        for (int i = 0; i < fieldValues.length; i += 2) {
            object.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        save(object);
        return object;
    }

    public static void delete(String entity, Object id) {
        for (String table : Meta.tables(entity)) {
            table(table).remove(toId(id));
        }
    }
}
