// Stand-in for the host's tax base library: a tax org's unified social credit code.
package kd.taxc.bdtaxr.common.taxorg;

import kd.bos.dataentity.entity.DynamicObject;

public class TaxOrgUtil {
    public static String getUnifiedsocialcode(DynamicObject taxorg) {
        return taxorg == null ? null : taxorg.getString("unifiedsocialcode");
    }
}
