// Stand-in for the host platform: whom a closed form reports to.
package kd.bos.form;

import kd.bos.form.plugin.AbstractFormPlugin;

public class CloseCallBack {
    private final Object plugin;
    private final String actionId;

    public CloseCallBack(Object plugin, String actionId) {
        this.plugin = plugin;
        this.actionId = actionId;
    }

    public AbstractFormPlugin getPlugin() {
        return (AbstractFormPlugin) plugin;
    }

    public String getActionId() {
        return actionId;
    }
}
