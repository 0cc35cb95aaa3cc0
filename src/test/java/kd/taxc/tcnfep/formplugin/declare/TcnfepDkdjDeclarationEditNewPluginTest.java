/*
 * Covers the tcnfep_dkdj_declare_new return page, opened while the declare route property is 3.0.
 * generate() opens the draft list, selects the audited draft made in @Before and runs dkdjbg.
 * request reads the declareRequestData JSON that the page passed to its last shown form. Saving
 * stores a tpo_declare_main_tsc return and links it back on the draft. recalc with a Yes answer
 * requests a refresh and writes an operation log. Saves are refused for a draft linked to another
 * return, and for a return no longer in status A.
 */
package kd.taxc.tcnfep.formplugin.declare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.taxc.tcnfep.HostTest;
import org.junit.Before;
import org.junit.Test;
import standin.FormView;
import standin.Host;
import standin.ListView;
import standin.Store;

public class TcnfepDkdjDeclarationEditNewPluginTest extends HostTest {
    private DynamicObject draft;

    @Before
    public void draft() {
        // HostTest's @Before runs first and clears this property, so the value set here holds for
        // the whole test.
        System.setProperty("tcnfep.declare.route", "3.0");
        // The dkdj template that the saved return refers to as templatetype.
        Store.insert("bdtaxr_template", "number", "dkdj");
        draft = Store.insert("tcnfep_withhold_remit", "billno", "D1", "billstatus", "C", "org", org,
                "skssqq", date("2024-01-01"), "skssqz", date("2024-01-31"), "needpayzzs", "1");
    }

    private FormView generate() {
        ListView list = Host.openList("tcnfep_withhold_remit");
        list.select(draft.getPkValue());
        list.invokeOperation("dkdjbg");
        return list.getOpenedViews().get(0);
    }

    private static String request(FormView page) {
        return (String) page.lastShownForm().getCustomParam("declareRequestData");
    }

    @Test
    public void generatedFromDraftSavesLinksAndRecalculates() {
        FormView page = generate();
        assertEquals("tcnfep_dkdj_declare_new", page.getFormShowParameter().getFormId());
        assertEquals("2024-01-31", JSON.parseObject(request(page)).getString("skssqz"));
        page.itemClick("save");
        DynamicObject saved = Store.select("tpo_declare_main_tsc").get(0);
        DynamicObject linked = Store.find("tcnfep_withhold_remit", draft.getPkValue());
        assertEquals(saved.getPkValue(), linked.getDynamicObject("dkdjsbbid").getPkValue());
        // The link records tpo_declare_base as the base type, where the tcnfep_dkdj_declare page
        // records bdtaxr_nsrxx.
        assertEquals("tpo_declare_base", linked.getString("dkdjbasetype"));
        assertEquals("dkdj", saved.getString("templatetype.number"));
        assertEquals(saved.getString("billno"), page.getModel().getValue("declarenumber"));

        page.invokeOperation("recalc");
        // recalc asks for confirmation, and the refresh request follows the Yes answer.
        page.answer(MessageBoxResult.Yes);
        assertTrue(JSON.parseObject(request(page)).getBooleanValue("refresh"));
        DynamicObject log = Store.select("bos_operationlog").get(0);
        assertEquals("tcnfep_dkdj_declare_new", log.getString("formid"));
    }

    @Test
    public void saveRefusedForDraftOfAnotherReturnOrReturnNotInDraftStatus() {
        DynamicObject other = Store.insert("tpo_declare_main_tsc", "billno", "X", "billstatus", "A");
        DynamicObject linked = Store.insert("tcnfep_withhold_remit", "billno", "D2", "org", org, "dkdjsbbid", other);
        FormView page = generate();
        // Points daftnumber at a draft that is already linked to return X.
        page.getModel().setValue("daftnumber", linked.getPkValue());
        page.itemClick("save");
        assertEquals("该底稿已生成申报表，请重新选择底稿", page.getTips().get(0));

        page.getModel().setValue("daftnumber", draft.getPkValue());
        page.itemClick("save");
        // The page keeps the saved return's id in its page cache under sbbid.
        DynamicObject saved = Store.find("tpo_declare_main_tsc", page.getPageCache().get("sbbid"));
        saved.set("billstatus", "B");
        Store.save(saved);
        page.itemClick("save");
        // Index 2, because the successful save in between also left a tip.
        assertEquals("申报表不是暂存状态，不能保存", page.getTips().get(2));
    }

    @Test
    public void orgChangeRestoresUnusableOrgAndClearsDraftAndPeriod() {
        FormView page = generate();
        page.getModel().setValue("org", org("SH02", false));
        // An org whose tax main data is in status A is refused: the old org is put back and one
        // error is raised.
        assertEquals(org.getPkValue(), ((DynamicObject) page.getModel().getValue("org")).getPkValue());
        assertEquals(1, page.getErrors().size());
        page.getModel().setValue("daftnumber", draft.getPkValue());
        page.getModel().setValue("org", org("SH03", true));
        // Switching to a usable org that has no drafts empties the picker and clears daftnumber
        // and skssqq.
        assertTrue(page.f7("daftnumber").isEmpty());
        assertNull(page.getModel().getValue("daftnumber"));
        assertNull(page.getModel().getValue("skssqq"));
    }
}
