/*
 * Checks the route "3.0" return query list opened with taxtype dkdj. The list shows only returns
 * whose template matches that tax type and lets the user view the draft behind one
 * system-generated return. A failed operation is shown as one failed result, and the bill number
 * link opens the return page. The @Before method inserts R1 (datatype 1) and R2 (datatype 2) on
 * the dkdj template, plus R3 on kjqysds, which must stay hidden.
 */
package kd.taxc.tcnfep.formplugin.declare.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import com.alibaba.fastjson.JSON;

import java.util.Arrays;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.list.ListShowParameter;
import kd.taxc.tcnfep.HostTest;
import org.junit.Before;
import org.junit.Test;
import standin.FormView;
import standin.Host;
import standin.ListView;
import standin.Store;

public class TcnfepDeclareQueryListNewPluginTest extends HostTest {
    /**
     * R1, datatype 1, counts as system generated, so its draft may be viewed.
     */
    private DynamicObject dkdj;
    /**
     * R2, datatype 2, makes view_draft refuse with a tip.
     */
    private DynamicObject manual;

    @Before
    public void returns() {
        System.setProperty("tcnfep.declare.route", "3.0");
        DynamicObject template = Store.insert("bdtaxr_template", "number", "dkdj");
        dkdj = Store.insert("tpo_declare_main_tsc", "billno", "R1", "templatetype", template, "datatype", "1", "billstatus", "C");
        manual = Store.insert("tpo_declare_main_tsc", "billno", "R2", "templatetype", template, "datatype", "2", "billstatus", "C");
        Store.insert("tpo_declare_main_tsc", "billno", "R3", "datatype", "1",
                "templatetype", Store.insert("bdtaxr_template", "number", "kjqysds"));
    }

    /**
     * The taxtype custom param reaches the list only through a ListShowParameter. The cast expects
     * Host to return a ListView for it.
     */
    private static ListView list() {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("tpo_declare_main_tsc");
        parameter.setCustomParam("taxtype", "dkdj");
        return (ListView) Host.open(parameter, null);
    }

    @Test
    public void keepsTaxTypeTemplatesAndViewsDraftOfGeneratedReturn() {
        DynamicObject draft = Store.insert("tcnfep_withhold_remit", "billno", "D1", "dkdjsbbid", dkdj);
        ListView list = list();
        // R3 is missing because its template is kjqysds, not dkdj.
        assertEquals(Arrays.asList("R1", "R2"),
                list.rows().stream().map(r -> r.getString("billno")).collect(Collectors.toList()));
        // Nothing is selected yet, so the first tip asks for exactly one row.
        list.itemClick("view_draft");
        assertEquals("请选中一条数据查看对应的底稿", list.getTips().get(0));
        list.select(manual.getPkValue());
        list.itemClick("view_draft");
        assertEquals("只有系统生成的数据才允许查看底稿", list.getTips().get(1));
        list.select(dkdj.getPkValue());
        // The draft is found through its dkdjsbbid link to R1 and opened as a bill by primary key.
        list.itemClick("view_draft");
        BillShowParameter shown = (BillShowParameter) list.lastShownForm();
        assertEquals("tcnfep_withhold_remit", shown.getFormId());
        assertEquals(draft.getPkValue(), shown.getPkId());
    }

    @Test
    public void failedOperationLinesShownAsFailedResult() {
        ListView list = list();
        list.select(dkdj.getPkValue(), manual.getPkValue());
        // Deleting both rows is refused and R1 remains stored. The shown failed result has one
        // message line per selected row, two here.
        list.invokeOperation("delete");
        OperationResult shown = list.getShownOperationResult();
        assertFalse(shown.isSuccess());
        assertEquals(2, shown.getMessage().split(System.lineSeparator()).length);
        assertNotNull(Store.find("tpo_declare_main_tsc", dkdj.getPkValue()));
    }

    @Test
    public void numberLinkOpensReturnPageWithItsDraftOrgPeriodAndNumber() {
        // A second usable org, so the page must take its org from the return rather than from the
        // request context.
        DynamicObject orgB = org("SH02", true);
        dkdj.set("org", orgB);
        dkdj.set("skssqz", date("2024-01-31"));
        Store.save(dkdj);
        DynamicObject draft = Store.insert("tcnfep_withhold_remit", "billno", "D1", "dkdjsbbid", dkdj);
        ListView list = list();
        list.hyperLinkClick(dkdj.getPkValue(), "billno");
        FormView page = list.getOpenedViews().get(0);
        assertEquals("tcnfep_dkdj_declare_new", page.getFormShowParameter().getFormId());
        // The page is filled from the return and its draft: the draft in daftnumber, org B in the
        // org field and the orgid cache, the period end 2024-01-31, and number R1.
        assertEquals(draft.getPkValue(), ((DynamicObject) page.getModel().getValue("daftnumber")).getPkValue());
        assertEquals(orgB.getPkValue(), ((DynamicObject) page.getModel().getValue("org")).getPkValue());
        assertEquals(orgB.getString("id"), page.getPageCache().get("orgid"));
        assertEquals(date("2024-01-31"), page.getModel().getValue("skssqz"));
        assertEquals("R1", page.getModel().getValue("declarenumber"));
        String request = (String) page.lastShownForm().getCustomParam("declareRequestData");
        // Opening from the list is a read, not a generation.
        assertEquals("read", JSON.parseObject(request).getString("operation"));
        // bar_viewdraft opens the same draft as a bill by its key.
        page.itemClick("bar_viewdraft");
        assertEquals(draft.getPkValue(), ((BillShowParameter) page.lastShownForm()).getPkId());
    }
}
