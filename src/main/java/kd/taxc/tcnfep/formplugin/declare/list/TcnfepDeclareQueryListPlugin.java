/*
 * Handles the "view_draft" toolbar item on a declaration list. For exactly one selected row whose
 * record in "tcvat_nsrxx" has datatype "1", it finds the withholding draft that references that
 * record and opens it read-only. Every other case either shows a tip or does nothing.
 */
package kd.taxc.tcnfep.formplugin.declare.list;

import java.util.EventObject;
import java.util.HashMap;

import kd.bos.bill.BillOperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.showpage.PageShowCommon;

public class TcnfepDeclareQueryListPlugin extends AbstractListPlugin {
    @Override
    public void registerListener(EventObject e) {
        // Registering the "toolbarap" toolbar is what routes its item clicks to itemClick below.
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        if ("view_draft".equals(evt.getItemKey())) {
            BillList billlist = (BillList) this.getControl("billlistap");
            ListSelectedRowCollection list = billlist.getSelectedRows();
            // Exactly one selected row is required; zero or several rows give the tip and stop.
            if (list == null || list.size() != 1) {
                getView().showTipNotification(
                        ResManager.loadKDString("请选中一条数据查看对应的底稿", "TcnfepDeclareQueryListPlugin_0", "taxc-tcnfep"));
                return;
            }
            // The selected id is checked against "tcvat_nsrxx" with datatype "1"; no match gives
            // the "system-generated only" tip.
            DynamicObjectCollection declares = QueryServiceHelper.query("tcvat_nsrxx", "id",
                    new QFilter[]{new QFilter("id", "=", list.get(0).getPrimaryKeyValue()), new QFilter("datatype", "=", "1")});
            if (CollectionUtils.isEmpty(declares)) {
                getView().showTipNotification(ResManager.loadKDString("只有系统生成的数据才允许查看底稿", "TcnfepDeclareQueryListPlugin_1", "taxc-tcnfep"));
                return;
            }
            // The draft may reference the record through either report field, hence the OR of the
            // two filters.
            QFilter q1 = new QFilter("dkdjsbbid", "=", declares.get(0).get("id"));
            QFilter q2 = new QFilter("qysdssbbid", "=", declares.get(0).get("id"));
            DynamicObjectCollection query = QueryServiceHelper.query("tcnfep_withhold_remit", "id", new QFilter[]{q1.or(q2)});
            // With no referencing draft nothing opens; with several, only the first is shown.
            if (!CollectionUtils.isEmpty(query)) {
                PageShowCommon.showBill(ShowType.MainNewTabPage, "tcnfep_withhold_remit", query.get(0).get("id"), this.getView(), new HashMap<>(), BillOperationStatus.VIEW);
            }
        }
    }
}
