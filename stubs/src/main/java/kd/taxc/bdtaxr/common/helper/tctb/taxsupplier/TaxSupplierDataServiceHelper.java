// Stand-in for the host's tax base library: a supplier's tax data (tctb_tax_supplier) with its treaties.
package kd.taxc.bdtaxr.common.helper.tctb.taxsupplier;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import standin.Store;

public class TaxSupplierDataServiceHelper {
    public static TaxResult<DynamicObject> queryTaxSupplierBySupplierId(Long supplierId) {
        List<DynamicObject> found = Store.select("tctb_tax_supplier", new QFilter("supplier", "=", supplierId));
        return new TaxResult<>(true, found.isEmpty() ? null : found.get(0));
    }
}
