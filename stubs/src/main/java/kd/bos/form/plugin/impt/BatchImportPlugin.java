// Stand-in for the host platform: the base of an import plug-in; save stores the rows left.
package kd.bos.form.plugin.impt;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.orm.query.QFilter;
import standin.Meta;
import standin.Operations;
import standin.Store;

public class BatchImportPlugin {
    private String billFormId;

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    /** What the platform does with the imported rows. */
    public void run(List<ImportBillData> rows, ImportLogger logger) {
        beforeSave(rows, logger);
        save(rows, logger);
    }

    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
    }

    /** Saves each row as the save operation does; a reference is given as {"billno": ...} or {"number": ...} of the row it names. */
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        List<Object> ids = new ArrayList<>();
        for (ImportBillData row : rowdatas) {
            DynamicObject object = new DynamicObject(Meta.type(billFormId));
            for (Map.Entry<String, Object> value : row.getData().entrySet()) {
                DynamicProperty prop = object.getDynamicObjectType().getProperty(value.getKey());
                if (prop == null) {
                    continue;
                }
                Object v = value.getValue();
                if (v instanceof Map) {
                    Map.Entry<?, ?> key = ((Map<?, ?>) v).entrySet().iterator().next();
                    List<DynamicObject> found = Store.select(prop.getKind(), new QFilter((String) key.getKey(), "=", key.getValue()));
                    v = found.isEmpty() ? null : found.get(0);
                }
                object.set(value.getKey(), v);
            }
            Operations.execute(billFormId, "save", object);
            ids.add(object.getPkValue());
        }
        return ApiResult.success(ids);
    }
}
