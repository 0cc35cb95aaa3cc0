/*
 * Edits a withholding-remittance declaration report that is tied to a draft record picked in the
 * daftnumber base-data field. Picking a draft copies its period start and end into the model and
 * the page cache, generates a declaration number and loads report data. Saving first checks the
 * org, any report the draft is already linked to, and the stored report's billstatus; after a
 * successful save, the report id is written back onto the draft. The page cache holds the state
 * the methods share: orgid, sbbid, skssqq, skssqz and billno feed the unique key, the main-table
 * filter and the request model used by the parent class.
 */
package kd.taxc.tcnfep.formplugin.declare;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.bill.BillOperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.declare.helper.DeclareServiceHelper;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgCheckUtil;
import kd.taxc.bdtaxr.common.tctb.common.util.TreeUtils;
import kd.taxc.bdtaxr.common.util.OperatorDialogUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.showpage.PageShowCommon;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.bdtaxr.formplugin.taxdeclare.AbstractDeclareReportMultiPlugin;
import kd.taxc.tcnfep.business.draft.WithholdRemitHelper;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * description 代扣代缴申报表
 */
public class TcnfepDkdjDeclarationEditNewPlugin extends AbstractDeclareReportMultiPlugin implements BeforeF7SelectListener {

    /**
     * Key for the report bill number in client callback data; clientCallBackMethod reads it
     * together with the matching "#id" key.
     */
    public static final String TPO_DECLARE_MAIN_TSC_BILLNO = "tpo_declare_main_tsc#billno";

    /**
     * Key of the draft base-data field, used for F7 filtering, change handling, save checks and
     * linking the draft to a report.
     */
    private static String DAFTNUMBER = "daftnumber";

    /**
     * 申报表单号
     */
    protected static final String DECLARE_NUMBER = "declarenumber";

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Subscribes this plugin to the draft field's F7 so beforeF7Select can narrow the list;
        // the control must be a BasedataEdit or the cast fails.
        BasedataEdit bill = (BasedataEdit)this.getControl(DAFTNUMBER);
        bill.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // Only the draft field is filtered. With an org set, setFilter replaces the list filter
        // with the org condition and then dkdjsbbid = 0 is added, so only that org's drafts with
        // no linked report are listed. The number "in" filter is added even without an org,
        // limiting the list to bill numbers returned by queryDraftByNeedpayzzs.
        if (DAFTNUMBER.equals(evt.getProperty().getName())) {
            ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            if(org != null){
                formShowParameter.getListFilterParameter().setFilter(new QFilter("org","=",org.getPkValue()));
                formShowParameter.getListFilterParameter().getQFilters().add(new QFilter("dkdjsbbid","=",0L));
            }
            DynamicObjectCollection dynamicObjects = WithholdRemitHelper.queryDraftByNeedpayzzs();
            List<String> billnoList = dynamicObjects.stream().map(o -> o.getString("billno")).collect(Collectors.toList());
            formShowParameter.getListFilterParameter().getQFilters().add(new QFilter("number", "in", billnoList));
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String appid = getView().getFormShowParameter().getAppId();
        String name = e.getProperty().getName();
        if ("org".equals(name)) {
            ChangeData[] changeData = e.getChangeSet();
            // The org handler stops early if there is no app id, no change set or no new value.
            if (appid == null) {
                return;
            }
            if (changeData == null || changeData.length == 0) {
                return;
            }
            Object object = changeData[0].getNewValue();
            if (object == null) {
                return;
            }
            DynamicObject org = (DynamicObject) object;
            String orgid = org.getString("id");
            // A true result from OrgCheckUtil.check counts as a rejected org and the old value is
            // put back; on false, the draft is cleared, since it was picked under the previous
            // org's filter.
            boolean checkResult = OrgCheckUtil.check(this.getView(), orgid, appid, null);
            if (checkResult) {
                // 恢复原值
                this.getModel().setValue("org", changeData[0].getOldValue());
            }else {
                getModel().setValue(DAFTNUMBER, null);
            }
        }
        if(DAFTNUMBER.equals(name)){
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            DynamicObject draft = (DynamicObject) e.getChangeSet()[0].getNewValue();
            if(draft != null){
                // If the draft already points to a report that exists in the main table, nothing
                // is copied, so that existing link stays as it is.
                if (draft.get("dkdjsbbid") != null && QueryServiceHelper.exists(MultiTableEnum.getMultiTableByModelNumber(this.getModelNumber()).getDeclareMainTable(), new QFilter[]{
                        new QFilter("id", "=", draft.getDynamicObject("dkdjsbbid").getLong("id")) })) {
                    return;
                }
                getModel().setValue("skssqq", draft.getDate("skssqq"));
                getModel().setValue("skssqz", draft.getDate("skssqz"));
                // The cached orgid is read later by getUniKey, and the formatted dates are read
                // back from the cache by other steps.
                getPageCache().put("orgid", org != null ? org.getString("id") : null);
                getPageCache().put("skssqq", DateUtils.format(draft.getDate("skssqq")));
                getPageCache().put("skssqz", DateUtils.format(draft.getDate("skssqz")));
                // The number is generated and data loaded only when an org is set; without one,
                // only the dates and cache entries are set.
                if (org != null) {
                    // 生成申报单批次号
                    String sbbbillno = DeclareServiceHelper.generateSBBNo("tcnfep_dkdj_declare_main");
                    getPageCache().put("sbbbillno",sbbbillno);
                    getModel().setValue(DECLARE_NUMBER,sbbbillno);
                    getPageCache().put("billno", sbbbillno);
                    // Loads with the dates just set; here the last flag is false, while
                    // confirmCallBack and loadFromOtherPage pass true.
                    loadData((Date) getModel().getValue("skssqq"), (Date) getModel().getValue("skssqz"), true, false);
                }
            }else {
                // Clearing the draft also clears the period, which makes
                // checkArgsBeforeOpenInnerPage return false.
                getModel().setValue("skssqq", null);
                getModel().setValue("skssqz", null);
            }
        }
    }

