/*
 * Follows a draft's dkdjsbbid_billno link to a tcvat_nsrxx return with declarestatus declared. The
 * draft list opens tcnfep_declare_show, showing the return's billno and org. That page then shows
 * a form whose declareRequestData param is JSON asking to read the return by id. The period dates
 * are passed as yyyy-MM-dd strings.
 */
package kd.taxc.tcnfep.formplugin.declare;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.taxc.tcnfep.HostTest;
import org.junit.Test;
import standin.FormView;
import standin.Host;
import standin.ListView;
import standin.Store;

public class DeclareShowPluginTest extends HostTest {

    @Test
    public void declaredReturnOpensShowPageThatForwardsReadRequest() {
        DynamicObject nsrxx = Store.insert("tcvat_nsrxx", "billno", "SBB-1", "type", "dkdj", "org", org,
                "skssqq", date("2024-03-01"), "skssqz", date("2024-03-31"), "declarestatus", "declared");
        DynamicObject draft = Store.insert("tcnfep_withhold_remit", "billno", "D1", "dkdjsbbid", nsrxx,
                "dkdjbasetype", "bdtaxr_nsrxx");
        ListView drafts = Host.openList("tcnfep_withhold_remit");
        drafts.hyperLinkClick(draft.getPkValue(), "dkdjsbbid_billno");
        FormView show = drafts.getOpenedViews().get(0);
        assertEquals("tcnfep_declare_show", show.getFormShowParameter().getFormId());
        assertEquals("SBB-1", show.getModel().getValue("billno"));
        assertEquals(org.getPkValue(), show.getModel().getValue("org.id"));

        // The inner form's params carry the period end as text, alongside the request JSON.
        FormShowParameter inner = show.lastShownForm();
        assertEquals("2024-03-31", inner.getCustomParam("skssqz"));
        JSONObject request = JSON.parseObject((String) inner.getCustomParam("declareRequestData"));
        assertEquals("read", request.getString("operation"));
        // The request id is the id of the tcvat_nsrxx row, and templateType matches its type.
        assertEquals(nsrxx.getLong("id"), request.getLongValue("id"));
        assertEquals("dkdj", request.getString("templateType"));
        assertEquals("2024-03-01", request.getString("skssqq"));
    }
}
