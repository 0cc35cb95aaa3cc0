/*
 * Checks view_draft on the older return list over tcvat_nsrxx. It needs exactly one selected row
 * whose datatype is 1. Otherwise it only tips and opens nothing. For a valid row it opens the
 * draft bill linked through qysdssbbid.
 */
package kd.taxc.tcnfep.formplugin.declare.list;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.tcnfep.HostTest;
import org.junit.Test;
import standin.Host;
import standin.ListView;
import standin.Store;

public class TcnfepDeclareQueryListPluginTest extends HostTest {

    @Test
    public void viewDraftOpensDraftOfOneSystemGeneratedReturnElseTips() {
        DynamicObject generated = Store.insert("tcvat_nsrxx", "billno", "SBB-1", "datatype", "1");
        DynamicObject imported = Store.insert("tcvat_nsrxx", "billno", "SBB-2", "datatype", "2");
        DynamicObject draft = Store.insert("tcnfep_withhold_remit", "billno", "D1", "qysdssbbid", generated);
        ListView list = Host.openList("tcvat_nsrxx");
        // Three refusals in order: none selected, two selected, and one imported row with datatype
        // 2. The tips are compared as one list.
        list.itemClick("view_draft");
        list.select(generated.getPkValue(), imported.getPkValue());
        list.itemClick("view_draft");
        list.select(imported.getPkValue());
        list.itemClick("view_draft");
        String one = "请选中一条数据查看对应的底稿";
        assertEquals(Arrays.asList(one, one, "只有系统生成的数据才允许查看底稿"), list.getTips());
        assertEquals(0, list.getShownForms().size());

        list.select(generated.getPkValue());
        list.itemClick("view_draft");
        // The draft is opened as a bill by its primary key.
        BillShowParameter shown = (BillShowParameter) list.lastShownForm();
        assertEquals("tcnfep_withhold_remit", shown.getFormId());
        assertEquals(draft.getPkValue(), shown.getPkId());
    }
}
