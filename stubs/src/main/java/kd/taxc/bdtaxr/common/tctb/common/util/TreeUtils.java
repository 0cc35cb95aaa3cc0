// Stand-in for the host's tax base library: org lists and values kept as JSON in a page cache.
package kd.taxc.bdtaxr.common.tctb.common.util;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;

public class TreeUtils {
    /** The permitted orgs that are tax orgs, as rows of id and name. */
    public static DynamicObjectCollection queryOrgListHasPermission(HasPermOrgResult result, boolean isTaxOrg) {
        return QueryServiceHelper.query("bos_org", "id,name", new QFilter[]{new QFilter("id", "in", result.getHasPermOrgs())});
    }

    public static Object getCache(IPageCache pageCache, String key, Class<?> type) {
        String text = pageCache.get(key);
        return text == null ? null : JSON.parseObject(text, type);
    }
}
