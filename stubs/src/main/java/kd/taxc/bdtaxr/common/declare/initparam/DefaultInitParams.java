// Stand-in for the host's tax base library: the business parameters every return is loaded with.
package kd.taxc.bdtaxr.common.declare.initparam;

import java.util.HashMap;
import java.util.Map;

import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;

public class DefaultInitParams {
    public Map<String, String> buildBizParam(DeclareRequestModel requestModel) {
        Map<String, String> params = new HashMap<>();
        params.put("orgid", String.valueOf(requestModel.getOrgId()));
        params.put("templatetype", requestModel.getTemplateType());
        params.put("sbbid", String.valueOf(requestModel.getId()));
        params.put("skssqq", requestModel.getSkssqq());
        params.put("skssqz", requestModel.getSkssqz());
        return params;
    }
}
