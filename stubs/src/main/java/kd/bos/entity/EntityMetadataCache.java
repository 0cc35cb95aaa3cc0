// Stand-in for the host platform: the entity types built from metadata.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import standin.Meta;

public class EntityMetadataCache {
    public static DynamicObjectType getDataEntityType(String entity) {
        return Meta.type(entity);
    }
}
