// Stand-in for the host's tax base library: the base of a multi-table return list.
package kd.taxc.bdtaxr.formplugin.taxdeclare;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;
import kd.taxc.bdtaxr.common.enums.TemplateEnum;
import kd.taxc.bdtaxr.common.taxdeclare.enums.TaxDeclareMetaRouteEnum;
import kd.taxc.bdtaxr.common.taxdeclare.route.TaxDeclareRouteHelper;
import standin.Store;

/**
 * Lists the main table's returns whose template is in getTemplateTypeList(); after an operation,
 * setCustomCheckInfo decides what is shown; the billno link opens the return page.
 */
public abstract class AbstractDeclareReportMultiQueryListPlugin extends AbstractListPlugin {

    @Override
    public void initialize() {
        ((ListShowParameter) getView().getFormShowParameter()).getListFilterParameter().getQFilters()
                .add(new QFilter("templatetype.number", "in", getTemplateTypeList()));
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        if (setCustomCheckInfo(evt)) {
            OperationResult result = evt.getOperationResult();
            if (result == null || result.isSuccess()) {
                getView().showSuccessNotification("操作成功");
            } else {
                getView().showErrorNotification(result.getMessage());
            }
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        if ("billno".equals(args.getFieldName())) {
            args.setCancel(true);
            BillList list = (BillList) args.getHyperLinkClickEvent().getSource();
            String mainTable = MultiTableEnum.getMultiTableByModelNumber(getModelNumber()).getDeclareMainTable();
            DynamicObject declare = Store.find(mainTable, list.getCurrentSelectedRowInfo().getPrimaryKeyValue());
            Map<String, Object> customParams = new HashMap<>();
            customParams.put("sbbid", String.valueOf(declare.getPkValue()));
            customParams.put("type", declare.getString("templatetype.number"));
            setExtendCustomParams(customParams, declare);
            TemplateEnum template = TemplateEnum.getEnumByDeclareType(declare.getString("templatetype.number"));
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId(TaxDeclareRouteHelper.getCurrentShowMeta(
                    TaxDeclareMetaRouteEnum.getEnumByDeclarePage(template.getDeclarePage()).getName()));
            parameter.setCustomParams(customParams);
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            getView().showForm(parameter);
        }
    }

    protected void setExtendCustomParams(Map<String, Object> customParams, DynamicObject object) {
    }

    public String getQuerytype(String operateKey) {
        return null;
    }

    public abstract String getModelNumber();

    protected abstract List<String> getTemplateTypeList();

    /** True leaves the default message to the base. */
    protected boolean setCustomCheckInfo(AfterDoOperationEventArgs evt) {
        return true;
    }
}
