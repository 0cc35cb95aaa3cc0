/*
 * Covers the tcnfep_dkdj_declare return page, with the route property cleared by HostTest.
 * draft(...) makes an audited draft whose contract carries an income item. generate(...) runs an
 * operation on the draft list and returns the last view it opened. Save stores a tcvat_nsrxx
 * return of type dkdj in status A, with the draft's billno as businessno, and links it on the
 * draft with base type bdtaxr_nsrxx. The page also saves when opened on its own, fills the period
 * from a picked draft and shows a return that is already linked. It refuses saves in the same two
 * cases as the new-route page.
 */
package kd.taxc.tcnfep.formplugin.declare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcnfep.HostTest;
import org.junit.Test;
import standin.FormView;
import standin.Host;
import standin.ListView;
import standin.Store;

public class TcnfepDkdjDeclarationEditPluginTest extends HostTest {

    /** An audited draft of the org whose contract has an income item. */
    public static DynamicObject draft(String billno, DynamicObject org, DynamicObject payee) {
        // The item's value comes back as dkdjsdxm in the page's bizParams.
        DynamicObject item = Store.insert("tctb_income_item", "value", "royalty");
        DynamicObject contract = Store.insert("tcnfep_contract_info", "org", org, "incomeitems", item);
        return Store.insert("tcnfep_withhold_remit", "billno", billno, "org", org, "contract", contract, "payee", payee,
                "skssqq", date("2024-03-01"), "skssqz", date("2024-03-31"), "billstatus", "C", "needpayzzs", "1");
    }

    /** The return page that the draft list opens for the draft. */
    public static FormView generate(DynamicObject draft, String operation) {
        ListView drafts = Host.openList("tcnfep_withhold_remit");
        drafts.select(draft.getPkValue());
        drafts.invokeOperation(operation);
        List<FormView> opened = drafts.getOpenedViews();
        // The newest view, so repeated generates in one test reach the latest page.
        return opened.get(opened.size() - 1);
    }

    @Test
    public void generatesFromDraftAndSaveLinksIt() {
        DynamicObject draft = draft("D1", org, supplier);
        FormView page = generate(draft, "dkdjbg");
        Map<?, ?> biz = (Map<?, ?>) page.lastShownForm().getCustomParam("bizParams");
        assertEquals("royalty", biz.get("dkdjsdxm"));
        assertEquals("D1", biz.get("daftnumber"));
        // declaredatedkdj is today's date as DateUtils.format renders it.
        assertEquals(DateUtils.format(new Date()), biz.get("declaredatedkdj"));

        page.itemClick("bar_save");
        // sbbid in the page cache holds the new return's id.
        String sbbid = page.getPageCache().get("sbbid");
        DynamicObject linked = Store.find("tcnfep_withhold_remit", draft.getPkValue());
        assertEquals(sbbid, linked.getString("dkdjsbbid.id"));
        assertEquals("bdtaxr_nsrxx", linked.getString("dkdjbasetype"));
        DynamicObject nsrxx = Store.find("tcvat_nsrxx", sbbid);
        assertEquals("dkdj D1 A", nsrxx.getString("type") + " " + nsrxx.getString("businessno") + " " + nsrxx.getString("billstatus"));
    }

    @Test
    public void pageOpenedOnItsOwnSavesUnderTheOrgItShows() {
        DynamicObject draft = draft("D1", org, supplier);
        FormView page = Host.open("tcnfep_dkdj_declare");
        page.getModel().setValue("daftnumber", draft.getPkValue());
        page.itemClick("bar_save");
        // The saved return's org is SH01, which is both the org the page starts with and the org
        // of the picked draft.
        assertEquals(org.getPkValue(), Store.find("tcvat_nsrxx", page.getPageCache().get("sbbid")).getDynamicObject("org").getPkValue());
    }

    @Test
    public void pickingDraftFillsPeriodAndOrgChangeClearsIt() {
        DynamicObject org2 = org("SH02", true);
        DynamicObject free = draft("D1", org2, supplier);
        DynamicObject used = draft("D2", org2, supplier);
        // Return SBB-9 is linked to D2, and D3 belongs to SH01.
        DynamicObject other = Store.insert("tcvat_nsrxx", "billno", "SBB-9", "type", "dkdj", "businessno", "D2");
        used.set("dkdjsbbid", other);
        Store.save(used);
        draft("D3", org, supplier);
        FormView page = Host.open("tcnfep_dkdj_declare");
        page.getModel().setValue("org", org2);
        // Only D1 is offered for org2: D2 is already linked, and D3 belongs to another org.
        assertEquals(1, page.f7("daftnumber").size());

        page.getModel().setValue("daftnumber", free.getPkValue());
        // Picking a free draft copies its period, here ending 2024-03-31.
        assertEquals(date("2024-03-31"), page.getModel().getValue("skssqz"));
        page.getModel().setValue("daftnumber", used.getPkValue());
        // Picking a linked draft shows its return's billno and caches that return's id as sbbid.
        assertEquals("SBB-9", page.getModel().getValue("declarenumber"));
        assertEquals(other.getString("id"), page.getPageCache().get("sbbid"));

        page.getModel().setValue("org", org);
        // Switching org clears both the draft and the period.
        assertNull(page.getModel().getValue("daftnumber"));
        assertNull(page.getModel().getValue("skssqq"));
    }

    @Test
    public void saveRefusedOnReturnNotInStatusAOrDraftOfAnotherReturn() {
        DynamicObject draft = draft("D1", org, supplier);
        FormView page = generate(draft, "dkdjbg");
        page.itemClick("bar_save");
        DynamicObject nsrxx = Store.find("tcvat_nsrxx", page.getPageCache().get("sbbid"));
        nsrxx.set("billstatus", "B");
        Store.save(nsrxx);
        // Once the return is in status B, the next save is refused with a tip.
        page.itemClick("bar_save");
        assertEquals("申报表不是暂存状态，不能保存", page.getTips().get(page.getTips().size() - 1));

        DynamicObject linked = Store.find("tcnfep_withhold_remit", draft.getPkValue());
        // After the draft is relinked to another return, the next save refuses it as already used.
        linked.set("dkdjsbbid", Store.insert("tcvat_nsrxx", "billno", "SBB-9"));
        Store.save(linked);
        page.itemClick("bar_save");
        assertEquals("该底稿已生成申报表，请重新选择底稿", page.getTips().get(page.getTips().size() - 1));
    }
}
