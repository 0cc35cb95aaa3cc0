/*
 * Guards the copy toolbar item on the contract list. A copy is allowed only when exactly one row
 * is selected and the tax subject check on that contract's organisation succeeds. In either
 * failing case the click is cancelled with a tip.
 */
package kd.taxc.tcnfep.formplugin.contract;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;

public class ContractInfoQueryListPlugin extends AbstractListPlugin {

    /**
     * Toolbar item key for the copy action.
     */
    private static String COPY_KEY = "copy";
    private static String ORG_ID = "org";

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // 复制时校验：仅支持单条复制，且所选合同的税务组织需可用
        if (COPY_KEY.equals(evt.getItemKey())) {
            BillList billlist = this.getControl("billlistap");
            ListSelectedRowCollection list = billlist.getSelectedRows();
            // 未选中数据时不处理
            if (list == null || list.size() == 0) {
                // With no rows selected the click is not cancelled here.
                return;
            }
            // 仅支持单条数据复制
            if (list != null && list.size() > 1) {
                this.getView()
                        .showTipNotification(
                                ResManager.loadKDString("不支持批量复制,请重新选择数据。", "ContractInfoQueryListPlugin_0", "taxc-tcnfep",
                                        new Object[0]));
                evt.setCancel(true);
                return;
            }
            // Only the org field of the selected contract is loaded, found by its primary key.
            DynamicObject contractinfo = QueryServiceHelper.queryOne("tcnfep_contract_info", ORG_ID, new QFilter[] {
                    new QFilter("id", "=", list.get(0).getPrimaryKeyValue()) });
            // 税务组织不可用时不允许复制
            if (null != contractinfo) {
                TaxResult result = TaxcMainDataServiceHelper.isTaxcMainByOrgId(contractinfo.getLong(ORG_ID));
                // An unsuccessful result from the organisation check cancels the copy.
                if (!result.isSuccess()) {
                    this.getView()
                            .showTipNotification(
                                    ResManager.loadKDString("当前税务组织未审核或不可用，无法执行当前操作。", "ContractInfoQueryListPlugin_1", "taxc-tcnfep",
                                            new Object[0]));
                    evt.setCancel(true);
                    return;
                }
            }
        }
    }

}
