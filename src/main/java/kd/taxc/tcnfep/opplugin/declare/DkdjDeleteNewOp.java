/*
 * Extends the shared declaration-list delete. After the base class's own work, a delete also
 * unlinks withholding drafts (tcnfep_withhold_remit) from the deleted declarations by resetting
 * their dkdjsbbid. getModelNumber ties the plugin to the model of the TSCOO1 entry. businessDelete
 * is overridden with an empty body, so the only extra work this class adds is that reset.
 */
package kd.taxc.tcnfep.opplugin.declare;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;
import kd.taxc.bdtaxr.opplugin.multideclarelist.DeclareListDeleteOp;

/**
 * @Description 删除申报表时，清空涉外草稿上关联的申报表id
 */
public class DkdjDeleteNewOp extends DeclareListDeleteOp {
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // The base behaviour runs first for every operation key, before the delete-only reset
        // below.
        super.beginOperationTransaction(e);
        String key = e.getOperationKey();
        if (!"delete".equals(key)) {
            return;
        }
        DynamicObject[] dataEntities = e.getDataEntities();
        List<Object> businessnoList = Arrays.stream(dataEntities).map(o -> o.get("id")).collect(Collectors.toList());
        QFilter qFilter = new QFilter("dkdjsbbid", "in", businessnoList);
        DynamicObject[] withholdRemits = BusinessDataServiceHelper.load("tcnfep_withhold_remit", "id,dkdjsbbid",
                new QFilter[]{qFilter});
        for (DynamicObject withholdRemit : withholdRemits) {
            // 0L marks the draft as no longer linked. For example, deleting declarations 11 and 12
            // resets every draft whose dkdjsbbid is 11 or 12.
            withholdRemit.set("dkdjsbbid", 0L);
        }
        SaveServiceHelper.save(withholdRemits);

    }

    @Override
    public String getModelNumber() {
        return MultiTableEnum.TSCOO1.getModel();
    }

    @Override
    protected void businessDelete(List<Object> businessnoList) {

    }

}
