// Stand-in for the host platform: writes objects to the store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Store;

public class SaveServiceHelper {

    /** Inserts new objects and writes the fields of stored ones. */
    public static Object[] save(DynamicObject[] objects) {
        for (DynamicObject object : objects) {
            Store.save(object);
        }
        return objects;
    }

    /** Writes the given fields of stored objects. */
    public static void update(DynamicObject object) {
        Store.save(object);
    }

    public static void update(DynamicObject[] objects) {
        save(objects);
    }
}
