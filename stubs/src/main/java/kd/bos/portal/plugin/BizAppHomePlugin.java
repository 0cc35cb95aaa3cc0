// Stand-in for the host platform: the base of an app home page's plug-ins.
package kd.bos.portal.plugin;

import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class BizAppHomePlugin extends AbstractFormPlugin {

    public void treeMenuClick(TreeNodeEvent evt) {
    }
}
