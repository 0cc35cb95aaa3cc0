// Stand-in for the host's tax base library: the delete operation of a multi-table return list.
package kd.taxc.bdtaxr.opplugin.multideclarelist;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;

/**
 * On delete, only returns in status A may go: any other stops the whole delete with one line a
 * return. Else businessDelete gets the business numbers of the deleted returns.
 */
public abstract class DeclareListDeleteOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        if ("delete".equals(e.getOperationKey())) {
            List<String> refused = new ArrayList<>();
            List<Object> businessnoList = new ArrayList<>();
            for (DynamicObject declare : e.getDataEntities()) {
                if (!"A".equals(declare.getString("billstatus"))) {
                    refused.add(String.format("编码为%s的申报表不是暂存状态，不能删除", declare.getString("billno")));
                }
                businessnoList.add(declare.get("businessno"));
            }
            if (!refused.isEmpty()) {
                throw new KDBizException(String.join(System.lineSeparator(), refused));
            }
            businessDelete(businessnoList);
        }
    }

    public abstract String getModelNumber();

    protected void businessDelete(List<Object> businessnoList) {
    }
}
