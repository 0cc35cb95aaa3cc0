// Stand-in for the host platform: a form's data; a changed value is told to the form's plug-ins.
package standin;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

public class Model implements IDataModel {
    private final FormView view;
    private DynamicObject dataEntity;

    Model(FormView view, DynamicObject dataEntity) {
        this.view = view;
        this.dataEntity = dataEntity;
    }

    @Override
    public Object getValue(String key) {
        return dataEntity.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        set(dataEntity, key, value);
    }

    /** Sets the cell of the entry row that holds the field, as a user typing into it. */
    public void setValue(String key, Object value, int row) {
        for (DynamicProperty entry : dataEntity.getDynamicObjectType().getProperties().values()) {
            if (entry.getEntryType() != null && entry.getEntryType().getProperty(key) != null) {
                set(getEntryEntity(entry.getName()).get(row), key, value);
                return;
            }
        }
        throw new IllegalArgumentException("no entry field " + key + " on " + dataEntity.getDynamicObjectType().getName());
    }

    /** Sets the value (a reference may be given by id) and fires propertyChanged when it changed. */
    private void set(DynamicObject target, String key, Object value) {
        DynamicProperty prop = target.getDynamicObjectType().getProperty(key);
        if (prop == null) {
            throw new IllegalArgumentException("no field " + key + " on " + target.getDynamicObjectType().getName());
        }
        Object oldValue = target.get(key);
        target.set(key, value);
        Object newValue = target.get(key);
        if (!same(oldValue, newValue)) {
            target.getDataEntityState().setBizChanged(prop.getOrdinal(), true);
            PropertyChangedArgs args = new PropertyChangedArgs(prop, new ChangeData[]{new ChangeData(oldValue, newValue)});
            for (AbstractFormPlugin plugin : view.getPlugins()) {
                plugin.propertyChanged(args);
            }
        }
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof DynamicObject && b instanceof DynamicObject) {
            return Store.toId(a).equals(Store.toId(b));
        }
        if (a instanceof BigDecimal && b instanceof BigDecimal) {
            return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
        }
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    void setDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String key) {
        return dataEntity.getDynamicObjectCollection(key);
    }

    @Override
    public IDataEntityProperty getProperty(String key) {
        return dataEntity.getDynamicObjectType().getProperty(key);
    }

    @Override
    public void setDataChanged(boolean changed) {
        // Here only false does anything, by clearing the change marks, and true is ignored. The
        // platform's model, by contrast, records that the data has changed when it is given true.
        if (!changed) {
            dataEntity.getDataEntityState().clearBizChanged();
        }
    }
}
