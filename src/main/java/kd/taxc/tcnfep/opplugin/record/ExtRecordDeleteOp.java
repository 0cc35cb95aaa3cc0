/*
 * Resets the contract and ledger data tied to each payment record being deleted, inside the delete
 * transaction. For each entity it reloads the stored record by id and gathers the objects returned
 * by recordResetContract and recordResetAccount. It then saves the contracts and the ledgers as
 * two separate batches. The work runs in beginOperationTransaction, at the start of the delete
 * transaction.
 */
package kd.taxc.tcnfep.opplugin.record;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tcnfep.business.draft.ExtRecordServiceHelper;

/**
 * 对外支付备案删除时重置关联的合同和台账数据
 **/
public class ExtRecordDeleteOp extends AbstractOperationServicePlugIn {
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args){
        String operateKey = args.getOperationKey();
        if("delete".equals(operateKey)){
            // A null entity array skips the whole reset, and null entries inside it are skipped
            // one by one.
            DynamicObject[] objects = args.getDataEntities();
            if(objects != null){
                List<DynamicObject> contractlist = new ArrayList<>();
                List<DynamicObject> accountlist = new ArrayList<>();
                for(DynamicObject object : objects){
                    if(null != object){
                        //查询关联的对外备案记录
                        DynamicObject recordObject = ExtRecordServiceHelper.queryRecord(object.get("id"));
                        if(null!=recordObject) {
                            // The two reset lists are gathered independently, so a null from
                            // either helper only drops that kind of object for this record.
                            List<DynamicObject> resetContracts = ExtRecordServiceHelper.recordResetContract(recordObject);
                            if(null != resetContracts) {
                                contractlist.addAll(resetContracts);
                            }
                            List<DynamicObject> resetAccounts = ExtRecordServiceHelper.recordResetAccount(recordObject);
                            if(null != resetAccounts) {
                                accountlist.addAll(resetAccounts);
                            }
                        }
                    }
                }
                //保存重置后的合同和台账数据
				SaveServiceHelper.save(contractlist.toArray(new DynamicObject[0]));
                // Ledger objects are saved in a second call after the contracts, each list as its
                // own array, which may be empty.
                SaveServiceHelper.save(accountlist.toArray(new DynamicObject[0]));
            }
        }
    }

}
