/*
 * Links one draft to two returns in tcvat_nsrxx, of types dkdj and kjqysds, deletes both in one
 * list operation, and expects both links cleared on the stored draft. Generating from the draft
 * with key dkdjbg must then open tcnfep_dkdj_declare for draft D1.
 */
package kd.taxc.tcnfep.opplugin.declare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.tcnfep.HostTest;
import kd.taxc.tcnfep.formplugin.declare.TcnfepDkdjDeclarationEditPluginTest;
import org.junit.Test;
import standin.FormView;
import standin.ListView;
import standin.Host;
import standin.Store;

public class DkdjKjqysdsDeleteOpTest extends HostTest {

    @Test
    public void deletingReturnsUnlinksDraftSoItGeneratesAgain() {
        DynamicObject draft = TcnfepDkdjDeclarationEditPluginTest.draft("D1", org, supplier);
        DynamicObject dkdj = Store.insert("tcvat_nsrxx", "billno", "SBB-1", "type", "dkdj");
        DynamicObject kj = Store.insert("tcvat_nsrxx", "billno", "SBB-2", "type", "kjqysds");
        draft.set("dkdjsbbid", dkdj);
        draft.set("qysdssbbid", kj);
        // Saving puts both links in the store, which Store.find reads back after the delete.
        Store.save(draft);
        ListView returns = Host.openList("tcvat_nsrxx");
        returns.select(dkdj.getPkValue(), kj.getPkValue());
        returns.invokeOperation("delete");
        assertEquals(0, Store.select("tcvat_nsrxx").size());
        DynamicObject unlinked = Store.find("tcnfep_withhold_remit", draft.getPkValue());
        assertNull(unlinked.get("dkdjsbbid"));
        assertNull(unlinked.get("qysdssbbid"));

        // Generation works again once the old return links are gone.
        FormView page = TcnfepDkdjDeclarationEditPluginTest.generate(draft, "dkdjbg");
        assertEquals("tcnfep_dkdj_declare", page.getFormShowParameter().getFormId());
        assertEquals("D1", page.getModel().getValue("daftnumber.number"));
    }
}
