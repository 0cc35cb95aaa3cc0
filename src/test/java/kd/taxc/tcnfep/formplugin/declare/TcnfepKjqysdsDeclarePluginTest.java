/*
 * Covers the older route of the withholding corporate income tax return. A draft built with
 * TcnfepDkdjDeclarationEditPluginTest's helpers is generated with kjqysds and saved with bar_save
 * into tcvat_nsrxx, whose type is kjqysds. The return is linked back to the draft with base type
 * bdtaxr_nsrxx and reopened in read mode from the draft list's return-number link.
 */
package kd.taxc.tcnfep.formplugin.declare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.tcnfep.HostTest;
import org.junit.Test;
import standin.FormView;
import standin.Host;
import standin.ListView;
import standin.Store;

public class TcnfepKjqysdsDeclarePluginTest extends HostTest {

    @Test
    public void generatesFromDraftSaveLinksItAndLinkReopensIt() {
        DynamicObject draft = TcnfepDkdjDeclarationEditPluginTest.draft("D1", org, supplier);
        FormView page = TcnfepDkdjDeclarationEditPluginTest.generate(draft, "kjqysds");
        // The embedded form's bizParams carry the draft's contract id and the supplier id, both as
        // strings.
        Map<?, ?> biz = (Map<?, ?>) page.lastShownForm().getCustomParam("bizParams");
        assertEquals(draft.getString("contract.id"), biz.get("contractid"));
        assertEquals(supplier.getString("id"), biz.get("supplierid"));

        page.itemClick("bar_save");
        String sbbid = page.getPageCache().get("sbbid");
        DynamicObject linked = Store.find("tcnfep_withhold_remit", draft.getPkValue());
        assertEquals(sbbid, linked.getString("qysdssbbid.id"));
        assertEquals("bdtaxr_nsrxx", linked.getString("qysdsbasetype"));
        assertEquals("kjqysds", Store.find("tcvat_nsrxx", sbbid).getString("type"));

        ListView drafts = Host.openList("tcnfep_withhold_remit");
        // Clicking the qysdssbbid_billno link reopens the saved return. The last view the list
        // opened is that page, with the same number, draft and sbbid cache.
        drafts.hyperLinkClick(draft.getPkValue(), "qysdssbbid_billno");
        List<FormView> opened = drafts.getOpenedViews();
        FormView reopened = opened.get(opened.size() - 1);
        assertEquals(page.getModel().getValue("declarenumber"), reopened.getModel().getValue("declarenumber"));
        assertEquals("D1", reopened.getModel().getValue("draft_number.number"));
        assertEquals(sbbid, reopened.getPageCache().get("sbbid"));
        // A reopened return sends operation read in its JSON request.
        assertTrue(((String) reopened.lastShownForm().getCustomParam("declareRequestData")).contains("\"operation\":\"read\""));
    }
}
