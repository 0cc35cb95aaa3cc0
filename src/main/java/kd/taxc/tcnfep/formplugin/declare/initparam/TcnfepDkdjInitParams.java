/*
 * Extends the default business parameters with the contract income item of the draft whose bill
 * number equals the request's daftnumber, and copies daftnumber and declaredatedkdj from the
 * request.
 */
package kd.taxc.tcnfep.formplugin.declare.initparam;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.declare.initparam.DefaultInitParams;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;

public class TcnfepDkdjInitParams extends DefaultInitParams {

    @Override
    public Map<String, String> buildBizParam(DeclareRequestModel requestModel) {
        Map<String, String> param = super.buildBizParam(requestModel);
        String daftnumber = requestModel.getBusinessValue("daftnumber");
        DynamicObject[] load = BusinessDataServiceHelper.load("tcnfep_withhold_remit", "contract", new QFilter[]{new QFilter("billno", "=", daftnumber)});
        // Only the first matching draft is used; with no match dkdjsdxm is left out of the map.
        if (load != null && load.length > 0) {
            param.put("dkdjsdxm", load[0].getString("contract.incomeitems.value"));
        }
        // Both values are copied as they are, even when null.
        param.put("daftnumber",requestModel.getBusinessValue("daftnumber"));
        param.put("declaredatedkdj",requestModel.getBusinessValue("declaredatedkdj"));
        return param;
    }
}
