/*
 * Exercises the withholding draft bill form: creating it from a payment ledger, the tax amounts
 * its formulas derive, payee treaty lookup, the payment-record lookup, confirmed recalculation,
 * the payee check on submit and base types on save. Static helpers build contracts, ledgers and
 * draft views. withTaxes fixes the rate, bases and tax rates so that assertAmounts can compare six
 * computed fields with worked values. Amounts are compared with compareTo, so a scale difference
 * such as 60 against 60.00 still passes.
 */
package kd.taxc.tcnfep.formplugin.draft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.taxc.tcnfep.HostTest;
import org.junit.Test;
import standin.FormView;
import standin.Host;
import standin.ListView;
import standin.Store;

public class WithholdRemitEditTest extends HostTest {

    /** An audited contract; "0" lets the payee bear both taxes, "1" the payer. */
    public static DynamicObject contract(DynamicObject org, DynamicObject payee, String type, String borne, String income) {
        // Each income value gets its own item numbered "I-" plus the value, for example I-royalty,
        // linked as the contract's income items.
        DynamicObject item = Store.insert("tctb_income_item", "number", "I-" + income, "value", income);
        // borne fills both swzzcdzzs and swzzcdqysds, so with these helpers both taxes always have
        // the same bearer.
        return Store.insert("tcnfep_contract_info", "org", org, "peyeename", payee, "contracttype", type,
                "swzzcdzzs", borne, "swzzcdqysds", borne, "incomeitems", item, "billstatus", "C");
    }

    public static DynamicObject ledger(String billno, DynamicObject contract, DynamicObject currency, int amount) {
        // The ledger copies the contract's org and covers January 2024. Its end date becomes the
        // draft's period end.
        return Store.insert("tcnfep_ext_payment_acc", "billno", billno, "org", contract.get("org"), "contractname", contract,
                "paymentcurrency", currency, "currentpaymentamount", amount, "startdate", date("2024-01-01"),
                "enddate", date("2024-01-31"), "billstatus", "C");
    }

    /** The draft form behind the licence check. */
    public static FormView draft(FormShowParameter parameter) {
        // Takes any parameter, including one a list has just shown, so the draft opens with
        // whatever custom params the list put on it.
        FormView view = Host.create(parameter, null);
        Host.start(view);
        return view;
    }

    public static FormView newDraft() {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("tcnfep_withhold_remit");
        return draft(parameter);
    }

    /** Amount at rate 1, both tax bases the amount, VAT 6%, income tax 10% due. */
    public static FormView withTaxes(DynamicObject contract, String amount) {
        FormView view = newDraft();
        IDataModel m = view.getModel();
        m.setValue("contract", contract);
        m.setValue("payrate", 1);
        m.setValue("sqfkjewb", amount);
        m.setValue("jsjc_zzs", amount);
        m.setValue("jsjctz_qysds", amount);
        m.setValue("rate_zzs", "0.06");
        m.setValue("rate_qysds", "0.1");
        m.setValue("payqysds", "1");
        return view;
    }

    private static void assertAmounts(FormView view, String... expected) {
        // Expected values pair with these fields by position. A mismatch message names the field.
        String[] fields = {"jsyj_zzs", "yfse_zzs", "yfse_qysds", "sbsrwb", "yfsjhj", "sjfkjermb"};
        for (int i = 0; i < fields.length; i++) {
            assertEquals(fields[i], 0, new BigDecimal(expected[i]).compareTo((BigDecimal) view.getModel().getValue(fields[i])));
        }
    }

