// Stand-in for the host's tax base library: whether an org may be used in this app.
package kd.taxc.bdtaxr.common.tctb.common.util;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;

public class OrgCheckUtil {
    /** The current org when it is in the list, else the list's first, else null. */
    public static Long setDefaultOrg(Object view, Long currentOrgId, DynamicObjectCollection orgs) {
        for (DynamicObject org : orgs) {
            if (Objects.equals(org.getLong("id"), currentOrgId)) {
                return currentOrgId;
            }
        }
        return orgs.isEmpty() ? null : orgs.get(0).getLong("id");
    }

    /** True when the org is not usable: its tax main data is missing, unaudited or disabled. */
    public static boolean check(IFormView view, String orgId, String appId, String categoryType) {
        boolean usable = orgId != null && TaxcMainDataServiceHelper.isTaxcMainByOrgId(Long.parseLong(orgId)).isSuccess();
        if (!usable) {
            view.showErrorNotification("当前税务组织未审核或不可用，无法执行当前操作。");
        }
        return !usable;
    }
}
