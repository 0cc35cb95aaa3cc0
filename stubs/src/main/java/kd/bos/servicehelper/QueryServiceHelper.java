// Stand-in for the host platform: flat rows named by the selected fields.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import standin.Store;

/** "contract.id as contractid" names a column; a reference selected by its own name gives its id. */
public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
        DynamicObjectCollection rows = new DynamicObjectCollection();
        for (DynamicObject object : Store.select(entity, filters)) {
            DynamicObject row = new DynamicObject(new DynamicObjectType(entity), false);
            for (String field : fields.split(",")) {
                String[] parts = field.trim().split("\\s+(?i)as\\s+");
                Object value = object.get(parts[0].trim());
                if (value instanceof DynamicObject) {
                    value = ((DynamicObject) value).getPkValue();
                } else if (value == null && isReference(object, parts[0].trim())) {
                    value = 0L;
                }
                row.set(parts[parts.length - 1].trim(), value);
            }
            rows.add(row);
        }
        return rows;
    }

    private static boolean isReference(DynamicObject object, String field) {
        kd.bos.dataentity.metadata.dynamicobject.DynamicProperty prop = object.getDynamicObjectType().getProperty(field);
        return prop != null && standin.Meta.isReference(prop.getKind());
    }

    public static DynamicObject queryOne(String entity, String fields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, fields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !Store.select(entity, filters).isEmpty();
    }
}
