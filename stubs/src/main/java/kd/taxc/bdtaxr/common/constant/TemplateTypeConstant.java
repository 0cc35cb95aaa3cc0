// Stand-in for the host's tax base library: the names of the return types.
package kd.taxc.bdtaxr.common.constant;

import java.util.HashMap;
import java.util.Map;

public class TemplateTypeConstant {
    public static Map<String, String> getNsrtypemap() {
        Map<String, String> names = new HashMap<>();
        names.put("dkdj", "代扣代缴增值税报告表");
        names.put("kjqysds", "扣缴企业所得税报告表");
        return names;
    }
}
