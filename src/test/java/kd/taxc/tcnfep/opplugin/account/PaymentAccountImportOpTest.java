/*
 * Imports six ledger rows into tcnfep_ext_payment_acc against an audited contract C-1 (record
 * number R-1) and a contract C-2 at status B, then checks the failures and what is stored.
 * Failures are keyed by one-based row position: the C-2 row is 3, the R-2 row is 4 and the row
 * without a contract is 5. The three rows that pass are stored in import order, each audited and
 * linked to C-1.
 */
package kd.taxc.tcnfep.opplugin.account;

import static org.junit.Assert.*;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.tcnfep.HostTest;
import org.junit.Test;
import standin.Host;
import standin.Store;

public class PaymentAccountImportOpTest extends HostTest {
    private static JSONObject row(String contract, String recordNumber, String amount, String rate) {
        JSONObject row = new JSONObject();
        // A null contract leaves the reference itself null, and the refusal message then prints it
        // as "null".
        row.put("contractname", contract == null ? null : Collections.singletonMap("billno", contract));
        row.put("org", Collections.singletonMap("number", "SH01"));
        row.put("taxrecordnumber", recordNumber);
        row.put("currentpaymentamount", amount);
        row.put("dollarexchangerate", rate);
        return row;
    }

    @Test
    public void importKeepsRowsOfAuditedContractsWithTheirRecordNumber() {
        Store.insert("tcnfep_contract_info", "billno", "C-1", "billstatus", "C", "recordnumber", "R-1");
        Store.insert("tcnfep_contract_info", "billno", "C-2", "billstatus", "B");
        Map<Integer, String> failures = Host.importRows("tcnfep_ext_payment_acc", Arrays.asList(
                row("C-1", "R-1", "100.25", "0.1"), row("C-1", null, "80", null),
                row("C-2", null, "10", "1"), row("C-1", "R-2", "10", "1"), row(null, null, "10", "1"),
                row("C-1", null, null, "1"))).getFailures();
        // Comparing the key arrays as lists also fixes their order, so failures must come back in
        // row order.
        assertEquals(Arrays.asList(3, 4, 5), Arrays.asList(failures.keySet().toArray()));
        assertEquals("不存在已审核合同编码为：C-2 的合同，请重新确认！", failures.get(3));
        assertEquals("不存在已审核合同编码为：null 的合同，请重新确认！", failures.get(5));
        // Only the prefix is checked; R-2 differs from the contract's R-1, while a blank record
        // number (row 2) is accepted.
        assertTrue(failures.get(4).startsWith("“支付备案表编号（税局）”未在【对外支付税务备案表】中找到"));

        List<DynamicObject> stored = Store.select("tcnfep_ext_payment_acc");
        assertEquals(3, stored.size());
        // 100.25 × 0.1 = 10.025 is stored as 10.03, rounded to two places with the half going up.
        assertEquals(new BigDecimal("10.03"), stored.get(0).getBigDecimal("usdcurrentpaymentamount"));
        // No rate gives 0.00, while no amount gives BigDecimal.ZERO; BigDecimal.equals compares
        // scale, so these two lines pin different results.
        assertEquals(new BigDecimal("0.00"), stored.get(1).getBigDecimal("usdcurrentpaymentamount"));
        assertEquals(BigDecimal.ZERO, stored.get(2).getBigDecimal("usdcurrentpaymentamount"));
        for (DynamicObject ledger : stored) {
            assertEquals("C", ledger.getString("billstatus"));
            assertEquals("C-1", ledger.getString("contractname.billno"));
        }
    }
}
