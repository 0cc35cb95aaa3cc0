/*
 * Same unlinking as the dkdjsbbid delete plugins, but for the qysdssbbid field. Deleting
 * declarations resets qysdssbbid to 0 on each withholding draft that referenced one of them, then
 * saves those drafts together.
 */
package kd.taxc.tcnfep.opplugin.declare;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * @Description 删除企业所得税申报表时，清空涉外草稿上关联的申报表id
 */
public class KjqysdsDeleteOp extends AbstractOperationServicePlugIn {


    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        String key = e.getOperationKey();
        // Only the delete operation triggers the reset.
        if (!"delete".equals(key)) {
            return;
        }
        DynamicObject[] dataEntities = e.getDataEntities();
        List<Object> businessnoList = Arrays.stream(dataEntities).map(o -> o.get("id")).collect(Collectors.toList());
        QFilter qFilter = new QFilter("qysdssbbid", "in", businessnoList);
        DynamicObject[] withholdRemits = BusinessDataServiceHelper.load("tcnfep_withhold_remit", "id,qysdssbbid",
                new QFilter[]{qFilter});
        for (DynamicObject withholdRemit : withholdRemits) {
            // 0L leaves the draft with no linked declaration. For example, deleting declaration 7
            // frees every draft whose qysdssbbid was 7.
            withholdRemit.set("qysdssbbid", 0L);
        }
        SaveServiceHelper.save(withholdRemits);

    }
}
