/*
 * Drives save, audit, unaudit and delete on a withhold-remit draft and checks what reaches its
 * payment ledger in tcnfep_ext_payment_acc. Each test builds the same draft through draft(),
 * linked by payaccountnumber to ledger ACC-1. Save writes the draft's billno into the ledger's
 * draftnumber, audit copies the tax and payment amounts there, and unaudit and delete undo these.
 */
package kd.taxc.tcnfep.opplugin.draft;

import static kd.taxc.tcnfep.formplugin.draft.WithholdRemitEditTest.contract;
import static kd.taxc.tcnfep.formplugin.draft.WithholdRemitEditTest.ledger;
import static kd.taxc.tcnfep.formplugin.draft.WithholdRemitEditTest.withTaxes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.taxc.tcnfep.HostTest;
import org.junit.Test;
import standin.FormView;
import standin.Host;
import standin.ListView;
import standin.Store;

public class WithholdRemitOpTest extends HostTest {
    /**
     * Set by draft(), so a test can add more ledgers to the same contract.
     */
    private DynamicObject contract;

    /** VAT 60 and income tax 100 on 1060 CNY that the payee bears, linked to ledger ACC-1. */
    private FormView draft() {
        contract = contract(org, supplier, "bkjsds", "0", "royalty");
        ledger("ACC-1", contract, cny, 1060);
        FormView view = withTaxes(contract, "1060");
        view.getModel().setValue("jsjc_qysds", 1060);
        view.getModel().setValue("needpayzzs", "0");
        view.getModel().setValue("payaccountnumber", "ACC-1");
        return view;
    }

    /**
     * Sets one field, expects save to fail and returns the last error in the view's list.
     */
    private static String refusal(FormView view, String field, Object value) {
        view.getModel().setValue(field, value);
        assertFalse(view.invokeOperation("save").isSuccess());
        return view.getErrors().get(view.getErrors().size() - 1);
    }

    private static DynamicObject account(String billno) {
        // Reads the stored ledger by billno; get(0) throws if no ledger matches.
        return Store.select("tcnfep_ext_payment_acc", new QFilter("billno", "=", billno)).get(0);
    }

    @Test
    public void saveRefusesWrongTotalOtherPayeeAndTreatyNotEnjoyed() {
        FormView view = draft();
        // Taxes total 60 + 100 = 160; 166 is 6 over and is refused, so the next line sets 165,
        // which is within 5.
        assertEquals("【税金合计】修改后值不得的超过原值的正负5", refusal(view, "yfsjhj", 166));
        view.getModel().setValue("yfsjhj", 165);
        assertEquals("供应商名称与合同编号不符",
                refusal(view, "payee", Store.insert("bd_supplier", "number", "S02", "name", "Other")));
        ((DynamicObject) view.getModel().getValue("contract")).set("peyeename", null);
        assertEquals("供应商名称与合同编号不符", refusal(view, "payee", supplier));
        ((DynamicObject) view.getModel().getValue("contract")).set("peyeename", supplier);
        // The supplier does not enjoy treaty T1 in the period.
        assertEquals("供应商Lion Consulting在本期间内不享受此税收协定，请在[基础设置]→[供应商]里再次确认。",
                refusal(view, "treatyname", Store.insert("tctb_treaty", "name", "T1")));
        // None of the refused saves stored a draft.
        assertEquals(0, Store.select("tcnfep_withhold_remit").size());
    }

    @Test
    public void saveLinksTheLedgerAndMovesTheLinkWithThePaymentRecord() {
        FormView view = draft();
        view.invokeOperation("save");
        String billno = view.getModel().getDataEntity().getString("billno");
        assertEquals(billno, account("ACC-1").getString("draftnumber"));
        ledger("ACC-2", contract, cny, 1060);
        view.getModel().setValue("payaccountnumber", "ACC-2");
        view.invokeOperation("save");
        // Re-pointing the draft to ACC-2 and saving moves the link: ACC-1 is left blank (trimmed,
        // so spaces count as blank) and ACC-2 gets the billno.
        assertEquals("", account("ACC-1").getString("draftnumber").trim());
        assertEquals(billno, account("ACC-2").getString("draftnumber"));
    }

    @Test
    public void auditCopiesTaxesAndPaymentToTheLedgerAndUnauditZeroesThem() {
        FormView view = draft();
        view.invokeOperation("save");
        ListView drafts = Host.openList("tcnfep_withhold_remit");
        drafts.select(view.getModel().getDataEntity().getPkValue());
        drafts.invokeOperation("audit");
        DynamicObject account = account("ACC-1");
        // compareTo ignores scale. Because the payee bears the taxes, the payment is 1060 − 60 −
        // 100 = 900.
        assertEquals(0, new BigDecimal(60).compareTo(account.getBigDecimal("yfzzsermb")));
        assertEquals(0, new BigDecimal(100).compareTo(account.getBigDecimal("yfqysdsermb")));
        assertEquals(0, new BigDecimal(900).compareTo(account.getBigDecimal("sjfkjermb")));
        drafts.invokeOperation("unaudit");
        account = account("ACC-1");
        // Unaudit zeroes all three amounts.
        assertEquals(0, account.getBigDecimal("yfzzsermb").signum());
        assertEquals(0, account.getBigDecimal("yfqysdsermb").signum());
        assertEquals(0, account.getBigDecimal("sjfkjermb").signum());
    }

    @Test
    public void deleteClearsTheLedgersDraftNumber() {
        FormView view = draft();
        view.invokeOperation("save");
        ListView drafts = Host.openList("tcnfep_withhold_remit");
        drafts.select(view.getModel().getDataEntity().getPkValue());
        drafts.invokeOperation("delete");
        assertEquals(0, Store.select("tcnfep_withhold_remit").size());
        assertEquals("", account("ACC-1").getString("draftnumber").trim());
    }
}
