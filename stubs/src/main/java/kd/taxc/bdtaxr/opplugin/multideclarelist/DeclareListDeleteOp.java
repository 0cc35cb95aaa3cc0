// Stand-in for the host's tax base library: the delete operation of a multi-table return list.
package kd.taxc.bdtaxr.opplugin.multideclarelist;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

/** On delete, businessDelete gets the business numbers of the deleted returns. */
public abstract class DeclareListDeleteOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        if ("delete".equals(e.getOperationKey())) {
            List<Object> businessnoList = new ArrayList<>();
            for (DynamicObject declare : e.getDataEntities()) {
                businessnoList.add(declare.get("businessno"));
            }
            businessDelete(businessnoList);
        }
    }

    public abstract String getModelNumber();

    protected void businessDelete(List<Object> businessnoList) {
    }
}
