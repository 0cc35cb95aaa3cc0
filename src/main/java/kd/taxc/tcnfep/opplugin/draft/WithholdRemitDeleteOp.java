/*
 * After drafts are deleted, passes their bill numbers to
 * ExtRecordServiceHelper.clearPayaccountDraftnumber. This is the same helper the save plugin calls
 * before it relinks a draft to a payment account.
 */
package kd.taxc.tcnfep.opplugin.draft;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.taxc.tcnfep.business.draft.ExtRecordServiceHelper;

/**
 * @Description 取消关联付款账号的草稿编号
 */
public class WithholdRemitDeleteOp extends AbstractOperationServicePlugIn {

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // All the deleted bill numbers go to the helper in one call.
        List<String> list = Arrays.stream(e.getDataEntities()).map(o -> o.getString("billno")).collect(Collectors.toList());
        ExtRecordServiceHelper.clearPayaccountDraftnumber(list);
    }

}
