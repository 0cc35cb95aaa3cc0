/*
 * Customizes the multi-table declaration query list. The "taxtype" custom parameter on the page's
 * show parameters selects both the query type and the template types. The plugin adds custom
 * parameters built from a declaration object. For the "view_draft" toolbar item it opens the
 * withholding draft linked to one selected system-generated declaration. After an operation it
 * shows the operation's message itself instead of letting the base class report it.
 */
package kd.taxc.tcnfep.formplugin.declare.list;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillOperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.declare.helper.DeclareCustomParamsHelper;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;
import kd.taxc.bdtaxr.common.util.showpage.PageShowCommon;
import kd.taxc.bdtaxr.formplugin.taxdeclare.AbstractDeclareReportMultiQueryListPlugin;

public class TcnfepDeclareQueryListNewPlugin extends AbstractDeclareReportMultiQueryListPlugin {

    @Override
    protected void setExtendCustomParams(Map<String, Object> customParams, DynamicObject object) {

        // Map.putAll overwrites any key the caller already put in customParams with the helper's
        // value of the same name.
        customParams.putAll(DeclareCustomParamsHelper.buildCustomParams(object));
    }

    @Override
    public String getQuerytype(String operateKey) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // The operate key is ignored; every operation uses the page's "taxtype". The result is
        // null when the page was opened without that parameter.
        return (String) customParams.get("taxtype");
    }

    @Override
    public String getModelNumber() {
        return MultiTableEnum.TSCOO1.getModel();
    }

    @Override
    protected List<String> getTemplateTypeList() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String taxtype = (String) customParams.get("taxtype");
        List<String> types = new ArrayList<>();
        // Only "dkdj" and "kjqysds" produce a one-element list. Any other or missing taxtype
        // yields an empty list.
        if ("dkdj".equals(taxtype)) {
            types.add("dkdj");
        } else if ("kjqysds".equals(taxtype)) {
            types.add("kjqysds");
        }
        return types;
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
            // The id match is also filtered by datatype "1", so rows with any other datatype end
            // in the "system-generated only" tip.
            DynamicObjectCollection declares = QueryServiceHelper.query("tpo_declare_main_tsc", "id",
                    new QFilter[]{new QFilter("id", "=", list.get(0).getPrimaryKeyValue()), new QFilter("datatype", "=", "1")});
            if (CollectionUtils.isEmpty(declares)) {
                getView().showTipNotification(ResManager.loadKDString("只有系统生成的数据才允许查看底稿", "TcnfepDeclareQueryListPlugin_1", "taxc-tcnfep"));
                return;
            }
            // A draft links to a declaration through either its dkdjsbbid or its qysdssbbid field,
            // so the OR filter finds it whichever report type it is.
            QFilter q1 = new QFilter("dkdjsbbid", "=", declares.get(0).get("id"));
            QFilter q2 = new QFilter("qysdssbbid", "=", declares.get(0).get("id"));
            DynamicObjectCollection query = QueryServiceHelper.query("tcnfep_withhold_remit", "id", new QFilter[]{q1.or(q2)});
            // When no draft references the declaration, nothing opens and no message is shown.
            if (!CollectionUtils.isEmpty(query)) {
                // Only the first matching draft is opened, in view status on a new main tab.
                PageShowCommon.showBill(ShowType.MainNewTabPage, "tcnfep_withhold_remit", query.get(0).get("id"), this.getView(), new HashMap<>(), BillOperationStatus.VIEW);
            }
        }
    }

    @Override
    protected boolean setCustomCheckInfo(AfterDoOperationEventArgs evt) {
        OperationResult opResult = evt.getOperationResult();
        List<IOperateInfo> allErrorOrValidateInfo = opResult.getAllErrorOrValidateInfo();
        // Errors or validation infos make this return false without showing anything here.
        if (allErrorOrValidateInfo != null && allErrorOrValidateInfo.size() > 0) {
            return false;
        }
        String msg = opResult.getMessage();
        if (msg != null) {
            // Splitting on the platform line separator decides the display. A one-line message
            // becomes an error toast. Several lines, e.g. "a\nb" on Unix, go to a modal
            // operation-result dialog.
            String[] messages = msg.split(System.getProperty("line.separator"));
            if (messages.length == 1) {
                this.getView().showErrorNotification(msg);
            } else {
                // This changes the show type on this view's own show parameter before the result
                // dialog is shown.
                this.getView().getFormShowParameter().getOpenStyle().setShowType(ShowType.Modal);
                OperationResult operationResult = new OperationResult();
                operationResult.setSuccess(false);
                operationResult.setMessage(msg);
                this.getView().showOperationResult(operationResult);
            }
            return false;
        }
        // True is returned only when there are no error infos and no message.
        return true;
    }
}
