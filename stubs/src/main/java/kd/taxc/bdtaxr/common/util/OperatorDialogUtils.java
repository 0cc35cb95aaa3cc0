// Stand-in for the host's tax base library: keeps an entry in the operation log (bos_operationlog).
package kd.taxc.bdtaxr.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import standin.Store;

public class OperatorDialogUtils {
    public static void operateDialog(String templateType, String formId, String operation, String message, Long orgId) {
        DynamicObject log = new DynamicObject(EntityMetadataCache.getDataEntityType("bos_operationlog"));
        log.set("templatetype", templateType);
        log.set("formid", formId);
        log.set("operation", operation);
        log.set("message", message);
        log.set("org", orgId);
        Store.save(log);
    }
}