    @Test
    public void draftFromLedgerTakesItsValuesAndRateGivesCnyAmount() {
        DynamicObject contract = contract(org, supplier, "bkjsds", "0", "royalty");
        DynamicObject ledger = ledger("ACC-1", contract, usd, 1000);
        ListView ledgers = Host.openList("tcnfep_ext_payment_acc");
        ledgers.select(ledger.getPkValue());
        // createdraft on one selected ledger shows a draft form parameter, and draft() then opens
        // it.
        ledgers.invokeOperation("createdraft");
        FormView view = draft(ledgers.lastShownForm());
        DynamicObject draft = view.getModel().getDataEntity();
        assertEquals(contract.getPkValue(), draft.getDynamicObject("contract").getPkValue());
        assertEquals(supplier.getPkValue(), draft.getDynamicObject("payee").getPkValue());
        assertEquals("ACC-1", draft.getString("payaccountnumber"));
        assertEquals(date("2024-01-31"), draft.getDate("skssqz"));
        assertEquals("USD", draft.getString("paymentcurrency.number"));
        assertEquals(0, new BigDecimal(1000).compareTo(draft.getBigDecimal("sqfkjewb")));
        // 1000 at rate 7.1 gives 7100.00, kept to two decimals.
        view.getModel().setValue("payrate", new BigDecimal("7.1"));
        assertEquals("7100.00", draft.getBigDecimal("sqfkjermb").toString());
    }

    @Test
    public void taxesFollowTheFormulaTheContractFlagsChoose() {
        // payee bears both: 1060/(1+0.06)=1000, VAT 60, income tax 1000*0.1=100, declared 1060/1.06, net 1060-160
        assertAmounts(withTaxes(contract(org, supplier, "bkjsds", "0", "royalty"), "1060"),
                "1000", "60", "100", "1000", "160", "900");
        // payer bears both: 1800/(1-0.1)=2000, VAT 120, income tax 200, declared 1800/0.9, nothing deducted
        assertAmounts(withTaxes(contract(org, supplier, "bkjsds", "1", "royalty"), "1800"),
                "2000", "120", "200", "2000", "320", "1800");
    }

    @Test
    public void dividendOfCapitalInvestmentTaxesTheBaseAndDeclaresThePayment() {
        FormView view = withTaxes(contract(org, supplier, "yqkj", "1", "股息红利所得"), "1800");
        assertEquals("jsjc*qysdsl", view.getModel().getValue("formula_qysds"));
        // For yqkj with dividend income the formula is base times rate. Income tax is
        // 1800*0.1=180, and declared income is the payment 1800, not 2000. VAT is 2000*0.06=120,
        // giving a total of 300.
        assertAmounts(view, "2000", "120", "180", "1800", "300", "1800");
    }

    /**
     * Adds a treaty row to the payee's tax data with string dates and saves it. The returned row
     * supplies the expected treaty and agreement ids.
     */
    private static DynamicObject treaty(DynamicObject data, String start, String end) {
        DynamicObject row = data.getDynamicObjectCollection("entry_treaty").addNew();
        row.set("treatyname", Store.insert("tctb_treaty", "name", "T" + start));
        row.set("treatyagreement", Store.insert("tctb_treaty_item", "name", "A" + start));
        row.set("startdate", start);
        row.set("enddate", end);
        Store.save(data);
        return row;
    }

    @Test
    public void payeeGetsItsTreatyOnlyWhenExactlyOneFits() {
        DynamicObject data = Store.insert("tctb_tax_supplier", "supplier", supplier);
        // a treaty from the period's first day fits: the bounds count
        DynamicObject fit = treaty(data, "2024-01-01", "2030-12-31");
        // Starts after the period, so only the first treaty fits January 2024.
        treaty(data, "2025-01-01", "2030-12-31");
        FormView view = newDraft();
        IDataModel m = view.getModel();
        m.setValue("skssqq", date("2024-01-01"));
        m.setValue("skssqz", date("2024-01-31"));
        m.setValue("payee", supplier);
        // With exactly one fitting row, the treaty and agreement are copied onto the draft and the
        // country is filled.
        assertEquals(fit.getLong("treatyname"), m.getDataEntity().getLong("treatyname"));
        assertEquals(fit.getLong("treatyagreement"), m.getDataEntity().getLong("treatyagreement"));
        assertEquals("SG", m.getDataEntity().getString("country.number"));
        m.setValue("needpayzzs", "0");
        assertTrue(view.invokeOperation("save").isSuccess());
        // Adding a 2019–2029 treaty and moving the start to 2 January leaves two fitting rows, the
        // 2024 one and the 2019 one. Both fields are then cleared.
        treaty(data, "2019-01-01", "2029-12-31");
        m.setValue("skssqq", date("2024-01-02"));
        assertNull(m.getValue("treatyname"));
        assertNull(m.getValue("treatyagreement"));
    }

