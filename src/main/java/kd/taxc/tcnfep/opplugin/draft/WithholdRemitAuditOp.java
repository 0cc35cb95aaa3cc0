/*
 * When drafts are audited, copies each draft's tax amounts and payment amount onto the payment
 * account (tcnfep_ext_payment_acc) whose draftnumber holds the draft's bill number. Drafts are
 * indexed by billno, and the matching accounts are loaded in one query, updated in memory and
 * saved in one batch. WithholdRemitUnAuditOp sets the same account fields to zero on the reverse
 * operation.
 */
package kd.taxc.tcnfep.opplugin.draft;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;

/**
 * @Description 审核时将草稿上的税额和付款金额同步到付款账号
 */
public class WithholdRemitAuditOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Asks the operation to load the three draft fields copied below.
        e.getFieldKeys().addAll(Arrays.asList("yfse_zzs", "yfse_qysds", "sjfkjermb"));
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        // If two drafts share a billno, the first one in its group supplies the values.
        Map<String, List<DynamicObject>> draftMap = Arrays.stream(dataEntities).collect(Collectors.groupingBy(d -> d.getString("billno")));
        List<String> billnos = Arrays.stream(dataEntities).map(d -> d.getString("billno")).collect(Collectors.toList());
        // 获取付款账号
        DynamicObject[] acclist = BusinessDataServiceHelper.load("tcnfep_ext_payment_acc",
                "draftnumber,yfzzsermb,yfqysdsermb,sjfkjermb,sjfkjeyb,dollarexchangerate,sjfkjemy",
                new QFilter[]{new QFilter("draftnumber", "in", billnos)});
        for (DynamicObject object : acclist) {
            String draftnumber = object.getString("draftnumber");
            List<DynamicObject> draftList = draftMap.get(draftnumber);
            if (EmptyCheckUtils.isNotEmpty(draftList)) {
                DynamicObject draft = draftList.get(0);
                object.set("yfzzsermb", draft.get("yfse_zzs"));
                object.set("yfqysdsermb", draft.get("yfse_qysds"));
                object.set("sjfkjermb", draft.get("sjfkjermb"));
            }
        }
        // The other loaded fields (sjfkjeyb, dollarexchangerate, sjfkjemy) are saved as they were
        // read.
        SaveServiceHelper.save(acclist);
    }
}