    /**
     * 保存后需要对业务表做修改
     */
    @Override
    protected void doAfterSuccessSave() {
        DynamicObject value =  (DynamicObject)this.getModel().getValue(DAFTNUMBER);
        if(value != null){
            // Reloads the full draft rather than using the field value, then sets dkdjsbbid to the
            // id of the cached "declareRequest" model. This link is what the dkdjsbbid = 0 F7
            // filter and the save check in itemClick test.
            DynamicObject object = BusinessDataServiceHelper.loadSingle(value.getLong("id"), "tcnfep_withhold_remit");
            DeclareRequestModel requestModel = (DeclareRequestModel) TreeUtils.getCache(getPageCache(), "declareRequest", DeclareRequestModel.class);
            object.set("dkdjsbbid",requestModel.getId());
            object.set("dkdjbasetype","tpo_declare_base");
            SaveServiceHelper.update(object);
        }
    }

    /**
     *重写父类事件，添加保存事件校验
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        // Only the save item is checked; any failed check returns before super.itemClick, so the
        // save does not run. Every other item goes straight to the parent.
        if("save".equals(key)){
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            DynamicObject draft = (DynamicObject) getModel().getValue(DAFTNUMBER);
            if(org == null ){
                getView().showErrorNotification(ResManager.loadKDString("请先选择税务组织",
                        "TcnfepKjqysdsDeclarePlugin_0", "taxc-tcnfep", new Object[0]));
                return;
            }
            // A missing sbbid becomes "0", so the query looks up id 0, and sbbObj is null when no
            // report is stored.
            String sbbid = getPageCache().get("sbbid")!=null?getPageCache().get("sbbid") : "0";
            DynamicObject sbbObj = QueryServiceHelper.queryOne(MultiTableEnum.getMultiTableByModelNumber(this.getModelNumber()).getDeclareMainTable(), "billstatus,datatype", new QFilter[]{
                    new QFilter("id", "=", Long.parseLong(sbbid)) });
            if(draft != null){
                DynamicObject object = BusinessDataServiceHelper.loadSingle(draft.get("id"), "tcnfep_withhold_remit");
                String dkdjsbbid = object.getString("dkdjsbbid.id");
                // A draft linked to a different report blocks the save, while re-saving the same
                // report is allowed. For example, dkdjsbbid "100" with cached sbbid "100" passes,
                // but with sbbid "0" it is blocked.
                if(StringUtils.isNotEmpty(dkdjsbbid) && !Objects.equals(dkdjsbbid, sbbid)){
                    getView().showTipNotification(ResManager.loadKDString("该底稿已生成申报表，请重新选择底稿",
                            "TcnfepDkdjDeclarationEditPlugin_0", "taxc-tcnfep", new Object[0]));
                    return;
                }
                if(sbbObj!=null){
                    // A stored report whose billstatus is not "A" blocks the save.
                    if(!"A".equals(sbbObj.getString("billstatus"))){
                        getView().showTipNotification(ResManager.loadKDString("申报表不是暂存状态，不能保存",
                                "TcnfepDkdjDeclarationEditPlugin_1", "taxc-tcnfep", new Object[0]));
                        return;
                    }
                }
            }else {
                // Without a draft, the save is blocked when no report is stored or the stored one
                // has datatype "1"; other stored reports can be saved without a draft.
                if(sbbObj == null ||  Objects.equals(sbbObj.getString("datatype"), "1")){
                    getView().showTipNotification(ResManager.loadKDString("请先选择底稿再保存",
                            "TcnfepDkdjDeclarationEditPlugin_2", "taxc-tcnfep", new Object[0]));
                    return;
                }
            }
        }
        super.itemClick(evt);
    }

    /**
     * 查看底稿
     */
    @Override
    protected void viewDraft() {
        taxSourceHyperLink();
    }

