/*
 * Walks the copy button on the tcnfep_contract_info list. A two-row selection is refused with one
 * tip and opens nothing. So is a contract whose org's tax main data is only in status A. A single
 * contract of the usable org opens a copy that carries its contractname. Closing the copy first
 * asks for confirmation, and the view closes after a Yes answer.
 */
package kd.taxc.tcnfep.formplugin.contract;

import static org.junit.Assert.*;

import java.util.Arrays;

import kd.bos.form.MessageBoxResult;
import kd.taxc.tcnfep.HostTest;
import org.junit.Test;
import standin.FormView;
import standin.Host;
import standin.ListView;
import standin.Store;

public class ContractInfoQueryListPluginTest extends HostTest {
    @Test
    public void copyChecksRowsAndOrgThenAsksBeforeClosingTheCopy() {
        Object good = Store.insert("tcnfep_contract_info", "org", org, "contractname", "Licence").getPkValue();
        Object bad = Store.insert("tcnfep_contract_info", "org", org("BJ01", false), "contractname", "Audit").getPkValue();
        ListView list = Host.openList("tcnfep_contract_info");
        list.select(good, bad);
        list.itemClick("copy");
        list.select(bad);
        list.itemClick("copy");
        assertEquals(Arrays.asList("不支持批量复制,请重新选择数据。", "当前税务组织未审核或不可用，无法执行当前操作。"), list.getTips());
        assertTrue(list.getOpenedViews().isEmpty());

        list.select(good);
        list.itemClick("copy");
        FormView copy = list.getOpenedViews().get(0);
        assertEquals("Licence", copy.getModel().getValue("contractname"));
        copy.close();
        assertFalse(copy.isClosed());
        assertNotNull(copy.getConfirmMessage());
        copy.answer(MessageBoxResult.Yes);
        assertTrue(copy.isClosed());
    }
}
