/*
 * Checks contract validation on tcnfep_contract_info. Each test starts from a bkjsds contract for
 * income item 02 with an amount of 1000 and a single payment row of 900, so the payment total
 * stays 100 short until a test adds a row. Refused operations leave the store empty, and a passing
 * submit stores the contract at status B.
 */
package kd.taxc.tcnfep.opplugin.contract;

import static org.junit.Assert.*;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;

import kd.bos.entity.datamodel.IDataModel;
import kd.taxc.tcnfep.HostTest;
import org.junit.Before;
import org.junit.Test;
import standin.FormView;
import standin.Host;
import standin.Store;

public class ContractInfoValidatorTest extends HostTest {
    private static final String PLACE = "全部境外劳务开关打开后，“业务或劳务地点”不得选择为中国境内。";
    private static final String PAYMENTS = "【付款金额】的合计值应等于合同信息-【合同总金额】";
    private FormView view;
    private IDataModel model;

    @Before
    public void fillContract() {
        view = Host.open("tcnfep_contract_info");
        model = view.getModel();
        model.setValue("contracttype", "bkjsds");
        model.setValue("incomeitems", Store.insert("tctb_income_item", "number", "02"));
        model.setValue("contractamount", new BigDecimal("1000"));
        model.getEntryEntity("entryentity").addNew().set("fkje", new BigDecimal("900"));
    }

    @Test
    public void unusableOrgIsRefused() {
        // The submit treats this org as unaudited or unusable, so it must fail with only that
        // error and store nothing.
        model.setValue("org", org("BJ01", false));
        assertFalse(view.invokeOperation("submit").isSuccess());
        assertEquals(Collections.singletonList("当前税务组织未审核或不可用，无法执行当前操作。"), view.getErrors());
        assertTrue(Store.select("tcnfep_contract_info").isEmpty());
    }

    @Test
    public void domesticPlaceNeedsDomesticStaffThenPaymentsMustAddUp() {
        Object china = Store.insert("bd_country", "id", 1000001L, "number", "CN").getPkValue();
        Object shanghai = Store.insert("bd_admindivision", "fullname", "Shanghai", "country", china).getPkValue();
        model.setValue("sfqbjwlw", true);
        // With the all-abroad switch on, a place in the country numbered CN is refused.
        model.setValue("zyhlwdd", shanghai.toString());
        assertFalse(view.invokeOperation("save").isSuccess());
        model.setValue("zhzyhlwrs", 2);
        assertFalse(view.invokeOperation("submit").isSuccess());
        // One submit reports both rules, place before payments, because 900 is still short of
        // 1000.
        assertEquals(Arrays.asList(PLACE, PAYMENTS), view.getErrors());

        // 900 + 100 now equals the contract amount of 1000, and the place moves to the supplier's
        // country, so both errors clear.
        model.getEntryEntity("entryentity").addNew().set("fkje", new BigDecimal("100"));
        model.setValue("zhzyhlwrs", 0);
        model.setValue("zyhlwdd", Store.insert("bd_admindivision", "country", supplier.get("country")).getPkValue().toString());
        assertTrue(view.invokeOperation("submit").isSuccess());
        assertEquals("B", Store.select("tcnfep_contract_info").get(0).getString("billstatus"));
    }
}
