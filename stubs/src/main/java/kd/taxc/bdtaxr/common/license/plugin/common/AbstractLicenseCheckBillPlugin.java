// Stand-in for the host's tax base library: a bill plug-in whose form opens only under a valid licence; none is valid here, so every open is refused.
package kd.taxc.bdtaxr.common.license.plugin.common;

import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractLicenseCheckBillPlugin extends AbstractFormPlugin {
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        e.setCancel(true);
        e.setCancelMessage("没有可用的许可，无法打开此页面。");
    }
}
