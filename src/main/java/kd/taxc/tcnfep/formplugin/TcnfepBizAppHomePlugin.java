/*
 * Portal home plugin that runs the base tree-menu handling, then passes the appid custom
 * parameter, the clicked node id and the current view to TaxDeclareRouteHelper.dynMenuClick.
 */
package kd.taxc.tcnfep.formplugin;

import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.portal.plugin.BizAppHomePlugin;
import kd.taxc.bdtaxr.common.taxdeclare.route.TaxDeclareRouteHelper;

public class TcnfepBizAppHomePlugin extends BizAppHomePlugin {

    @Override
    public void treeMenuClick(TreeNodeEvent evt) {
        super.treeMenuClick(evt);
        String appId = (String) getView().getFormShowParameter().getCustomParam("appid");
        String checkedNodeID = evt.getNodeId().toString();
        TaxDeclareRouteHelper.dynMenuClick(appId, checkedNodeID,getView());
    }

}
