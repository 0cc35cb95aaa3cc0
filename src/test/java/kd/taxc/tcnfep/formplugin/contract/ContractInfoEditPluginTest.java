/*
 * Tests the tcnfep_contract_info edit form, opened fresh before each test. Save succeeds only when
 * the payment entries add up to contractamount. contracttype sets defaults and decides which
 * income items the pickers offer, and the contract dates set min and max limits on each other. The
 * payee check and the sfqbjwlw switch change related fields. mustInput, dateEdit and ids read
 * control state and primary keys.
 */
package kd.taxc.tcnfep.formplugin.contract;

import static org.junit.Assert.*;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.FieldEdit;
import kd.taxc.tcnfep.HostTest;
import org.junit.Before;
import org.junit.Test;
import standin.FormView;
import standin.Host;
import standin.Model;
import standin.Store;

public class ContractInfoEditPluginTest extends HostTest {
    private FormView view;
    private IDataModel model;

    @Before
    public void openContract() {
        view = Host.open("tcnfep_contract_info");
        model = view.getModel();
    }

    @Test
    public void savesOnlyWhenPaymentsAddUp() {
        model.setValue("contracttype", "bkjsds");
        // Choosing bkjsds sets needpayzzs to 1.
        assertEquals("1", model.getValue("needpayzzs"));
        model.setValue("peyeename", supplier);
        model.setValue("incomeitems", incomeItem("02", "INCOME_TYPE", true));
        model.setValue("contractamount", new BigDecimal("1000"));
        model.setValue("sfqbjwlw", true);
        model.getEntryEntity("entryentity").addNew().set("fkje", new BigDecimal("400"));
        model.getEntryEntity("entryentity").addNew().set("fkje", new BigDecimal("500"));
        // 400 + 500 = 900 is not 1000, so save fails with one error and nothing is stored.
        assertFalse(view.invokeOperation("save").isSuccess());
        assertEquals(Collections.singletonList("【付款金额】的合计值应等于合同信息-【合同总金额】"), view.getErrors());
        assertTrue(Store.select("tcnfep_contract_info").isEmpty());

        // 400 + 600.00 = 1000 passes, so the difference in scale does not matter.
        model.getEntryEntity("entryentity").get(1).set("fkje", new BigDecimal("600.00"));
        assertTrue(view.invokeOperation("save").isSuccess());
        DynamicObject saved = Store.select("tcnfep_contract_info").get(0);
        assertEquals("1", saved.getString("needpayzzs"));
        // zyhlwdd was never set by this test, yet it holds the id of SH01's admin division, the
        // current org's address.
        assertEquals("SH01", Store.find("bd_admindivision", saved.getString("zyhlwdd")).getString("name"));
        assertEquals(2, saved.getDynamicObjectCollection("entryentity").size());
    }

    @Test
    public void contractTypeDrivesIncomeItems() {
        DynamicObject pay01 = incomeItem("01", "INCOME_TYPE", true);
        DynamicObject pay02 = incomeItem("02", "INCOME_TYPE", true);
        // Neither item is offered: 03 is not a pay project, and 04 has another bizdef.
        incomeItem("03", "INCOME_TYPE", false);
        incomeItem("04", "OTHER", true);
        // Under fbgczyhlwxm, these two ids are the only items offered, one for each picker.
        DynamicObject fixed = Store.insert("tctb_income_item", "id", 1387078908507352068L, "number", "F1");
        DynamicObject fixedXd = Store.insert("tctb_income_item", "id", 1387078908507352074L, "number", "F2");

        model.setValue("contracttype", "bkjsds");
        assertEquals(ids(pay01, pay02), ids(view.f7("incomeitems")));
        model.setValue("incomeitems", pay02);
        // Under bkjsds, item 02 gives payqysds 0 and item 01 gives 1.
        assertEquals("0", model.getValue("payqysds"));
        model.setValue("incomeitems", pay01);
        assertEquals("1", model.getValue("payqysds"));
        assertFalse(mustInput("xdincomeitems"));

        model.setValue("contracttype", "fbgczyhlwxm");
        // Switching to fbgczyhlwxm clears needpayzzs to an empty string and removes the chosen
        // income item.
        assertEquals("", model.getValue("needpayzzs"));
        assertNull(model.getValue("incomeitems"));
        assertTrue(mustInput("projecttype"));
        assertTrue(mustInput("xdincomeitems"));
        assertEquals(ids(fixed), ids(view.f7("incomeitems")));
        assertEquals(ids(fixedXd), ids(view.f7("xdincomeitems")));
        model.setValue("incomeitems", pay02);
        // Under fbgczyhlwxm, the same item 02 now gives payqysds 1.
        assertEquals("1", model.getValue("payqysds"));
    }

