/*
 * After an unaudit commits, writes back data tied to each payment record whose unaudit succeeded.
 * Each success key is reloaded by queryRecord, the objects from recordUnAudit are gathered, and
 * the whole set is saved at once.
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
 * 对外支付备案反审核后保存关联数据
 **/
public class ExtRecordUnAuditOp extends AbstractOperationServicePlugIn {

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs args){
        String operateKey = args.getOperationKey();
        if("unaudit".equals(operateKey)){
            List<Object> pkValues = operationResult.getSuccessPkIds();
            if(!CollectionUtils.isEmpty(pkValues)) {
                List<DynamicObject> list = new ArrayList<>();
                for(Object pkValue : pkValues){
                    // Null keys and records that cannot be reloaded are both skipped, so one
                    // missing record does not stop the rest.
                    if(null != pkValue){
                        DynamicObject recordObject = ExtRecordServiceHelper.queryRecord(pkValue);
                        if(null == recordObject){
                            continue;
                        }
                        // A null result adds nothing for that record.
                        List<DynamicObject> unAuditList = ExtRecordServiceHelper.recordUnAudit(recordObject);
                        if(null != unAuditList){
                            list.addAll(unAuditList);
                        }
                    }
                }
                // All gathered objects are saved in one call, even when the list is empty.
                SaveServiceHelper.save(list.toArray(new DynamicObject[0]));
            }
        }
    }
}
