/*
 * Deletes a dkdj return from its list with route 3.0 set. The return must be gone, and the linked
 * draft must remain with its dkdjsbbid link cleared.
 */
package kd.taxc.tcnfep.opplugin.declare;

import static org.junit.Assert.assertNull;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.ListShowParameter;
import kd.taxc.tcnfep.HostTest;
import org.junit.Test;
import standin.Host;
import standin.ListView;
import standin.Store;

public class DkdjDeleteOpNewTest extends HostTest {

    @Test
    public void deletingReturnUnlinksItsDraft() {
        System.setProperty("tcnfep.declare.route", "3.0");
        DynamicObject declare = Store.insert("tpo_declare_main_tsc", "billno", "R1", "billstatus", "A",
                "templatetype", Store.insert("bdtaxr_template", "number", "dkdj"));
        DynamicObject draft = Store.insert("tcnfep_withhold_remit", "billno", "D1", "dkdjsbbid", declare);
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("tpo_declare_main_tsc");
        parameter.setCustomParam("taxtype", "dkdj");
        ListView list = (ListView) Host.open(parameter, null);
        list.select(declare.getPkValue());
        list.invokeOperation("delete");
        assertNull(Store.find("tpo_declare_main_tsc", declare.getPkValue()));
        // The draft row must still exist, because get is called on it; only its link is null.
        assertNull(Store.find("tcnfep_withhold_remit", draft.getPkValue()).get("dkdjsbbid"));
    }
}
