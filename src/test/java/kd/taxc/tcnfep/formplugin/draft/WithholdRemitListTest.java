/*
 * Tests the draft list: the period column in the user's date format, declare-status labels of the
 * linked returns, the checks before generating a return with dkdjbg or kjqysds, the page each
 * route opens, and the return-number links. draft() inserts a January 2024 draft for the shared
 * org and returns its key. tip() selects rows, runs an operation and returns the newest tip.
 */
package kd.taxc.tcnfep.formplugin.draft;

import static org.junit.Assert.assertEquals;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.taxc.tcnfep.HostTest;
import org.junit.Test;
import standin.Host;
import standin.ListView;
import standin.Store;

public class WithholdRemitListTest extends HostTest {

    /**
     * more is read as field name and value pairs, applied after the insert and then saved.
     */
    private Object draft(String billstatus, String needpayzzs, Object... more) {
        // Store.newId keeps bill numbers distinct when one test inserts several drafts.
        DynamicObject draft = Store.insert("tcnfep_withhold_remit", "billno", "D" + Store.newId(), "org", org,
                "billstatus", billstatus, "needpayzzs", needpayzzs, "skssqq", date("2024-01-01"), "skssqz", date("2024-01-31"));
        for (int i = 0; i < more.length; i += 2) {
            draft.set((String) more[i], more[i + 1]);
        }
        Store.save(draft);
        return draft.getPkValue();
    }

    private static String tip(ListView list, String key, Object... pks) {
        list.select(pks);
        list.invokeOperation(key);
        // Tips accumulate on one list, so the last one belongs to this operation.
        return list.getTips().get(list.getTips().size() - 1);
    }

    @Test
    public void periodInTheUsersFormatAndStatusLabelsOfTheLinkedReturns() {
        DynamicObject dkdj = Store.insert("tcvat_nsrxx", "billno", "R1", "type", "dkdj", "declarestatus", "declared");
        DynamicObject kj = Store.insert("tpo_declare_main_tsc", "billno", "R2", "declarestatus", "undeclare");
        Object pk = draft("C", "1", "dkdjsbbid", dkdj, "dkdjbasetype", "bdtaxr_nsrxx",
                "qysdssbbid", kj, "qysdsbasetype", "tpo_declare_base");
        ListView list = Host.openList("tcnfep_withhold_remit");
        long user = RequestContext.get().getCurrUserId();
        // The date format is set per user and restored in finally so later tests see yyyy-MM-dd.
        // The cell joins both period dates with "~".
        InteServiceHelper.setDateFormat(user, "dd/MM/yyyy");
        try {
            assertEquals("01/01/2024~31/01/2024", list.cell(pk, "skssqq"));
        } finally {
            InteServiceHelper.setDateFormat(user, "yyyy-MM-dd");
        }
        // The declared status shows its label for the tcvat_nsrxx return, and undeclare shows its
        // label for the tpo_declare_main_tsc return.
        assertEquals("已申报", list.cell(pk, "dkdjsbbid.declarestatus"));
        assertEquals("未申报", list.cell(pk, "qysdssbbid.declarestatus"));
    }

    @Test
    public void generateNeedsOneAuditedDraftNotYetGeneratedWithVatDueForDkdj() {
        DynamicObject declared = Store.insert("tcvat_nsrxx", "billno", "R1");
        ListView list = Host.openList("tcnfep_withhold_remit");
        // Each case breaks one condition: exactly one row, no linked return yet, status C, and for
        // dkdjbg only, VAT due.
        assertEquals("请选择一条底稿数据", tip(list, "dkdjbg", draft("C", "1"), draft("C", "1")));
        assertEquals("请选择一条底稿数据", tip(list, "kjqysds"));
        assertEquals("已生成代扣代缴报告表", tip(list, "dkdjbg", draft("C", "1", "dkdjsbbid", declared)));
        assertEquals("已生成扣缴企业所得税报告表", tip(list, "kjqysds", draft("C", "1", "qysdssbbid", declared)));
        assertEquals("未审核底稿不能生成代扣代缴报告表", tip(list, "dkdjbg", draft("B", "1")));
        assertEquals("未审核底稿不能生成扣缴企业所得税报告表", tip(list, "kjqysds", draft("A", "1")));
        assertEquals("无需缴纳增值税，不支持生成代扣代缴报告。", tip(list, "dkdjbg", draft("C", "0")));
        // None of the refusals opens a form.
        assertEquals(0, list.getShownForms().size());
    }

    @Test
    public void generateOpensTheRoutesReturnPageForTheDraft() {
        Object pk = draft("C", "0");
        ListView list = Host.openList("tcnfep_withhold_remit");
        list.select(pk);
        list.invokeOperation("kjqysds");
        FormShowParameter page = list.lastShownForm();
        // Without the route property, kjqysds opens tcnfep_kj_declare with the draft id, org id,
        // createsbb true and period dates as yyyy-MM-dd strings. needpayzzs 0 does not block
        // kjqysds.
        assertEquals("tcnfep_kj_declare", page.getFormId());
        assertEquals(pk, page.getCustomParam("draftid"));
        assertEquals(org.getString("id"), page.getCustomParam("orgid"));
        assertEquals(true, page.getCustomParam("createsbb"));
        assertEquals("2024-01-01", page.getCustomParam("skssqq"));
        assertEquals("2024-01-31", page.getCustomParam("skssqz"));
        System.setProperty("tcnfep.declare.route", "3.0");
        list.select(draft("C", "1"));
        list.invokeOperation("dkdjbg");
        // With route 3.0, dkdjbg opens the new dkdj page.
        assertEquals("tcnfep_dkdj_declare_new", list.lastShownForm().getFormId());
    }

    @Test
    public void returnNumberLinksOpenTheLinkedReturn() {
        DynamicObject dkdj = Store.insert("tcvat_nsrxx", "billno", "R1", "type", "dkdj", "org", org, "declarestatus", "declared");
        DynamicObject kj = Store.insert("tpo_declare_main_tsc", "billno", "R2", "org", org, "declarestatus", "undeclare",
                "templatetype", Store.insert("bdtaxr_template", "number", "kjqysds"));
        Object pk = draft("C", "1", "dkdjsbbid", dkdj, "dkdjbasetype", "bdtaxr_nsrxx",
                "qysdssbbid", kj, "qysdsbasetype", "tpo_declare_base");
        System.setProperty("tcnfep.declare.route", "3.0");
        ListView list = Host.openList("tcnfep_withhold_remit");
        // The dkdj link opens tcnfep_declare_show and the qysds link opens tcnfep_kj_declare_new.
        // Each receives its return's billno.
        list.hyperLinkClick(pk, "dkdjsbbid_billno");
        assertEquals("tcnfep_declare_show", list.lastShownForm().getFormId());
        assertEquals("R1", list.lastShownForm().getCustomParam("billno"));
        list.hyperLinkClick(pk, "qysdssbbid_billno");
        assertEquals("tcnfep_kj_declare_new", list.lastShownForm().getFormId());
        assertEquals("R2", list.lastShownForm().getCustomParam("billno"));
    }
}