    @Override
    public void init() {
    }

    /**
     * 税种类型
     * @return
     */
    @Override
    public String getTaxType() {
        return null;
    }

    /**
     * 模板类型code
     * @return
     */
    @Override
    public String getTemplateType() {

        // "dkdj" is the last part of getUniKey and the template type passed to OperatorDialogUtils
        // after a recalculation.
        return "dkdj";
    }

    @Override
    public void clientCallBackMethod(Map<String, String> dataMap, String sheetid){
        String sbbbillno = dataMap.get(TPO_DECLARE_MAIN_TSC_BILLNO);
        String sbbid = dataMap.get("tpo_declare_main_tsc#id");
        // The id is cached as sbbid, which getDeclareMainQueryParams, setRequestModel and the save
        // checks read.
        getModel().setValue(DECLARE_NUMBER,sbbbillno);
        getPageCache().put("sbbid", sbbid);
    }

    /**
     * 设置控件默认值
     * @param sbbid
     */
    @Override
    protected void doInLoadFromHyperLinkClick(String sbbid){
        // Finds drafts whose dkdjsbbid equals the opened report id and selects the first one;
        // sbbid must be numeric for parseLong.
        DynamicObjectCollection query = QueryServiceHelper.query("tcnfep_withhold_remit_f7", "id", new QFilter[]{
                new QFilter("dkdjsbbid","=",Long.parseLong(sbbid)) });
        if(CollectionUtils.isNotEmpty(query)){
            getModel().setValue(DAFTNUMBER, query.get(0).getLong("id"));
        }
        getPageCache().put("sbbid", sbbid);
    }

    /**
     * 通过单据状态设置按钮状态
     * @param billstatus
     */
    @Override
    protected void setExtendsControlsByBillstatus(String billstatus) {
        Object checkisopenbyworkflow = getView().getFormShowParameter().getCustomParam("checkisopenbyworkflow");
        // Accepts either a Boolean or the string "true"; when opened from a workflow, both org and
        // draft are locked.
        if(Objects.equals(checkisopenbyworkflow,true) || Objects.equals(checkisopenbyworkflow,"true")
                || Objects.equals(checkisopenbyworkflow,Boolean.TRUE)){
            getView().setEnable(false,"org",DAFTNUMBER);
        }
    }

    /**
     * 设置控件值
     * @param model
     * @param pageCache
     * @param orgId
     * @param customParams
     */
    @Override
    public void initPeriod(IDataModel model, IPageCache pageCache, String orgId, Map<String, Object> customParams) {
        // Only the org is set from orgId; the period comes from the draft selection instead.
        getModel().setValue("org", orgId);
    }

    @Override
    protected boolean checkArgsBeforeOpenInnerPage(){
        Object daftnumber = getModel().getValue(DAFTNUMBER);
        Object skssqq = getModel().getValue("skssqq");
        Object skssqz = getModel().getValue("skssqz");
        // All three of draft, start date and end date must be set.
        return Objects.nonNull(daftnumber) && Objects.nonNull(skssqq) && Objects.nonNull(skssqz);
    }

    @Override
    protected String getModelNumber() {
        // This model number also selects the declaration main table that propertyChanged and
        // itemClick query.
        return MultiTableEnum.TSCOO1.getModel();
    }

    @Override
    protected Map<String, Object> paraCustomParams(Map<String, Object> customParams) {
        return null;
    }

    /**
     * 按缓存的申报表id查询
     * @param
     * @return
     */
    @Override
    protected QFilter getDeclareMainQueryParams() {
        String sbbId = getPageCache().get("sbbid");
        // A blank cached sbbid is turned into id 0 instead of failing in parseLong.
        return new QFilter("id", "=", Long.parseLong(StringUtil.isBlank(sbbId) ? "0" : sbbId));
    }

    @Override
    protected DeclareRequestModel setRequestModel(DeclareRequestModel requestModel) {
        Map<String, Object> extendParams = requestModel.getExtendParams();
        if (extendParams == null) {
            // Creates the map when the request has none, so the business params and the cached
            // sbbid can always be added.
            extendParams = new HashMap<>(1);
        }
        extendParams.putAll(getBizParams());
        extendParams.put("sbbid", getPageCache().get("sbbid"));
        requestModel.setExtendParams(extendParams);
        // On refresh, the draft number and a declaration date are added, using the cached
        // declaredate if present and otherwise today's date formatted by DateUtils.
        if(requestModel.getRefresh()){
            DynamicObject value =  (DynamicObject)this.getModel().getValue(DAFTNUMBER);
            if(value != null){
                requestModel.addBusinessValue("daftnumber",value.getString("number"));
            }
            requestModel.addBusinessValue("declaredatedkdj", StringUtils.isNotEmpty(getPageCache().get("declaredate")) ? getPageCache().get("declaredate"):DateUtils.format(new Date()));
        }
        return requestModel;
    }

