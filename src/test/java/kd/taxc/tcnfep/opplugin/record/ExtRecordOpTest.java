/*
 * Runs save, submit, audit, unaudit and delete on tcnfep_ext_record records and checks their
 * links. Save or submit writes the record's billno into the chosen ledger's recordnumber, and only
 * one record per contract may be submitted. Audit writes the record's recordnumber onto the
 * contract; unaudit clears it, and delete clears both the contract and the ledger. Contracts and
 * ledgers are inserted already audited, and records are made through their form.
 */
package kd.taxc.tcnfep.opplugin.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.taxc.tcnfep.HostTest;
import org.junit.Test;
import standin.FormView;
import standin.Host;
import standin.Operations;
import standin.Store;

public class ExtRecordOpTest extends HostTest {
    private static final String RECORD = "tcnfep_ext_record";

    private DynamicObject contract() {
        // Each call inserts a new contract; all carry billno HT-1, but each has its own id.
        return Store.insert("tcnfep_contract_info", "billno", "HT-1", "billstatus", "C", "org", org);
    }

    private DynamicObject ledger(DynamicObject contract, String billno) {
        return Store.insert("tcnfep_ext_payment_acc", "billno", billno, "billstatus", "C", "org", org, "contractname", contract);
    }

    /** A record for the ledger, saved or submitted on its form. */
    private DynamicObject record(DynamicObject contract, String accnumber, String operateKey) {
        FormView view = Host.open(RECORD);
        view.getModel().setValue("contract", contract.getPkValue());
        view.getModel().setValue("accnumber", accnumber);
        // The record number is BA- plus the ledger number, so auditing the ACC-1 record writes
        // BA-ACC-1 onto the contract.
        view.getModel().setValue("recordnumber", "BA-" + accnumber);
        assertTrue(view.invokeOperation(operateKey).isSuccess());
        // Returns the stored row rather than the form's entity, so callers see the billno and
        // status the operation stored.
        return Store.find(RECORD, view.getModel().getDataEntity().getPkValue());
    }

    /**
     * Re-reads the stored row, so the value is what the operations wrote.
     */
    private static String field(String entity, DynamicObject object, String key) {
        return Store.find(entity, object.getPkValue()).getString(key);
    }

    @Test
    public void saveAndSubmitWriteBillnoOntoLedger() {
        DynamicObject contract = contract();
        DynamicObject first = ledger(contract, "ACC-1");
        DynamicObject second = ledger(contract, "ACC-2");
        DynamicObject saved = record(contract, "ACC-1", "save");
        assertEquals(saved.getString("billno"), field("tcnfep_ext_payment_acc", first, "recordnumber"));
        DynamicObject submitted = record(contract, "ACC-2", "submit");
        assertEquals("B", submitted.getString("billstatus"));
        assertEquals(submitted.getString("billno"), field("tcnfep_ext_payment_acc", second, "recordnumber"));
    }

    @Test
    public void submitRefusesSecondRecordForContract() {
        DynamicObject contract = contract();
        ledger(contract, "ACC-1");
        ledger(contract, "ACC-2");
        DynamicObject first = record(contract, "ACC-1", "submit");
        DynamicObject second = record(contract, "ACC-2", "save");
        // First is already submitted, so in this batch only one id succeeds, the message names
        // first's billno, and second stays at status A.
        OperationResult result = Operations.execute(RECORD, "submit", second, first);
        assertEquals(1, result.getSuccessPkIds().size());
        assertTrue(result.getMessage().contains(first.getString("billno")));
        assertEquals("A", field(RECORD, second, "billstatus"));

        DynamicObject other = contract();
        DynamicObject a = record(other, "ACC-1", "save");
        DynamicObject b = record(other, "ACC-2", "save");
        // Two saved records of a new contract are submitted together: the earlier one, a, succeeds
        // and the later one is refused, with the message naming a's billno.
        result = Operations.execute(RECORD, "submit", a, b);
        assertEquals(a.getPkValue(), result.getSuccessPkIds().get(0));
        assertEquals(1, result.getSuccessPkIds().size());
        assertTrue(result.getMessage().contains(a.getString("billno")));
    }

    @Test
    public void auditWritesRecordNumberOntoContractUnauditClears() {
        DynamicObject contract = contract();
        ledger(contract, "ACC-1");
        DynamicObject record = record(contract, "ACC-1", "submit");
        Operations.execute(RECORD, "audit", record);
        assertEquals("BA-ACC-1", field("tcnfep_contract_info", contract, "recordnumber"));
        // Unaudit gets a freshly read row, since audit changed the stored one.
        Operations.execute(RECORD, "unaudit", Store.find(RECORD, record.getPkValue()));
        assertEquals("", field("tcnfep_contract_info", contract, "recordnumber"));
    }

    @Test
    public void deleteClearsContractAndLedgerLinks() {
        DynamicObject contract = contract();
        DynamicObject ledger = ledger(contract, "ACC-1");
        DynamicObject record = record(contract, "ACC-1", "submit");
        Operations.execute(RECORD, "audit", record);
        // The ledger link must be set here, so the blank checked later comes from the delete.
        assertFalse(field("tcnfep_ext_payment_acc", ledger, "recordnumber").isEmpty());
        // Delete runs on an audited record and must still remove it.
        Operations.execute(RECORD, "delete", Store.find(RECORD, record.getPkValue()));
        assertNull(Store.find(RECORD, record.getPkValue()));
        assertEquals("", field("tcnfep_contract_info", contract, "recordnumber"));
        assertEquals("", field("tcnfep_ext_payment_acc", ledger, "recordnumber"));
    }
}
