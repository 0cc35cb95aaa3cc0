/*
 * Runs after the audit operation's transaction and writes back data tied to each audited payment
 * record. It reloads every successfully audited record by key, collects the related objects that
 * ExtRecordServiceHelper.recordAudit returns for it, and saves them all in one batch.
 */
package kd.taxc.tcnfep.opplugin.record;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tcnfep.business.draft.ExtRecordServiceHelper;

/**
 * 对外支付备案审核后保存关联数据
 **/
public class ExtRecordAuditOp extends AbstractOperationServicePlugIn {

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs args){
        String operateKey = args.getOperationKey();
        if("audit".equals(operateKey)){
            // Only records whose audit succeeded are handled, so failed ones never reach the
            // helper.
            List<Object> pkValues = operationResult.getSuccessPkIds();
            if(!CollectionUtils.isEmpty(pkValues)) {
                List<DynamicObject> list = new ArrayList<>();
                for(Object pkValue : pkValues){
                    if(null != pkValue){
                        DynamicObject recordObject = ExtRecordServiceHelper.queryRecord(pkValue);
                        if(null == recordObject){
                            continue;
                        }
                        // A null result adds nothing, so a record with no related data is passed
                        // over silently.
                        List<DynamicObject> auditList = ExtRecordServiceHelper.recordAudit(recordObject);
                        if(null != auditList){
                            list.addAll(auditList);
                        }
                    }
                }
                // One save call covers the related objects of all audited records.
                SaveServiceHelper.save(list.toArray(new DynamicObject[0]));
            }
        }
    }
}
