/*
 * Form plugin for a withholding declaration page that ties one declaration record to a draft
 * document picked in the draft_number field. Picking a draft reads its row from
 * tcnfep_withhold_remit and reuses the linked declaration's id and bill number, or generates new
 * ones. It then caches them with the skssqq/skssqz dates and reloads the data. The page cache is
 * the shared state: sbbid, billno, orgid and taxsourceid written here are read later by the save
 * checks, the recalc confirmation, the declaration-main query and request building. After a
 * successful save, the draft is stamped with the saved request's id, so later selection and
 * hyperlink loads can find the pair.
 */
package kd.taxc.tcnfep.formplugin.declare;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import kd.bos.bill.BillOperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.constant.TaxAppEnum;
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

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Extends the multi-table declaration base and listens for basedata selection, supplying the
 * template type "kjqysds", the TSCOO1 model and the draft-driven hooks the base calls.
 */
public class TcnfepKjqysdsDeclareNewPlugin extends AbstractDeclareReportMultiPlugin implements BeforeF7SelectListener {
    public static final String DRAFT_NUMBER = "draft_number";
    public static final String CACHE_KEY_TAXSOURCEID = "taxsourceid";
    public static final String TCNFEP_WITHHOLD_REMIT = "tcnfep_withhold_remit";
    /**
     * Entity name used only when generating new declaration ids; bill numbers are generated
     * against "tcnfep_kj_declare_main" instead.
     */
    public static final String TCNFEP_KJ_DECLARE_MAIN_NEW = "tcnfep_kj_decl_main_new";
    protected static final String DECLARE_NUMBER = "declarenumber";
    /**
     * Key looked up in the client callback data map alongside the matching "#id" key.
     */
    public static final String TPO_DECLARE_MAIN_TSC_BILLNO = "tpo_declare_main_tsc#billno";


