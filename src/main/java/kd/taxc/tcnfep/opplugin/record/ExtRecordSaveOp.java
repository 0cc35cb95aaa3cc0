/*
 * After a save or submit commits, refreshes the data tied to each payment record that succeeded.
 * Each success key is reloaded through queryRecord, the related objects from recordSave are
 * collected, and all of them are written back in one batch save.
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
 * 对外支付备案保存、提交后保存关联数据
 **/
public class ExtRecordSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs args){
        String operateKey = args.getOperationKey();
        // Submit shares this path, so submitting a record reruns the same write-back as saving it.
        if("save".equals(operateKey) || "submit".equals(operateKey)){
            List<Object> pkValues = operationResult.getSuccessPkIds();
            if(!CollectionUtils.isEmpty(pkValues)) {
                List<DynamicObject> list = new ArrayList<>();
                for(Object pkValue : pkValues){
                    //查询此对外备案是否存在
                    DynamicObject recordObject = ExtRecordServiceHelper.queryRecord(pkValue);
                    if(null == recordObject){
                        continue;
                    }
                    List<DynamicObject> saveList = ExtRecordServiceHelper.recordSave(recordObject);
                    if(null != saveList){
                        list.addAll(saveList);
                    }
                }
                // Nothing is saved per record; all collected objects go in one call.
                SaveServiceHelper.save(list.toArray(new DynamicObject[0]));
            }
        }
    }
}
