// Stand-in for the host's tax base library: the stored older returns (tcvat_nsrxx).
package kd.taxc.bdtaxr.common.db.table.tctb;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import standin.Store;

public class YbnsrService {
    /** The return with this id, or null. */
    public static DynamicObject queryYbnsr(String sbbid) {
        return StringUtil.isBlank(sbbid) ? null : Store.find("tcvat_nsrxx", sbbid);
    }
}
