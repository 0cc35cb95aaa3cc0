/*
 * Drives the route "3.0" return page for withholding corporate income tax through the host. A
 * draft bill is generated into a return from the draft list, saved and linked back, recalculated
 * after a confirmation, and refused on save when the draft or return status forbids it. Every test
 * starts from the status-C draft and kjqysds template inserted by the @Before method. Most tests
 * reach the page through generate(), which selects that draft in the list and runs the kjqysds
 * operation.
 */
package kd.taxc.tcnfep.formplugin.declare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.taxc.tcnfep.HostTest;
import org.junit.Before;
import org.junit.Test;
import standin.FormView;
import standin.Host;
import standin.ListView;
import standin.Store;

public class TcnfepKjqysdsDeclareNewPluginTest extends HostTest {
    private DynamicObject draft;

    @Before
    public void draft() {
        // The route must be set before any page opens, so that kjqysds on the draft list opens
        // tcnfep_kj_declare_new rather than tcnfep_kj_declare.
        System.setProperty("tcnfep.declare.route", "3.0");
        // The saved return must point at this template, which is checked later as
        // templatetype.number.
        Store.insert("bdtaxr_template", "number", "kjqysds");
        draft = Store.insert("tcnfep_withhold_remit", "billno", "D1", "billstatus", "C", "org", org,
                "skssqq", date("2024-01-01"), "skssqz", date("2024-03-31"));
    }

    /**
     * Selects the draft in a fresh list and runs kjqysds. The return page is taken as the first
     * view the list opened.
     */
    private FormView generate() {
        ListView list = Host.openList("tcnfep_withhold_remit");
        list.select(draft.getPkValue());
        list.invokeOperation("kjqysds");
        return list.getOpenedViews().get(0);
    }

    @Test
    public void generatedFromDraftSavesAndLinksIt() {
        FormView page = generate();
        assertEquals("tcnfep_kj_declare_new", page.getFormShowParameter().getFormId());
        // The page embeds bdtaxr_declare as its last shown child form.
        assertEquals("bdtaxr_declare", page.lastShownForm().getFormId());
        // Saving writes a tpo_declare_main_tsc row and stores its id on the draft as qysdssbbid
        // with base type tpo_declare_base. The draft billno D1 becomes the return's businessno.
        page.itemClick("save");
        DynamicObject saved = Store.select("tpo_declare_main_tsc").get(0);
        DynamicObject linked = Store.find("tcnfep_withhold_remit", draft.getPkValue());
        assertEquals(saved.getPkValue(), linked.getDynamicObject("qysdssbbid").getPkValue());
        assertEquals("tpo_declare_base", linked.getString("qysdsbasetype"));
        assertEquals("D1", saved.getString("businessno"));
        assertEquals("kjqysds", saved.getString("templatetype.number"));

        // A fresh page given only the draft id finds the saved return. It puts the return id into
        // the sbbid page cache and the return billno into declarenumber.
        FormView again = Host.open("tcnfep_kj_declare_new");
        again.getModel().setValue("draft_number", draft.getPkValue());
        assertEquals(saved.getString("id"), again.getPageCache().get("sbbid"));
        assertEquals(saved.getString("billno"), again.getModel().getValue("declarenumber"));
    }

    @Test
    public void recalcAfterOpeningFromDraftListNamesThePageNumber() {
        FormView page = generate();
        // recalc only asks for confirmation. Answering Yes runs it and writes an operation log
        // whose message contains the page's declarenumber.
        page.invokeOperation("recalc");
        page.answer(MessageBoxResult.Yes);
        String message = Store.select("bos_operationlog").get(0).getString("message");
        assertTrue(message.contains((String) page.getModel().getValue("declarenumber")));
    }

    @Test
    public void recalcNeedsOrgAndDraftAndYesReloadsAndLogs() {
        // With org id 0 in the request context the page opens without an org, so the org check
        // fails before the draft check is reached.
        RequestContext.get().setOrgId(0L);
        FormView page = Host.open("tcnfep_kj_declare_new");
        // A null result means the operation was refused. Errors accumulate, so the second refusal
        // sits at index 1.
        assertNull(page.invokeOperation("recalc"));
        assertEquals("请先选择税务组织", page.getErrors().get(0));
        page.getModel().setValue("org", org);
        assertNull(page.invokeOperation("recalc"));
        assertEquals("请先选择底稿编码", page.getErrors().get(1));

        page.getModel().setValue("draft_number", draft.getPkValue());
        // Counting shown forms first lets the test see that Yes reloads exactly one more form.
        int shown = page.getShownForms().size();
        page.invokeOperation("recalc");
        page.answer(MessageBoxResult.Yes);
        assertEquals(shown + 1, page.getShownForms().size());
        String request = (String) page.lastShownForm().getCustomParam("declareRequestData");
        // The reloaded declare form receives a JSON request whose refresh flag is true.
        assertTrue(JSON.parseObject(request).getBooleanValue("refresh"));
        DynamicObject log = Store.select("bos_operationlog").get(0);
        assertEquals("tcnfep_kj_declare_new", log.getString("formid"));
        assertEquals(org.getPkValue(), log.getDynamicObject("org").getPkValue());
    }

    @Test
    public void saveRefusedForDraftOfAnotherReturnOrReturnNotInDraftStatus() {
        // Draft D2 is already linked to return X, so this page must not accept it.
        DynamicObject other = Store.insert("tpo_declare_main_tsc", "billno", "X", "billstatus", "A");
        DynamicObject linked = Store.insert("tcnfep_withhold_remit", "billno", "D2", "org", org, "qysdssbbid", other);
        FormView page = generate();
        page.getModel().setValue("draft_number", linked.getPkValue());
        page.itemClick("save");
        assertEquals("该底稿已生成申报表，请重新选择底稿", page.getTips().get(0));

        page.getModel().setValue("draft_number", draft.getPkValue());
        page.itemClick("save");
        // After a successful save the return id is in the sbbid cache. Setting the return's status
        // to B makes the next save refuse. That tip is at index 2 because the successful save also
        // left a tip at index 1.
        DynamicObject saved = Store.find("tpo_declare_main_tsc", page.getPageCache().get("sbbid"));
        saved.set("billstatus", "B");
        Store.save(saved);
        page.itemClick("save");
        assertEquals("申报表不是暂存状态，不能保存", page.getTips().get(2));
    }
}
