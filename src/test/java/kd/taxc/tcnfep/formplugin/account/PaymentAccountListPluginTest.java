/*
 * Drives the tcnfep_ext_payment_acc list through its operations and links. openList creates one
 * related-trader contract of the current org and opens the list view. ledger(...) saves an audited
 * USD ledger of 60000 in sjfkjemy, with field overrides, and run selects rows before invoking an
 * operation. newrecord and createdraft are checked first for their refusals, read back through the
 * list's tips and errors, and then for the form they show and its custom params. The link test
 * checks which bill opens by pk, and the tip shown when the bill is missing.
 */
package kd.taxc.tcnfep.formplugin.account;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.taxc.tcnfep.HostTest;
import org.junit.Before;
import org.junit.Test;
import standin.Host;
import standin.ListView;
import standin.Operations;
import standin.Store;

public class PaymentAccountListPluginTest extends HostTest {
    private DynamicObject contract;
    private ListView list;

    @Before
    public void openList() {
        // relatetrader true comes back as isrelatedparty in the draft form's params.
        contract = Store.insert("tcnfep_contract_info", "org", org, "peyeename", supplier, "relatetrader", true);
        list = Host.openList("tcnfep_ext_payment_acc");
    }

    /** An audited ledger of the contract over 50000 USD, with the given changes. */
    private Object ledger(Object... fieldValues) {
        // The defaults are the case newrecord accepts: status C and an amount above the 50000
        // limit.
        DynamicObject ledger = Store.insert("tcnfep_ext_payment_acc", "org", org, "contractname", contract,
                "billstatus", "C", "sjfkjemy", new BigDecimal("60000"), "paymentcurrency", usd);
        // fieldValues holds key and value pairs in turn, so its length must be even.
        for (int i = 0; i < fieldValues.length; i += 2) {
            ledger.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        Store.save(ledger);
        // Returns the pk, since the list selects rows by pk.
        return ledger.getPkValue();
    }

    private Object run(String operation, Object... pks) {
        list.select(pks);
        return list.invokeOperation(operation);
    }

    @Test
    public void showFilterKeepsTheNamedColumns() {
        // Without a filter the list shows nine columns.
        assertEquals(9, list.columns().size());
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("tcnfep_ext_payment_acc");
        parameter.setCustomParam("ShowFilter", asList("draftnumber", "billno"));
        // ShowFilter narrows the columns to those named, in the list's own order rather than the
        // order given.
        assertEquals(asList("billno", "draftnumber"), ((ListView) Host.open(parameter, null)).columns());
    }

    @Test
    public void newRecordOpensTheRecordFormForOneGoodLedger() {
        Object good = ledger();
        Object small = ledger("sjfkjemy", new BigDecimal("50000"));
        DynamicObject recorded = Store.insert("tcnfep_contract_info", "org", org, "recordnumber", "R-9");
        // Each of the five refusals adds one message and shows no form. Four go to tips, and the
        // billstatus A case goes to errors. A two-row selection is refused before any check on the
        // ledger.
        assertNull(run("newrecord", good, small));
        // A contract that already has a recordnumber is refused.
        assertNull(run("newrecord", ledger("contractname", recorded)));
        // Exactly 50000 is refused, so the limit excludes it.
        assertNull(run("newrecord", small));
        // A ledger that has its own recordnumber is refused.
        assertNull(run("newrecord", ledger("recordnumber", "REC-1")));
        assertNull(run("newrecord", ledger("billstatus", "A")));
        assertEquals(asList("请选择一条数据。", "此合同已办理对外支付备案，无需再次生成备案。",
                "“实际付款金额（美元）”小于等于5万美元，无需生成对外支付备案。",
                "此合同已生成支付备案，可点击“支付备案单据编号”查看。"), list.getTips());
        assertEquals(asList("仅支持已审核的对外支付台账生成对外支付备案。"), list.getErrors());
        assertTrue(list.getShownForms().isEmpty());

        // The good ledger alone opens tcnfep_ext_record, with its id, the org pk and source
        // paymentaccount.
        run("newrecord", good);
        FormShowParameter shown = list.lastShownForm();
        assertEquals("tcnfep_ext_record", shown.getFormId());
        assertEquals(good, shown.getCustomParam("id"));
        assertEquals(org.getPkValue(), shown.getCustomParam("orgid"));
        assertEquals("paymentaccount", shown.getCustomParam("source"));
    }

    @Test
    public void createDraftOpensTheDraftWithTheLedgersValues() {
        Object drafted = ledger("draftnumber", "D-1");
        Object fresh = ledger("billno", "ACC-7", "startdate", date("2024-01-01"), "enddate", date("2024-01-31"),
                "currentpaymentamount", new BigDecimal("1000"), "paymentcurrency", cny);
        assertNull(run("createdraft"));
        // An empty selection and a two-row selection are refused first, then a ledger that already
        // has a draftnumber.
        assertNull(run("createdraft", drafted, fresh));
        assertNull(run("createdraft", drafted));
        assertEquals(asList("请选择一条数据。", "请选择一条数据，您当前选择了多条数据。", "此台账已生成底稿，请勿重复生成。"), list.getTips());

        run("createdraft", fresh);
        assertEquals("tcnfep_withhold_remit", list.lastShownForm().getFormId());
        Map<String, Object> values = list.lastShownForm().getCustomParams();
        assertEquals(org.getPkValue(), values.get("org"));
        assertEquals(contract.getPkValue(), values.get("contract"));
        assertEquals(supplier.getPkValue(), values.get("payee"));
        assertEquals(true, values.get("isrelatedparty"));
        assertEquals("ACC-7", values.get("payaccountnumber"));
        // skssqz takes the ledger's enddate.
        assertEquals(date("2024-01-31"), values.get("skssqz"));
        // compareTo ignores scale, which this test does not pin down.
        assertEquals(0, new BigDecimal("1000").compareTo((BigDecimal) values.get("sqfkjewb")));
        assertEquals(cny.getPkValue(), values.get("paymentcurrency"));
        assertEquals(BigDecimal.ONE, values.get("payrate"));

        contract.set("peyeename", null);
        Store.save(contract);
        run("createdraft", fresh);
        // With peyeename cleared on the contract, payee is passed as 0L instead of null.
        assertEquals(0L, list.lastShownForm().getCustomParams().get("payee"));
    }

    @Test
    public void createDraftAgainOnceItsDraftIsDeleted() {
        DynamicObject draft = Store.insert("tcnfep_withhold_remit", "billno", "D-1");
        Object pk = ledger("draftnumber", "D-1");
        // The draft is removed through the delete operation. After that, createdraft on the same
        // ledger shows no tip and opens the draft form.
        Operations.execute("tcnfep_withhold_remit", "delete", draft);
        run("createdraft", pk);
        assertEquals(asList(), list.getTips());
        assertEquals("tcnfep_withhold_remit", list.lastShownForm().getFormId());
    }

    @Test
    public void linksOpenTheLinkedBillOrTipThatItIsGone() {
        Object record = Store.insert("tcnfep_ext_record", "billno", "REC-1").getPkValue();
        Object draft = Store.insert("tcnfep_withhold_remit", "billno", "D-1").getPkValue();
        // Links resolve recordnumber and draftnumber by billno: REC-1 and D-1 exist, while REC-2
        // and D-2 do not.
        Object linked = ledger("recordnumber", "REC-1", "draftnumber", "D-1");
        Object gone = ledger("recordnumber", "REC-2", "draftnumber", "D-2");
        list.hyperLinkClick(linked, "recordnumber");
        assertEquals(record, ((BillShowParameter) list.lastShownForm()).getPkId());
        assertEquals("tcnfep_ext_record", list.lastShownForm().getFormId());
        list.hyperLinkClick(linked, "draftnumber");
        assertEquals(draft, ((BillShowParameter) list.lastShownForm()).getPkId());
        assertEquals("tcnfep_withhold_remit", list.lastShownForm().getFormId());
        list.hyperLinkClick(gone, "recordnumber");
        list.hyperLinkClick(gone, "draftnumber");
        assertEquals(asList("您要读取的对外支付备案数据在系统中不存在，可能已经被删除。",
                "您要读取的代扣代缴底稿数据在系统中不存在，可能已经被删除。"), list.getTips());
        // Only the two links that resolved showed a form; the missing ones only produced tips.
        assertEquals(2, list.getShownForms().size());
    }
}
