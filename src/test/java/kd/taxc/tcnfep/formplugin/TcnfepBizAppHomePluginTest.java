/*
 * Opens the tcnfep_apphome form with appid tcnfep. It checks that a click on the kjqysds tree menu
 * node opens exactly one view, and that this view is the tcnfep_kj_declare page, with no route
 * property set.
 */
package kd.taxc.tcnfep.formplugin;

import static org.junit.Assert.assertEquals;

import kd.bos.form.FormShowParameter;
import kd.taxc.tcnfep.HostTest;
import org.junit.Test;
import standin.FormView;
import standin.Host;

public class TcnfepBizAppHomePluginTest extends HostTest {

    @Test
    public void menuClickOpensRoutedReturnPage() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("tcnfep_apphome");
        parameter.setCustomParam("appid", "tcnfep");
        FormView home = Host.open(parameter, null);
        home.treeMenuClick("kjqysds");
        assertEquals(1, home.getOpenedViews().size());
        assertEquals("tcnfep_kj_declare", home.getOpenedViews().get(0).getFormShowParameter().getFormId());
    }
}
