// Stand-in for the host's tax base library: an org's tax main data (tctb_taxc_main) from the store.
package kd.taxc.bdtaxr.common.helper.tctb.taxcmain;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import standin.Store;

public class TaxcMainDataServiceHelper {
    /** The org's tax main data, or no data when it has none. */
    public static TaxResult<DynamicObject> queryTaxcMainByOrgId(Long orgId) {
        List<DynamicObject> found = Store.select("tctb_taxc_main", new QFilter("taxorg", "=", orgId));
        return new TaxResult<>(true, found.isEmpty() ? null : found.get(0));
    }

    /** Success only for an org whose tax main data exists, is audited and is usable. */
    public static TaxResult<DynamicObject> isTaxcMainByOrgId(Long orgId) {
        DynamicObject data = queryTaxcMainByOrgId(orgId).getData();
        boolean usable = data != null && "C".equals(data.getString("status")) && data.getBoolean("enable");
        return new TaxResult<>(usable, data);
    }
}
