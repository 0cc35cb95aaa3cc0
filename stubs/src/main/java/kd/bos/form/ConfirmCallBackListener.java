// Stand-in for the host platform: whom a confirm box's answer goes to.
package kd.bos.form;

import kd.bos.form.plugin.AbstractFormPlugin;

public class ConfirmCallBackListener {
    private final String callBackId;
    private final AbstractFormPlugin plugin;

    public ConfirmCallBackListener(String callBackId) {
        this(callBackId, null);
    }

    public ConfirmCallBackListener(String callBackId, AbstractFormPlugin plugin) {
        this.callBackId = callBackId;
        this.plugin = plugin;
    }

    public String getCallBackId() {
        return callBackId;
    }

    /** The plug-in that asked, or null when the answer goes to all of the form's plug-ins. */
    public AbstractFormPlugin getPlugin() {
        return plugin;
    }
}