    @Test
    public void paymentRecordPickedInTheLookupFillsAmountCurrencyAndRate() {
        DynamicObject contract = contract(org, supplier, "bkjsds", "0", "royalty");
        DynamicObject ledger = ledger("ACC-1", contract, cny, 500);
        // A ledger on another contract must not show in the lookup, which lists exactly one row.
        ledger("ACC-2", contract(org, supplier, "bkjsds", "0", "fee"), cny, 9);
        FormView view = newDraft();
        view.click("payaccountnumber");
        // Without a contract the click gives only this tip and opens no lookup.
        assertEquals("请先选择“合同编号”。", view.getTips().get(0));
        view.getModel().setValue("contract", contract);
        view.click("payaccountnumber");
        ListView lookup = (ListView) view.getOpenedViews().get(0);
        assertEquals(1, lookup.rows().size());
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        // The selected row carries the ledger key, its number ACC-1 and the org id.
        rows.add(new ListSelectedRow(ledger.getPkValue(), "ACC-1", org.getLong("id")));
        lookup.closeWithSelection(rows);
        DynamicObject draft = view.getModel().getDataEntity();
        assertEquals("ACC-1", draft.getString("payaccountnumber"));
        assertEquals(0, new BigDecimal(500).compareTo(draft.getBigDecimal("sqfkjewb")));
        assertEquals("CNY", draft.getString("paymentcurrency.number"));
        // A CNY payment gets rate 1.
        assertEquals(0, BigDecimal.ONE.compareTo(draft.getBigDecimal("payrate")));
    }

    @Test
    public void recalcRecomputesOnlyAfterYes() {
        FormView view = withTaxes(contract(org, supplier, "bkjsds", "0", "royalty"), "1060");
        // Raising the VAT base to 2120 does not recompute on its own, and recalc without Yes
        // leaves VAT at 60. After Yes: 2120/1.06=2000, times 0.06 gives 120.
        view.getModel().setValue("jsjc_zzs", 2120);
        view.invokeOperation("recalc");
        assertEquals(0, new BigDecimal(60).compareTo((BigDecimal) view.getModel().getValue("yfse_zzs")));
        view.answer(MessageBoxResult.Yes);
        assertEquals(0, new BigDecimal(120).compareTo((BigDecimal) view.getModel().getValue("yfse_zzs")));
    }

    @Test
    public void submitWithAnotherPayeeIsRefused() {
        FormView view = newDraft();
        view.getModel().setValue("contract", contract(org, supplier, "bkjsds", "0", "royalty"));
        // Submit is refused both for a payee unlike the contract's and for a contract with no
        // payee. Neither attempt stores a draft.
        view.getModel().setValue("payee", Store.insert("bd_supplier", "number", "S02", "name", "Other"));
        assertNull(view.invokeOperation("submit"));
        assertEquals("供应商名称与合同编号不符", view.getErrors().get(0));
        ((DynamicObject) view.getModel().getValue("contract")).set("peyeename", null);
        assertNull(view.invokeOperation("submit"));
        assertEquals("供应商名称与合同编号不符", view.getErrors().get(1));
        assertEquals(0, Store.select("tcnfep_withhold_remit").size());
    }

    @Test
    public void saveSetsBothBaseTypesByRoute() {
        FormView view = newDraft();
        // With needpayzzs 0 and no route property, save gives income-tax base type bdtaxr_nsrxx.
        // After route 3.0, both base types become tpo_declare_base.
        view.getModel().setValue("needpayzzs", "0");
        view.invokeOperation("save");
        assertEquals("bdtaxr_nsrxx", Store.select("tcnfep_withhold_remit").get(0).getString("qysdsbasetype"));
        System.setProperty("tcnfep.declare.route", "3.0");
        view.invokeOperation("save");
        DynamicObject stored = Store.select("tcnfep_withhold_remit").get(0);
        assertEquals("tpo_declare_base", stored.getString("dkdjbasetype"));
        assertEquals("tpo_declare_base", stored.getString("qysdsbasetype"));
    }
}