    @Override
    public void registerListener(EventObject e) {
        // The base listeners are registered before the draft field's listener is added.
        super.registerListener(e);
        //底稿编码增加f7前置事件，过滤遍历
        BasedataEdit draftNumber = this.getControl(DRAFT_NUMBER);
        // Registering this plugin means beforeF7Select below receives the selection events for the
        // draft field.
        draftNumber.addBeforeF7SelectListener(this);

    }
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // The property name is checked again, so other fields reaching this listener are left
        // untouched.
        if (DRAFT_NUMBER.equals(evt.getProperty().getName())) {
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            // With no org chosen the selection is cancelled, so the draft list is never opened
            // without an org filter.
            if (org == null) {
                this.getView().showTipNotification(ResManager
                                                    .loadKDString("请先选择税务组织", "TcnfepKjqysdsDeclarePlugin_0", "taxc-tcnfep", new Object[0]));
                evt.setCancel(true);
                return;
            }
            ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
            // Restricts the draft list to drafts whose org id equals the currently selected org.
            formShowParameter.getListFilterParameter().setFilter(new QFilter("org", QCP.equals, org.getLong("id")));
        }
    }



    /**
     * 申报期间起,申报期间止 赋值
     * @param orgChange
     */
    protected void initStartAndEndDate(boolean orgChange) {
    }

    /**
     * 流程状态处理
     * @param billstatus
     */
    protected void setExtendsControlsByBillstatus(String billstatus) {
        //工作流打开的页面不可编辑
        Object checkisopenbyworkflow = this.getView().getFormShowParameter().getCustomParam("checkisopenbyworkflow");
        // The workflow flag may arrive as a Boolean or as the string "true", so both forms are
        // accepted before org and draft are locked.
        if (Objects.equals(checkisopenbyworkflow, true) ||  Objects.equals(checkisopenbyworkflow, "true")||  Objects.equals(checkisopenbyworkflow, Boolean.TRUE)) {
            this.getView().setEnable(false, "org",DRAFT_NUMBER);
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String name = args.getProperty().getName();
        // The app id is only needed by the org branch below, for the org check and its category
        // code.
        String appid = this.getView().getFormShowParameter().getFormConfig().getAppId();
        if (DRAFT_NUMBER.equals(name)) {
            // Only the first change-set entry is examined.
            Object newValue = args.getChangeSet()[0].getNewValue();
            // A cleared draft, such as the one set by the org branch, leaves the cached ids
            // untouched.
            if (null == newValue) {
                return;
            }
            String draftNumber = (( DynamicObject ) newValue).getString("number");
            QFilter qFilter = new QFilter("billno",QCP.equals, draftNumber);
            // The draft row is found by matching its bill number to the selected basedata's
            // number.
            DynamicObject object = QueryServiceHelper.queryOne(TCNFEP_WITHHOLD_REMIT, "skssqq,skssqz,qysdssbbid",
                    new QFilter[]{qFilter});
            Date skssqq = object.getDate("skssqq");
            Date skssqz = object.getDate("skssqz");
            String qysdssbbid = object.getString("qysdssbbid");

            boolean refresh = false;
            String qysdssbbbillno = null;
            Long sbbid = 0L;
            // A blank or "0" qysdssbbid means the draft has no declaration yet, so a fresh id and
            // bill number are generated and refresh is set to true.
            if (StringUtil.isBlank(qysdssbbid) || "0".equals(qysdssbbid)) {
                sbbid = DeclareServiceHelper.generateSBBId(TCNFEP_KJ_DECLARE_MAIN_NEW);
                qysdssbbbillno = DeclareServiceHelper.generateSBBNo("tcnfep_kj_declare_main");
                refresh = true;
            } else {
                QFilter q1 = new QFilter("businessno", QCP.equals, draftNumber);
                QFilter q2 = new QFilter("templatetype.number", QCP.equals, "kjqysds");
                // Otherwise the declaration main table for this model is searched for a record
                // whose businessno is the draft number and whose template type is kjqysds.
                DynamicObject nsrxx = QueryServiceHelper.queryOne(MultiTableEnum.getMultiTableByModelNumber(this.getModelNumber()).getDeclareMainTable(),"id,billno", new QFilter[]{q1,q2});
                if(nsrxx!= null){
                    sbbid = nsrxx.getLong("id");
                    qysdssbbbillno = nsrxx.getString("billno");
                }else{
                    // The draft carries an id, but no matching main record exists, so it is
                    // treated like an unlinked draft.
                    sbbid = DeclareServiceHelper.generateSBBId(TCNFEP_KJ_DECLARE_MAIN_NEW);
                    qysdssbbbillno = DeclareServiceHelper.generateSBBNo("tcnfep_kj_declare_main");
                    refresh = true;
                }
            }

            // The same bill number is cached under both "sbbbillno" and "billno", because
            // different readers use each key; confirmCallBack reads "billno".
            this.getModel().setValue(DECLARE_NUMBER, qysdssbbbillno);
            this.getPageCache().put("sbbbillno", qysdssbbbillno);
            this.getPageCache().put("billno", qysdssbbbillno);
            // The sbbid cached here is what getDeclareMainQueryParams and the save checks in
            // itemClick read back.
            this.getPageCache().put("sbbid", String.valueOf(sbbid));
            this.getPageCache().put("skssqq", DateUtils.format(skssqq));
            this.getPageCache().put("skssqz", DateUtils.format(skssqz));
            // loadData runs only after the cache is filled, and gets refresh true only when a new
            // id was generated.
            loadData(skssqq, skssqz, false, refresh);
        }
        if (name.equals("org")) {
            Object newValue = args.getChangeSet()[0].getNewValue();
            Object oldValue = args.getChangeSet()[0].getOldValue();
            // When org is cleared, the old org is checked: a true result keeps the field empty and
            // stops here, otherwise the old org is put back.
            if (newValue == null && null != oldValue) {
                boolean checkResult = OrgCheckUtil.check(this.getView(), (( DynamicObject ) oldValue).get("id").toString(),
                        appid, TaxAppEnum.getEnumInstanceByAppid(appid).getCategoryCode());
                if (checkResult) {
                    return;
                }
                this.getModel().setValue("org", oldValue);
            }
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            String orgid = org.getString("id");
            // The current org is validated; a true result is handled as a rejection and reverts to
            // the old value, otherwise the new and old org ids are cached.
            boolean checkResult = OrgCheckUtil.check(this.getView(), orgid,
                    appid, TaxAppEnum.getEnumInstanceByAppid(appid).getCategoryCode());
            if (checkResult) {
                this.getModel().setValue("org", oldValue);
            } else {
                this.getPageCache().put("orgid", orgid);
                DynamicObject oldValueObj = (DynamicObject) oldValue;
                this.getPageCache().put("oldorgid", null == oldValueObj ? null : oldValueObj.getString("id"));
            }
            // Every org change that gets this far clears the draft, so the draft branch above
            // exits early on the null value.
            this.getModel().setValue(DRAFT_NUMBER, null);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // The base class handles the operation first; the checks below only add cancellation for
        // recalc.
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate)args.getSource();
        String operateKey = operate.getOperateKey();
        // Recalc is cancelled before any confirmation if org or draft is missing.
        if ("recalc".equals(operateKey)) {
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            DynamicObject draft = (DynamicObject) this.getModel().getValue(DRAFT_NUMBER);
            if (org == null) {
                this.getView().showErrorNotification(ResManager
                        .loadKDString("请先选择税务组织", "TcnfepKjqysdsDeclarePlugin_0", "taxc-tcnfep", new Object[0]));
                args.setCancel(true);
                return;
            }
            if (draft == null) {
                this.getView().showErrorNotification(ResManager
                        .loadKDString("请先选择底稿编码", "DraftNumberListener_0", "taxc-tcnfep", new Object[0]));
                args.setCancel(true);
                return;
            }
        }

    }
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        // Only a Yes answer to the "recalc" confirmation runs the recalculation dialog.
        if ("recalc".equals(event.getCallBackId()) && event.getResult() == MessageBoxResult.Yes) {
            String templatetype = this.getTemplateType();
            String orgIdStr = this.getPageCache().get("orgid");
            // A missing cached orgid becomes 0L instead of failing in Long.parseLong.
            Long orgId = StringUtil.isNotEmpty(orgIdStr) ? Long.parseLong(orgIdStr) : 0L;
            OperatorDialogUtils.operateDialog(templatetype, "tcnfep_kj_declare_new",
                    ResManager.loadKDString("重新计算", "TcnfepKjqysdsDeclareNewPlugin_01", "taxc-tcnfep", new Object[0]),
                    String.format(ResManager.
                                    loadKDString("编码为%s的申报表重新计算成功", "TcnfepKjqysdsDeclareNewPlugin_02", "taxc-tcnfep", new Object[0]),
                            this.getPageCache().get("billno")), orgId);
        }
    }


    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        // For save, each failed check returns before super.itemClick, which suppresses the save
        // itself.
        if ("save".equals(key)) {
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            DynamicObject draft =(DynamicObject) this.getModel().getValue(DRAFT_NUMBER);
            if (org == null) {
                this.getView().showErrorNotification(ResManager
                        .loadKDString("请先选择税务组织", "TcnfepKjqysdsDeclarePlugin_0", "taxc-tcnfep", new Object[0]));
                return;
            }
            if (draft == null) {
                this.getView().showErrorNotification(ResManager
                        .loadKDString("请先选择底稿编码", "DraftNumberListener_0", "taxc-tcnfep", new Object[0]));
                return;
            }
            // With nothing cached the id defaults to "0", so Long.parseLong gets a number, and a
            // null sbbObj skips the status check below.
            String sbbid = this.getPageCache().get("sbbid") != null ? this.getPageCache().get("sbbid") : "0";
            DynamicObject sbbObj = QueryServiceHelper.queryOne(MultiTableEnum.getMultiTableByModelNumber(this.getModelNumber()).getDeclareMainTable(),
                    "billstatus,datatype", new QFilter[]{new QFilter("id", QCP.equals, Long.parseLong(sbbid))});
            DynamicObject object = BusinessDataServiceHelper.loadSingle(draft.get("id"), TCNFEP_WITHHOLD_REMIT);
            String qysdssbbid = object.getString("qysdssbbid.id");
            //申报底稿已存在申报表
            if (StringUtils.isNotEmpty(qysdssbbid) && !Objects.equals(qysdssbbid, sbbid)) {
                getView().showTipNotification(ResManager.
                        loadKDString("该底稿已生成申报表，请重新选择底稿", "TcnfepKjqysdsDeclarePlugin_1", "taxc-tcnfep", new Object[0]));
                return;
            }
            // Only a declaration in billstatus "A" may be saved; a declaration with no record yet
            // passes this check.
            if (sbbObj != null && !"A".equals(sbbObj.getString("billstatus"))) {
                getView().showTipNotification(ResManager.
                        loadKDString("申报表不是暂存状态，不能保存", "TcnfepKjqysdsDeclarePlugin_2", "taxc-tcnfep", new Object[0]));
                return;
            }
        }
        // Reached for every non-save item and for saves that pass all checks.
        super.itemClick(evt);
    }

    @Override
    protected void viewDraft() {
        // Viewing the draft opens the selected draft document.
        taxSourceHyperLink();
    }
    @Override
    public void init() {

    }
    /**
     * No tax type is supplied.
     */
    @Override
    public String getTaxType() {
        return null;
    }

    /**
     * 底稿超链接
     */
    private void taxSourceHyperLink() {

        DynamicObject draft = (DynamicObject) this.getModel().getValue(DRAFT_NUMBER);
        // Does nothing without a draft; otherwise opens the draft read-only in a new main tab.
        if (draft != null) {
            PageShowCommon.showBill(ShowType.MainNewTabPage, TCNFEP_WITHHOLD_REMIT, draft.get("id"), this.getView(), new HashMap<>(), BillOperationStatus.VIEW);
        }
    }

    public String getTemplateType() {
        // The same code feeds the cache key, the recalc dialog, and the templatetype.number filter
        // used when searching for a linked declaration.
        return "kjqysds";
    }

    @Override
    public void clientCallBackMethod(Map<String, String> dataMap, String sheetid) {
        String sbbbillno = dataMap.get(TPO_DECLARE_MAIN_TSC_BILLNO);
        String sbbid = dataMap.get("tpo_declare_main_tsc#id");
        // Of the callback data, only the declaration id is kept in the cache.
        this.getPageCache().put("sbbid", sbbid);
    }

    @Override
    public void initPeriod(IDataModel model, IPageCache pageCache, String orgId, Map<String, Object> customParams) {
        // Period setup only sets the org, leaving validation to the org change handling.
        this.getModel().setValue("org", orgId);
    }

    /**
     * 是否校验底稿
     * @return
     */
    @Override
    protected boolean checkArgsBeforeOpenInnerPage(){
        Object draftNumber = getModel().getValue(DRAFT_NUMBER);
        // Inner pages may open only while a draft is selected.
        return Objects.nonNull(draftNumber);
    }

    @Override
    protected String getModelNumber() {
        return MultiTableEnum.TSCOO1.getModel();
    }

    /**
     * 参数bizparam前置业务处理
     */
    @Override
    protected DeclareRequestModel setRequestModel(DeclareRequestModel requestModel) {
        Map<String,Object> extendParams = requestModel.getExtendParams();
        if(extendParams == null){
            // A request with no extend-param map gets a new one, so the puts below always have a
            // target.
            extendParams = new HashMap<>(1);
        }
        DynamicObject value = (DynamicObject) getModel().getValue(DRAFT_NUMBER);
        // businessno is the draft number, or "" with no draft; getBizParams is merged afterwards,
        // so a businessno key there overrides it.
        extendParams.put("businessno", value != null ? value.getString("number") : "");
        extendParams.putAll(getBizParams());
        requestModel.setExtendParams(extendParams);
        // The draft id goes in as taxsourceid, or "0" when no draft is selected.
        requestModel.addBusinessValue(CACHE_KEY_TAXSOURCEID, value != null ? value.getString("id") : "0");
        return requestModel;
    }

    @Override
    protected Map<String, Object> paraCustomParams(Map<String, Object> customParams) {
        // No custom parameters are produced.
        return null;
    }

    /**
     * 获取申报表单据查询,目的是多表单据匹配
     * @return
     */
    @Override
    protected QFilter getDeclareMainQueryParams() {
        String sbbId = this.getPageCache().get("sbbid");
        // A blank cached sbbid becomes id 0, so parsing never fails on an empty cache.
        return new QFilter("id", QCP.equals, Long.parseLong(StringUtil.isBlank(sbbId)?"0":sbbId));
    }
    @Override
    protected void doInLoadFromHyperLinkClick(String sbbid) {
        // Finds drafts linked to the given declaration id; only the first match sets the draft
        // field, declaration number and cached taxsourceid.
        DynamicObjectCollection object = QueryServiceHelper.query(TCNFEP_WITHHOLD_REMIT, "id,billno,contract.id as contractid",
                new QFilter[]{ new QFilter("qysdssbbid", QCP.equals, Long.parseLong(sbbid)) });
        if (CollectionUtils.isNotEmpty(object)) {
            this.getModel().setValue(DRAFT_NUMBER, object.get(0).getLong("id"));
            DynamicObject nsrxx = QueryServiceHelper.queryOne(MultiTableEnum.getMultiTableByModelNumber(this.getModelNumber()).getDeclareMainTable()
                    ,"billno", new QFilter[]{ new QFilter("id", QCP.equals, Long.parseLong(sbbid)) });
            this.getModel().setValue(DECLARE_NUMBER, nsrxx!= null ? nsrxx.getString("billno") : null);
            String taxsourceid = object.get(0).getString("id");
            this.getPageCache().put(CACHE_KEY_TAXSOURCEID, taxsourceid);
        }
        // sbbid is cached even when no draft matches, and it is written last, so the passed-in id
        // is the final cached value.
        this.getPageCache().put("sbbid",sbbid);
    }

    /**
     * 获取缓存key
     * @return
     */
    @Override
    protected String getUniKey() {
        // A missing draft gives an empty number.
        String draftNumber = Optional.ofNullable( (( DynamicObject ) getModel().getValue(DRAFT_NUMBER)))
                .map(s -> s.getString( "number")).orElseGet(() -> StringUtils.EMPTY);
        // The key is the draft number and template type joined by "_": draft "D001" gives
        // "D001_kjqysds", and no draft gives "_kjqysds".
        return String.format("%s_%s", draftNumber, getTemplateType());
    }

    /**
     * 后处理--根据申报表单据匹配源单据
     */
    @Override
    protected void doAfterSuccessSave() {
        DynamicObject value = (DynamicObject) getModel().getValue(DRAFT_NUMBER);
        if (value != null) {
            DynamicObject object = BusinessDataServiceHelper.loadSingle(value.getLong("id"), TCNFEP_WITHHOLD_REMIT);
            // The declaration request cached under "declareRequest" supplies the saved declaration
            // id.
            DeclareRequestModel requestModel = (DeclareRequestModel) TreeUtils.getCache(this.getPageCache(), "declareRequest", DeclareRequestModel.class);
            // Writing the id back to the draft creates the link that draft selection, the save
            // check in itemClick and hyperlink loading all read.
            object.set("qysdssbbid", requestModel.getId());
            object.set("qysdsbasetype", "tpo_declare_base");
            SaveServiceHelper.update(object);
        }
    }

    /**
     * 获取计税类型
     */
    @Override
    protected String[] getTaxLimits() {
        // Both month and season are allowed as tax limits.
        return new String[]{
                "month", "season"
        };
    }
    @Override
    protected void loadFromOtherPage(Map<String, Object> customParams) {
        String orgid = (String) customParams.get("orgid");
        String appid = this.getView().getFormShowParameter().getAppId();
        TaxAppEnum licenseTaxEnum = TaxAppEnum.getEnumInstanceByAppid(appid);
        // With no enum for the app id, the category is passed to the check as null.
        String categoryType  = Optional.ofNullable(licenseTaxEnum).isPresent() ? licenseTaxEnum.getCategoryCode() : null;
        boolean checkResult = OrgCheckUtil.check(this.getView(), orgid, appid, categoryType);
        // Setup continues only when the org check returns false, the same rejection sense used in
        // propertyChanged.
        if(!checkResult){
            this.getModel().setValue("org", Long.parseLong(orgid));
            this.getPageCache().put("orgid",orgid);
            // The draft comes from the "draftid" custom parameter, which also becomes the cached
            // taxsourceid.
            this.getModel().setValue(DRAFT_NUMBER, customParams.get("draftid"));
            this.getPageCache().put(CACHE_KEY_TAXSOURCEID,String.valueOf(customParams.get("draftid")));
            DynamicObject withholdRemit = BusinessDataServiceHelper.loadSingle(customParams.get("draftid"), TCNFEP_WITHHOLD_REMIT);
            Date skssqq = withholdRemit.getDate("skssqq");
            String skssqqstr = DateUtils.format(skssqq);
            this.getPageCache().put("skssqq", skssqqstr);
            Date skssqz = withholdRemit.getDate("skssqz");
            String skssqzstr = DateUtils.format(skssqz);
            this.getPageCache().put("skssqz", skssqzstr);

            // Unlike draft selection, this path always generates a new declaration id and bill
            // number and never looks for an existing one.
            Long sbbid = DeclareServiceHelper.generateSBBId(TCNFEP_KJ_DECLARE_MAIN_NEW);
            this.getPageCache().put("sbbid", String.valueOf(sbbid));

            String sbbbillno = DeclareServiceHelper.generateSBBNo("tcnfep_kj_declare_main");
            this.getPageCache().put("sbbbillno", sbbbillno);
            this.getPageCache().put("billno", sbbbillno);
            this.getModel().setValue(DECLARE_NUMBER, sbbbillno);
            // The draft's bill number is cached as businessno.
            this.getPageCache().put("businessno", withholdRemit.getString("billno"));
            // Data loads with refresh false, even though the id was just generated.
            loadData(skssqq, skssqz, false, false);
        }
    }
}