    @Test
    public void datesBoundEachOther() {
        // qdhtrq becomes the minimum of both the start date and the planned payment date.
        model.setValue("qdhtrq", date("2024-01-10"));
        assertEquals(date("2024-01-10"), dateEdit("htzxqsrq").getMinDate());
        assertEquals(date("2024-01-10"), dateEdit("jhfkrq").getMinDate());
        // htzxqsrq becomes the minimum of htzxzzrq and the maximum of qdhtrq.
        model.setValue("htzxqsrq", date("2024-02-01"));
        assertEquals(date("2024-02-01"), dateEdit("htzxzzrq").getMinDate());
        assertEquals(date("2024-02-01"), dateEdit("qdhtrq").getMaxDate());
        model.setValue("htzxzzrq", date("2024-12-31"));
        assertEquals(date("2024-12-31"), dateEdit("htzxqsrq").getMaxDate());
        model.getEntryEntity("entryentity").addNew();
        ((Model) model).setValue("jhfkrq", date("2024-01-20"), 0);
        // A planned payment date in row 0 also caps qdhtrq and replaces the earlier 2024-02-01
        // maximum.
        assertEquals(date("2024-01-20"), dateEdit("qdhtrq").getMaxDate());
    }

    @Test
    public void payeeCheckAndOverseasSwitch() {
        model.setValue("providereqpayee", true);
        // With no supplier, the switch reverts to false and one error is raised.
        assertEquals(false, model.getValue("providereqpayee"));
        assertEquals("当前供应商名称为空，请先选择供应商。", view.getErrors().get(0));

        model.setValue("zhzyhlwrs", 3);
        model.setValue("sfqbjwlw", true);
        // Turning sfqbjwlw on resets zhzyhlwrs from 3 to 0 and makes it optional.
        assertEquals(0, model.getValue("zhzyhlwrs"));
        assertFalse(mustInput("zhzyhlwrs"));
        model.setValue("zyhlwdd", "");
        model.setValue("sfqbjwlw", false);
        // Turning it off refills an empty zyhlwdd with the org's address and makes zhzyhlwrs
        // required again.
        assertEquals("SH01", Store.find("bd_admindivision", model.getValue("zyhlwdd")).getString("name"));
        assertTrue(mustInput("zhzyhlwrs"));
    }

    private boolean mustInput(String key) {
        return ((FieldEdit) view.getControl(key)).isMustInput();
    }

    private DateEdit dateEdit(String key) {
        return view.getControl(key);
    }

    /**
     * Each call also inserts a new tctb_bizdef row with the given number.
     */
    private static DynamicObject incomeItem(String number, String bizdef, boolean pay) {
        return Store.insert("tctb_income_item", "number", number, "ispayproject", pay,
                "bizdef", Store.insert("tctb_bizdef", "number", bizdef));
    }

    private static List<Object> ids(DynamicObject... objects) {
        return ids(Arrays.asList(objects));
    }

    private static List<Object> ids(List<DynamicObject> objects) {
        return objects.stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
    }
}
