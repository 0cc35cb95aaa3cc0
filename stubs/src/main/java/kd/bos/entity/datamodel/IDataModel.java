// Stand-in for the host platform: the data of a shown form.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public interface IDataModel {
    Object getValue(String key);

    void setValue(String key, Object value);

    DynamicObject getDataEntity();

    DynamicObjectCollection getEntryEntity(String key);

    IDataEntityProperty getProperty(String key);

    void setDataChanged(boolean changed);
}
