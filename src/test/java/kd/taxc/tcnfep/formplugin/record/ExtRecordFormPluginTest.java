/*
 * Tests the external payment record form: defaults from the current org, creation from a selected
 * payment ledger with locked fields, and the account-number lookup. That lookup checks org and
 * contract first and lists only fitting ledgers. The contract picker and save both reject
 * contracts that already have a record number. contract() builds a USD contract and ledger() an
 * audited ledger carrying bank, account and amount fields.
 */
package kd.taxc.tcnfep.formplugin.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.taxc.tcnfep.HostTest;
import org.junit.Test;
import standin.FormView;
import standin.Host;
import standin.ListView;
import standin.Store;

public class ExtRecordFormPluginTest extends HostTest {

    /**
     * An empty recordnumber means not yet recorded. A non-empty one, as in BA-1, makes the picker
     * hide the contract and save refuse it.
     */
    private DynamicObject contract(String billno, String recordnumber) {
        return Store.insert("tcnfep_contract_info", "billno", billno, "contractname", "Consulting",
                "billstatus", "C", "org", org, "peyeename", supplier, "recordnumber", recordnumber,
                "contractamount", new BigDecimal("90000"), "contractcurrency", usd);
    }

    /**
     * usdAmount fills both sjfkjemy and usdcurrentpaymentamount. In the lookup test, otherwise
     * equal ledgers at 60000 and 40000 give only the 60000 one.
     */
    private DynamicObject ledger(DynamicObject contract, String billno, int usdAmount) {
        return Store.insert("tcnfep_ext_payment_acc", "billno", billno, "billstatus", "C", "org", org,
                "contractname", contract, "collectionbank", "Bank " + billno, "collectionaccount", "AC-" + billno,
                "sjfkjeyb", new BigDecimal("70000"), "paymentcurrency", usd, "paydate", date("2024-03-05"),
                "sjfkjemy", new BigDecimal(usdAmount), "usdcurrentpaymentamount", new BigDecimal(usdAmount));
    }

    @Test
    public void newRecordTakesDefaultOrgCodeAndBankUnlessOrgUnusable() {
        // With org id 0 in the context, the form falls back to the shared org and takes its social
        // code and bank details.
        RequestContext.get().setOrgId(0L);
        FormView view = Host.open("tcnfep_ext_record");
        assertEquals(org.getPkValue(), ((DynamicObject) view.getModel().getValue("org")).getPkValue());
        assertEquals("USC-SH01", view.getModel().getValue("unifiedsocialcode"));
        assertEquals("Bank of SH01", view.getModel().getValue("bankname"));
        assertEquals("6222-SH01", view.getModel().getValue("bankacct"));

        // An org created with false is unusable: the org stays empty, the bank name is an empty
        // string and exactly one error is shown.
        RequestContext.get().setOrgId(org("BJ02", false).getLong("id"));
        view = Host.open("tcnfep_ext_record");
        assertNull(view.getModel().getValue("org"));
        assertEquals("", view.getModel().getValue("bankname"));
        assertEquals(1, view.getErrors().size());
    }

    @Test
    public void openedFromLedgerIsFilledAndLocked() {
        DynamicObject ledger = ledger(contract("HT-1", ""), "ACC-1", 60000);
        ListView list = Host.openList("tcnfep_ext_payment_acc");
        list.select(ledger.getPkValue());
        // newrecord on one selected ledger opens the record form filled from the ledger, contract
        // and payee. The payment amount is sjfkjeyb 70000, not 60000.
        list.invokeOperation("newrecord");
        FormView view = list.getOpenedViews().get(0);
        assertEquals("tcnfep_ext_record", view.getFormShowParameter().getFormId());
        assertEquals("ACC-1", view.getModel().getValue("accnumber"));
        assertEquals("HT-1", view.getModel().getValue("contractnumber"));
        assertEquals("Lion Consulting", view.getModel().getValue("payeename"));
        assertEquals("AC-ACC-1", view.getModel().getValue("collectionaccount"));
        assertEquals(0, new BigDecimal("70000").compareTo((BigDecimal) view.getModel().getValue("currentpaymentamount")));
        assertEquals("6222-SH01", view.getModel().getValue("bankacct"));
        // These fields stay disabled so the ledger link cannot be changed.
        for (String key : new String[]{"org", "contract", "accnumber"}) {
            assertFalse(key, view.isEnabled(key));
        }
    }

    @Test
    public void recordNumberClickChecksThenLookupFillsAccount() {
        DynamicObject contract = contract("HT-1", "");
        DynamicObject good = ledger(contract, "ACC-1", 60000);
        ledger(contract, "ACC-2", 40000);
        // ACC-3 has a record number and no status, and must not be listed.
        Store.insert("tcnfep_ext_payment_acc", "billno", "ACC-3", "org", org, "contractname", contract,
                "recordnumber", "REC-9", "usdcurrentpaymentamount", new BigDecimal(60000));
        FormView view = Host.open("tcnfep_ext_record");
        // With no org the click only tips. With an org but no contract it shows one error and
        // opens no lookup.
        view.getModel().setValue("org", null);
        view.click("accnumber");
        assertEquals(1, view.getTips().size());
        view.getModel().setValue("org", org);
        view.click("accnumber");
        assertEquals(1, view.getErrors().size());
        assertTrue(view.getOpenedViews().isEmpty());

        view.getModel().setValue("contract", contract.getPkValue());
        view.click("accnumber");
        ListView lookup = (ListView) view.getOpenedViews().get(0);
        assertEquals(1, lookup.rows().size());
        assertEquals(good.getPkValue(), lookup.rows().get(0).getPkValue());
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        rows.add(new ListSelectedRow(good.getPkValue(), "ACC-1", org.getLong("id")));
        lookup.closeWithSelection(rows);
        // Picking a row fills the account number, collection bank and currency from that ledger.
        assertEquals("ACC-1", view.getModel().getValue("accnumber"));
        assertEquals("Bank ACC-1", view.getModel().getValue("collectionbank"));
        assertEquals(usd.getPkValue(), ((DynamicObject) view.getModel().getValue("paymentcurrency")).getPkValue());
    }

    @Test
    public void contractPickerFiltersAndSaveRefusesRecordedContract() {
        DynamicObject open = contract("HT-1", "");
        DynamicObject recorded = contract("HT-2", "BA-1");
        // HT-X belongs to another org, so the picker must not offer it.
        Store.insert("tcnfep_contract_info", "billno", "HT-X", "org", org("BJ02", true), "recordnumber", "");
        FormView view = Host.open("tcnfep_ext_record");
        assertEquals(Collections.singletonList(open.getPkValue()),
                view.f7("contract").stream().map(DynamicObject::getPkValue).collect(Collectors.toList()));

        view.getModel().setValue("contract", recorded.getPkValue());
        // Saving with a recorded contract is refused with one tip, and no record is stored.
        assertNull(view.invokeOperation("save"));
        assertEquals(1, view.getTips().size());
        assertTrue(Store.select("tcnfep_ext_record").isEmpty());
    }
}