    @Override
    protected String getUniKey() {
        String orgId = getPageCache().get("orgid");
        String skssq = DateUtils.format((Date) this.getModel().getValue("skssqq"));
        String skssz = DateUtils.format((Date) this.getModel().getValue("skssqz"));
        // Joins org, period start, period end and template type, e.g. org 1001 gives
        // "1001_<start>_<end>_dkdj"; an uncached orgid becomes "null".
        return String.format("%s_%s_%s_%s", orgId, skssq, skssz, this.getTemplateType());
    }

    /**
     * 查看来源单据
     */
    public void taxSourceHyperLink() {
        DynamicObject draft = (DynamicObject) getModel().getValue(DAFTNUMBER);
        if(draft != null){
            // Opens the draft bill read-only in a new main tab; does nothing when no draft is
            // selected.
            PageShowCommon.showBill(ShowType.MainNewTabPage, "tcnfep_withhold_remit" , draft.get("id"), this.getView(), new HashMap<>(), BillOperationStatus.VIEW);
        }
    }

    @Override
    protected String[] getTaxLimits(){
        return new String[]{"month","season"};
    }

    /**
     * 确认框回调事件
     *
     * @param e
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        // When the recalc prompt is confirmed, the period is copied again from the draft, data is
        // reloaded with both flags true, and the result is recorded through OperatorDialogUtils
        // with the cached billno. A blank cached orgid becomes 0.
        if("recalc".equals(e.getCallBackId()) && e.getResult() == MessageBoxResult.Yes) {
            DynamicObject draft = (DynamicObject) getModel().getValue(DAFTNUMBER);
            if(draft != null){
                getModel().setValue("skssqq", draft.getDate("skssqq"));
                getModel().setValue("skssqz", draft.getDate("skssqz"));
                getPageCache().put("skssqq", DateUtils.format(draft.getDate("skssqq")));
                getPageCache().put("skssqz", DateUtils.format(draft.getDate("skssqz")));
            }
            loadData((Date) getModel().getValue("skssqq"), (Date) getModel().getValue("skssqz"), true, true);
            String templatetype = getTemplateType();
            String orgIdStr = getPageCache().get("orgid");
            Long orgId =  StringUtil.isNotEmpty(orgIdStr)? Long.parseLong(orgIdStr):0L;
            OperatorDialogUtils.operateDialog(templatetype,"tcnfep_dkdj_declare_new", ResManager.loadKDString("重新计算","TcnfepDkdjDeclarationEditNewPlugin_01", "taxc-tcnfep", new Object[0]), String.format(ResManager.loadKDString("编码为%s的申报表重新计算成功","TcnfepDkdjDeclarationEditNewPlugin_02", "taxc-tcnfep", new Object[0]), getPageCache().get("billno")), orgId);
            return ;
        }
        else if ("recalc".equals(e.getCallBackId()) && e.getResult() == MessageBoxResult.Cancel) {
            return ;
        }
        super.confirmCallBack(e);
    }

    /**
     *处理跳转至该页面的参数数据
     * @param customParams
     */
    protected void loadFromOtherPage(Map<String, Object> customParams) {
        String appid = getView().getFormShowParameter().getAppId();
        String orgid = (String) customParams.get("orgid");
        // Expects orgid, draftid, skssqq and skssqz in customParams; as in propertyChanged, a
        // false check result means the org is accepted.
        Boolean checkResult = OrgCheckUtil.check(this.getView(), orgid, appid, null);
        if(!checkResult){
            getModel().setValue("org", Long.parseLong(orgid));
            getModel().setValue(DAFTNUMBER, customParams.get("draftid"));
            getModel().setValue("skssqq", DateUtils.stringToDate((String) customParams.get("skssqq")));
            getModel().setValue("skssqz", DateUtils.stringToDate((String) customParams.get("skssqz")));
            // The cache keeps the date strings exactly as passed, while the model gets the parsed
            // dates.
            getPageCache().put("skssqq", (String) customParams.get("skssqq"));
            getPageCache().put("skssqz", (String) customParams.get("skssqz"));
            getPageCache().put("orgid", orgid);
            loadData(DateUtils.stringToDate((String) customParams.get("skssqq")), DateUtils.stringToDate((String) customParams.get("skssqz")), true, true);
        }
    }
}
