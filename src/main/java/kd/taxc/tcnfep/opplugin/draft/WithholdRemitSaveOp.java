/*
 * On saving a withholding draft, runs WithholdRemitValidator and keeps the payment account's
 * draftnumber in step with the draft's payaccountnumber. For each draft it looks up the stored
 * copy by billno. A new draft, or one whose account number changed, is relinked; an unchanged
 * number causes no account writes. Relinking clears the draft's bill number through
 * ExtRecordServiceHelper, then writes it onto the account now chosen.
 */
package kd.taxc.tcnfep.opplugin.draft;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tcnfep.business.draft.ExtRecordServiceHelper;
import kd.taxc.tcnfep.business.draft.WithholdRemitHelper;

import org.apache.commons.lang3.ObjectUtils;

/**
 * @Description 涉外草稿保存
 */
public class WithholdRemitSaveOp extends AbstractOperationServicePlugIn {

    /**
     * These are the fields the validator and the relinking read; they are added to the operation's
     * load list.
     */
    private static final List<String> fields = Arrays.asList("org", "contract", "payee", "skssqq", "skssqz",
            "payaccountnumber", "treatyname", "treatyagreement", "yfsjhj", "yfse_qysds", "yfse_zzs");

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().addAll(fields);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new WithholdRemitValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        for (DynamicObject data : e.getDataEntities()) {
            // 查询已保存的草稿，付款账号有变化时才更新
            String payaccountnumber = data.getString("payaccountnumber");
            String billno = data.getString("billno");
            DynamicObject dynamicObject = WithholdRemitHelper.queryDraftByBillno(billno);
            // The stored copy is read in beginOperationTransaction, ahead of the save itself, so
            // it still holds the old account number to compare against.
            if (ObjectUtils.isEmpty(dynamicObject) ||
                    !StringUtil.equals(payaccountnumber, dynamicObject.getString("payaccountnumber"))) {
                updateAccountDraftnumber(data);
            }
        }
    }

    public void updateAccountDraftnumber(DynamicObject data) {
        String billno = data.getString("billno");
        // 清除付款账号上的草稿编号
        ExtRecordServiceHelper.clearPayaccountDraftnumber(Collections.singletonList(billno));

        // 在付款账号上记录草稿编号
        String payaccountnumber = data.getString("payaccountnumber");
        // A blank number stops after the clear, leaving the draft linked to no account.
        if (StringUtil.isNotBlank(payaccountnumber)) {
            DynamicObject dynamicObject = ExtRecordServiceHelper.getAccount(payaccountnumber);
            // An account number with no matching account record writes nothing.
            if (ObjectUtils.isNotEmpty(dynamicObject)) {
                dynamicObject.set("draftnumber", billno);
                SaveServiceHelper.update(dynamicObject);
            }
        }
    }
}
