// Stand-in for the host platform: the base of an app home page's plug-ins.
package kd.bos.portal.plugin;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import standin.Meta;

/** The home's menu (node id to page) is in its metadata under "menu". */
public abstract class BizAppHomePlugin extends AbstractFormPlugin {

    /** Opens the clicked node's page when it is a form id; any other page is left to the app. */
    public void treeMenuClick(TreeNodeEvent evt) {
        String page = Meta.require(getView().getFormShowParameter().getFormId()).getJSONObject("menu")
                .getString(String.valueOf(evt.getNodeId()));
        if (page != null && Meta.get(page) != null) {
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId(page);
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            getView().showForm(parameter);
        }
    }
}
