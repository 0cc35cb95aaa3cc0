/*
 * Builds the business parameters for this declaration request from the default ones plus draft
 * data: the request's taxsourceid, and the contract id and payee of the tcnfep_withhold_remit
 * record whose id equals it.
 */
package kd.taxc.tcnfep.formplugin.declare.initparam;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.declare.initparam.DefaultInitParams;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

public class KjqysdsInitParams extends DefaultInitParams {

    @Override
    public Map<String, String> buildBizParam(DeclareRequestModel requestModel) {
        Map<String, String> param = super.buildBizParam(requestModel);

        String taxsourceid = requestModel.getBusinessValue("taxsourceid");
        // taxsourceid is put even when null or empty; a non-numeric value makes Long.parseLong
        // below throw.
        param.put("taxsourceid", taxsourceid);
        if (StringUtil.isNotEmpty(taxsourceid)) {
            QFilter[] filters = new QFilter[]{new QFilter("id", "=", Long.parseLong(taxsourceid))};
            DynamicObject object = QueryServiceHelper.queryOne("tcnfep_withhold_remit", "contract.id as contractid, payee.id as supplierid", filters);
            // contractid and supplierid are added only when a record matches; supplierid holds the
            // payee id.
            if (object != null) {
                param.put("contractid", object.getString("contractid"));
                param.put("supplierid", object.getString("supplierid"));
            }
        }

        return param;
    }
}
