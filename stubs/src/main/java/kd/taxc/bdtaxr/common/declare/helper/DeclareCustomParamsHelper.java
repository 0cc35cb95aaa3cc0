// Stand-in for the host's tax base library: the parameters a return page is opened with.
package kd.taxc.bdtaxr.common.declare.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class DeclareCustomParamsHelper {
    /** orgid, billno, type, sbbid, skssqq and skssqz of a stored return, as text. */
    public static Map<String, Object> buildCustomParams(DynamicObject declare) {
        Map<String, Object> params = new HashMap<>();
        params.put("orgid", String.valueOf(declare.getLong("org")));
        params.put("billno", declare.getString("billno"));
        params.put("type", declare.getDynamicObjectType().getProperty("type") != null
                ? declare.getString("type") : declare.getString("templatetype.number"));
        params.put("sbbid", String.valueOf(declare.getLong("id")));
        params.put("skssqq", DateUtils.format(declare.getDate("skssqq")));
        params.put("skssqz", DateUtils.format(declare.getDate("skssqz")));
        return params;
    }
}
