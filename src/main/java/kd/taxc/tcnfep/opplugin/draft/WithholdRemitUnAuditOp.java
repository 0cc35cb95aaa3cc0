/*
 * On unaudit, finds every payment account whose draftnumber is one of the drafts' bill numbers,
 * sets six amount and rate fields to zero, and saves the accounts in one batch. This undoes the
 * copy made on audit. It also clears sjfkjeyb, dollarexchangerate and sjfkjemy, which the audit
 * copy does not set.
 */
package kd.taxc.tcnfep.opplugin.draft;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * @Description 反审核时清零付款账号上的税额和付款金额
 */
public class WithholdRemitUnAuditOp extends AbstractOperationServicePlugIn {

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        List<String> billnos = Arrays.stream(dataEntities).map(d -> d.getString("billno")).collect(Collectors.toList());
        // 获取付款账号
        DynamicObject[] acclist = BusinessDataServiceHelper.load("tcnfep_ext_payment_acc", "yfzzsermb,yfqysdsermb,sjfkjermb,sjfkjeyb,dollarexchangerate,sjfkjemy", new QFilter[]{new QFilter("draftnumber", "in", billnos)});
        for (DynamicObject object : acclist) {
            object.set("yfzzsermb", BigDecimal.ZERO);
            object.set("yfqysdsermb", BigDecimal.ZERO);
            object.set("sjfkjermb", BigDecimal.ZERO);
            object.set("sjfkjeyb", BigDecimal.ZERO);
            object.set("dollarexchangerate", BigDecimal.ZERO);
            object.set("sjfkjemy", BigDecimal.ZERO);
        }
        // Accounts not linked to any draft in this batch are not loaded and keep their values.
        SaveServiceHelper.save(acclist);
    }
}
