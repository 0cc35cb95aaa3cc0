/*
 * Exercises the tcnfep_ext_payment_acc bill form, which ledger(pk) creates with Host.create and
 * starts with Host.start; a null pk gives a new bill. The tests cover the defaults of a new ledger
 * and the sjfkjemy amount computed from sjfkjeyb and dollarexchangerate. They also cover the
 * contractname picker, filtered by org and paydate, together with the fields the chosen contract
 * fills. The last test checks when amount and rate can be edited.
 */
package kd.taxc.tcnfep.formplugin.account;

import static org.junit.Assert.*;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Collections;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.taxc.tcnfep.HostTest;
import org.junit.Test;
import standin.FormView;
import standin.Host;
import standin.Store;

public class PaymentAccountPluginTest extends HostTest {
    /** The ledger form, built behind the licence check that refuses every open. */
    private static FormView ledger(Object pk) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("tcnfep_ext_payment_acc");
        parameter.setPkId(pk);
        FormView view = Host.create(parameter, null);
        Host.start(view);
        return view;
    }

    @Test
    public void newLedgerDefaultsToLastMonthAndComputesUsdAmount() {
        FormView view = ledger(null);
        IDataModel model = view.getModel();
        // The last day of the previous month: during March, for example, end is the last day of
        // February.
        LocalDate end = LocalDate.now().withDayOfMonth(1).minusDays(1);
        assertEquals(date(end.toString()), model.getValue("enddate"));
        // startdate is the first day of that same month.
        assertEquals(date(end.withDayOfMonth(1).toString()), model.getValue("startdate"));
        // Both fields stay disabled on a new ledger that has no draft.
        assertFalse(view.isEnabled("sjfkjeyb"));
        assertFalse(view.isEnabled("dollarexchangerate"));
        model.setValue("sjfkjeyb", new BigDecimal("1000.00"));
        model.setValue("dollarexchangerate", new BigDecimal("0.1400"));
        // 1000.00 × 0.1400 = 140.00, kept at two decimals.
        assertEquals(new BigDecimal("140.00"), model.getValue("sjfkjemy"));
        model.setValue("sjfkjeyb", new BigDecimal("1000.05"));
        // 1000.05 × 0.14 = 140.007, which rounds up to 140.01.
        assertEquals(new BigDecimal("140.01"), model.getValue("sjfkjemy"));
    }

    @Test
    public void contractPickerAndTheFieldsItBrings() {
        DynamicObject signed = Store.insert("tcnfep_contract_info", "org", org, "qdhtrq", date("2024-01-10"),
                "providerbankname", "DBS", "providerbankacc", "001-2", "contractcurrency", usd, "recordnumber", "R-1");
        Store.insert("tcnfep_contract_info", "org", org, "qdhtrq", date("2024-03-01"));
        Store.insert("tcnfep_contract_info", "org", org("BJ01", true), "qdhtrq", date("2024-01-01"));
        FormView view = ledger(null);
        IDataModel model = view.getModel();
        // With paydate 2024-02-01, only the current org's contract signed in January is offered;
        // the March contract and the BJ01 contract are left out.
        model.setValue("paydate", date("2024-02-01"));
        assertEquals(1, view.f7("contractname").size());
        assertEquals(signed.getPkValue(), view.f7("contractname").get(0).getPkValue());

        // Choosing the contract copies its bank name, account, currency and recordnumber into the
        // ledger.
        model.setValue("contractname", signed);
        assertEquals("DBS", model.getValue("collectionbank"));
        assertEquals("001-2", model.getValue("collectionaccount"));
        assertEquals("USD", model.getValue("paymentcurrency.number"));
        assertEquals("R-1", model.getValue("taxrecordnumber"));
        model.setValue("contractname", null);
        // Clearing the contract sets taxrecordnumber to an empty string, not null.
        assertEquals("", model.getValue("taxrecordnumber"));

        model.setValue("org", null);
        // Without an org the picker yields null and a single tip is shown.
        assertNull(view.f7("contractname"));
        assertEquals(Collections.singletonList("请先选择税务组织"), view.getTips());
    }

    @Test
    public void amountAndRateEditableOnlyWithAnAuditedDraft() {
        // D-1 has billstatus C and D-2 has billstatus B; each ledger points to one of them by
        // draftnumber.
        Store.insert("tcnfep_withhold_remit", "billno", "D-1", "billstatus", "C");
        Store.insert("tcnfep_withhold_remit", "billno", "D-2", "billstatus", "B");
        Object audited = Store.insert("tcnfep_ext_payment_acc", "org", org, "draftnumber", "D-1").getPkValue();
        Object submitted = Store.insert("tcnfep_ext_payment_acc", "org", org, "draftnumber", "D-2").getPkValue();
        // Every assertion opens a fresh form for the ledger.
        assertTrue(ledger(audited).isEnabled("sjfkjeyb"));
        assertTrue(ledger(audited).isEnabled("dollarexchangerate"));
        // A draft in status B keeps the rate disabled.
        assertFalse(ledger(submitted).isEnabled("dollarexchangerate"));
    }
}
