// Stand-in for the host's tax base library: the declaration route setting and the pages it gives.
package kd.taxc.bdtaxr.common.taxdeclare.route;

import com.alibaba.fastjson.JSONObject;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.taxc.bdtaxr.common.taxdeclare.enums.TaxDeclareMetaRouteEnum;
import standin.Meta;

/** The route is the system property "tcnfep.declare.route": "3.0" gives the multi-table returns, else the older ones. */
public class TaxDeclareRouteHelper {
    public static String getDeclareRouteOfApp(String appId) {
        return System.getProperty("tcnfep.declare.route", "2.0");
    }

    public static String getCurrentShowMeta(String routeName) {
        TaxDeclareMetaRouteEnum route = TaxDeclareMetaRouteEnum.valueOf(routeName);
        return "3.0".equals(getDeclareRouteOfApp(null)) ? route.getMultiTablePage() : route.getDeclarePage();
    }

    /** Opens the return page that the route gives for a menu node whose page is a route. */
    public static void dynMenuClick(String appId, String nodeId, IFormView view) {
        JSONObject menu = Meta.require(view.getFormShowParameter().getFormId()).getJSONObject("menu");
        String page = menu.getString(nodeId);
        for (TaxDeclareMetaRouteEnum route : TaxDeclareMetaRouteEnum.values()) {
            if (route.getName().equals(page)) {
                FormShowParameter parameter = new FormShowParameter();
                parameter.setFormId(getCurrentShowMeta(page));
                parameter.setAppId(appId);
                parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                view.showForm(parameter);
            }
        }
    }
}
