// Stand-in for the host's tax base library: the orgs the current user may use: every org here.
package kd.taxc.bdtaxr.common.tctb.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.permission.api.HasPermOrgResult;
import standin.Store;

public class PermissionUtils {
    public static HasPermOrgResult getAllPermOrgs(IFormView view) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject org : Store.select("bos_org")) {
            ids.add(org.getLong("id"));
        }
        return new HasPermOrgResult(ids);
    }
}
