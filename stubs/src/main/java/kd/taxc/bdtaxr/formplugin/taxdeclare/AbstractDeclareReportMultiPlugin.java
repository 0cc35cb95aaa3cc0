// Stand-in for the host's tax base library: the base of a multi-table return page (main table by model).
package kd.taxc.bdtaxr.formplugin.taxdeclare;

import com.alibaba.fastjson.JSON;

import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.declare.helper.DeclareServiceHelper;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import standin.Store;

/**
 * Opened from a draft (draftid) it calls loadFromOtherPage; on a stored return (sbbid) it takes
 * the return's org and period, calls doInLoadFromHyperLinkClick and setExtendsControlsByBillstatus,
 * then shows its page (edit in status A, else read), which reports the return back through
 * clientCallBackMethod; else initPeriod with the default org. loadData shows the inner page with
 * the request kept under "declareRequest"; "save" stores the return in the model's main table,
 * then clientCallBackMethod and doAfterSuccessSave.
 */
public abstract class AbstractDeclareReportMultiPlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        if (customParams.get("draftid") != null) {
            loadFromOtherPage(customParams);
        } else if (customParams.get("sbbid") != null) {
            String sbbid = String.valueOf(customParams.get("sbbid"));
            DynamicObject declare = Store.find(mainTable(), sbbid);
            if (declare != null) {
                // The page takes the stored return's org and period.
                getModel().setValue("org", declare.getLong("org"));
                getModel().setValue("skssqq", declare.getDate("skssqq"));
                getModel().setValue("skssqz", declare.getDate("skssqz"));
                getPageCache().put("orgid", String.valueOf(declare.getLong("org")));
                getPageCache().put("skssqq", DateUtils.format(declare.getDate("skssqq")));
                getPageCache().put("skssqz", DateUtils.format(declare.getDate("skssqz")));
            }
            doInLoadFromHyperLinkClick(sbbid);
            String billstatus = declare == null ? null : declare.getString("billstatus");
            setExtendsControlsByBillstatus(billstatus);
            if (declare != null) {
                showInnerPage(declare.getLong("org"), declare.getDate("skssqq"), declare.getDate("skssqz"),
                        declare.getLong("id"), "A".equals(billstatus) ? "edit" : "read", false);
                reportBack(declare);
            }
        } else {
            initPeriod(getModel(), getPageCache(), String.valueOf(RequestContext.get().getOrgId()), customParams);
        }
    }

    private String mainTable() {
        return MultiTableEnum.getMultiTableByModelNumber(getModelNumber()).getDeclareMainTable();
    }

    /** Shows the inner page for the period when the page's arguments are set and the period fits the tax limits. */
    protected void loadData(Date startDate, Date endDate, boolean orgChange, boolean refresh) {
        if (!checkArgsBeforeOpenInnerPage()) {
            return;
        }
        if (!fitsTaxLimits(startDate, endDate)) {
            getView().showErrorNotification("所属期不符合申报期限");
            return;
        }
        // The return's id is the one the page keeps, else a new one.
        String sbbid = getPageCache().get("sbbid");
        String orgId = getPageCache().get("orgid");
        showInnerPage(StringUtil.isBlank(orgId) ? null : Long.valueOf(orgId), startDate, endDate,
                StringUtil.isBlank(sbbid) ? DeclareServiceHelper.generateSBBId(mainTable()) : Long.valueOf(sbbid),
                "edit", refresh);
    }

    /** Builds the request, keeps it under "declareRequest" and shows the inner return page with it. */
    private void showInnerPage(Long orgId, Date startDate, Date endDate, Long id, String operation, boolean refresh) {
        DeclareRequestModel requestModel = new DeclareRequestModel();
        requestModel.setOrgId(orgId);
        requestModel.setTemplateType(getTemplateType());
        requestModel.setId(id);
        requestModel.setSkssqq(DateUtils.format(startDate));
        requestModel.setSkssqz(DateUtils.format(endDate));
        requestModel.setOperation(operation);
        requestModel.setRefresh(refresh);
        requestModel = setRequestModel(requestModel);
        getPageCache().put("declareRequest", JSON.toJSONString(requestModel));
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bdtaxr_declare");
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.getOpenStyle().setTargetKey("reportcontent");
        parameter.setCustomParam("declareRequestData", JSON.toJSONString(requestModel));
        getView().showForm(parameter);
    }

    private boolean fitsTaxLimits(Date startDate, Date endDate) {
        if (startDate == null || endDate == null) {
            return false;
        }
        Calendar start = Calendar.getInstance();
        start.setTime(DateUtils.getFirstDateOfMonth(startDate));
        for (String limit : getTaxLimits()) {
            int months = "season".equals(limit) ? 3 : 1;
            Calendar end = (Calendar) start.clone();
            end.add(Calendar.MONTH, months - 1);
            boolean quarterStart = months == 1 || start.get(Calendar.MONTH) % 3 == 0;
            if (quarterStart && startDate.equals(start.getTime())
                    && endDate.equals(DateUtils.getLastDateOfMonth1(end.getTime()))) {
                return true;
            }
        }
        return false;
    }

    /** The page's parameters that every return is loaded with. */
    protected Map<String, Object> getBizParams() {
        Map<String, Object> params = new HashMap<>();
        params.put("orgid", getPageCache().get("orgid"));
        params.put("templatetype", getTemplateType());
        params.put("skssqq", getPageCache().get("skssqq"));
        params.put("skssqz", getPageCache().get("skssqz"));
        return params;
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        if ("save".equals(evt.getItemKey())) {
            save();
        } else if ("bar_viewdraft".equals(evt.getItemKey())) {
            viewDraft();
        }
    }

    private void save() {
        String request = getPageCache().get("declareRequest");
        if (request == null) {
            getView().showErrorNotification("请先加载申报表");
            return;
        }
        DeclareRequestModel requestModel = JSON.parseObject(request, DeclareRequestModel.class);
        DynamicObject declare = Store.find(mainTable(), requestModel.getId());
        if (declare == null) {
            declare = new DynamicObject(EntityMetadataCache.getDataEntityType(mainTable()));
            declare.set("id", requestModel.getId());
            declare.set("billstatus", "A");
            declare.set("declarestatus", "undeclare");
            // A new return takes the number the page made; a stored one keeps its own.
            String billno = getPageCache().get("sbbbillno");
            declare.set("billno", StringUtil.isBlank(billno) ? DeclareServiceHelper.generateSBBNo(mainTable()) : billno);
        }
        List<DynamicObject> templates = Store.select("bdtaxr_template", new QFilter("number", "=", getTemplateType()));
        declare.set("templatetype", templates.isEmpty() ? null : templates.get(0));
        Map<String, Object> extendParams = requestModel.getExtendParams();
        Object businessno = extendParams == null ? null : extendParams.get("businessno");
        declare.set("businessno", businessno == null ? getPageCache().get("businessno") : businessno);
        declare.set("org", requestModel.getOrgId());
        declare.set("skssqq", requestModel.getSkssqq());
        declare.set("skssqz", requestModel.getSkssqz());
        declare.set("datatype", "1");
        Store.save(declare);
        reportBack(declare);
        doAfterSuccessSave();
        getView().showSuccessNotification("保存成功");
    }

    /** The inner page sends the main record's id and number back. */
    private void reportBack(DynamicObject declare) {
        Map<String, String> dataMap = new HashMap<>();
        dataMap.put(mainTable() + "#id", String.valueOf(declare.getPkValue()));
        dataMap.put(mainTable() + "#billno", declare.getString("billno"));
        clientCallBackMethod(dataMap, null);
    }

    /** recalc asks first; Yes reloads the period the page keeps, with refresh. */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        if ("recalc".equals(args.getOperateKey())) {
            getView().showConfirm("重新计算将覆盖当前数据，是否继续？", MessageBoxOptions.YesNo,
                    new ConfirmCallBackListener("recalc", this));
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        if ("recalc".equals(event.getCallBackId()) && event.getResult() == MessageBoxResult.Yes) {
            loadData(DateUtils.stringToDate(getPageCache().get("skssqq")),
                    DateUtils.stringToDate(getPageCache().get("skssqz")), false, true);
        }
    }

    public void clientCallBackMethod(Map<String, String> dataMap, String sheetid) {
    }

    protected void doAfterSuccessSave() {
    }

    protected void viewDraft() {
    }

    public void init() {
    }

    public String getTaxType() {
        return null;
    }

    public abstract String getTemplateType();

    protected void doInLoadFromHyperLinkClick(String sbbid) {
    }

    protected void setExtendsControlsByBillstatus(String billstatus) {
    }

    public void initPeriod(IDataModel model, IPageCache pageCache, String orgId, Map<String, Object> customParams) {
    }

    protected boolean checkArgsBeforeOpenInnerPage() {
        return true;
    }

    protected abstract String getModelNumber();

    protected Map<String, Object> paraCustomParams(Map<String, Object> customParams) {
        return customParams;
    }

    protected QFilter getDeclareMainQueryParams() {
        return null;
    }

    protected DeclareRequestModel setRequestModel(DeclareRequestModel requestModel) {
        return requestModel;
    }

    protected String getUniKey() {
        return null;
    }

    protected String[] getTaxLimits() {
        return new String[]{"month"};
    }

    protected void loadFromOtherPage(Map<String, Object> customParams) {
    }
}
