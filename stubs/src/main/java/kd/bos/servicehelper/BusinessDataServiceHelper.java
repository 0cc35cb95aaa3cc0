// Stand-in for the host platform: loads whole objects from the store, references loaded.
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import standin.Store;

public class BusinessDataServiceHelper {

    /** The object with this id; a missing one is an error, as on the platform. */
    public static DynamicObject loadSingle(Object pk, String entity) {
        DynamicObject object = Store.find(entity, pk);
        if (object == null) {
            throw new IllegalStateException("data of " + entity + " with id " + pk + " does not exist");
        }
        return object;
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return loadSingle(pk, type.getName());
    }

    /** The first object the filters let through, or null; the fields are those selected. */
    public static DynamicObject loadSingle(String entity, String fields, QFilter[] filters) {
        DynamicObject[] objects = load(entity, fields, filters);
        return objects.length == 0 ? null : objects[0];
    }

    public static DynamicObject[] load(String entity, String fields, QFilter[] filters) {
        List<DynamicObject> objects = Store.select(entity, filters);
        for (DynamicObject object : objects) {
            keepSelected(object, fields);
        }
        return objects.toArray(new DynamicObject[0]);
    }

    /** Leaves the id and the first-level fields named in the selection. */
    private static void keepSelected(DynamicObject object, String fields) {
        java.util.Set<String> keep = new java.util.HashSet<>();
        keep.add("id");
        for (String field : fields.split(",")) {
            keep.add(field.trim().split("\\.")[0]);
        }
        object.getValues().keySet().retainAll(keep);
    }
}
