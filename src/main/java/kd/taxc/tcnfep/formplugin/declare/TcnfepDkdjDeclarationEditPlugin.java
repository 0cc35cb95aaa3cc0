/*
 * Edit page for a declaration form of template type "dkdj" that is tied to one withholding draft
 * record of tcnfep_withhold_remit. A draft reaches the form in one of three ways: through the
 * filtered F7 on "daftnumber", from another page, or from a hyperlink on an existing return. The
 * page cache is the shared state between these methods, holding sbbid, sbbbillno, businessno,
 * taxsourceid and the period dates skssqq and skssqz. When a property changes, the draft's linked
 * return is either reused or given a new id and number, and the inner page is reloaded. Saving is
 * guarded in itemClick, and operationBill then writes the return id back onto the draft so the two
 * stay linked.
 */
package kd.taxc.tcnfep.formplugin.declare;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.bill.BillOperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.constant.TaxAppEnum;
import kd.taxc.bdtaxr.common.db.table.tctb.YbnsrService;
import kd.taxc.bdtaxr.common.declare.helper.DeclareServiceHelper;
import kd.taxc.bdtaxr.common.declare.listener.IControlListener;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgCheckUtil;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.showpage.PageShowCommon;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.bdtaxr.formplugin.taxdeclare.AbstractDeclareReportPlugin;
import kd.taxc.tcnfep.business.draft.WithholdRemitHelper;

import org.apache.commons.lang3.StringUtils;

public class TcnfepDkdjDeclarationEditPlugin extends AbstractDeclareReportPlugin implements BeforeF7SelectListener {
    public static final String TCNFEP_WITHHOLD_REMIT = "tcnfep_withhold_remit";
    public static final String TCNFEP_DKDJ_DECLARE_LIST = "tcnfep_dkdj_declare_main";
    public static final String VIEW_DRAFT_KEY = "bar_viewdraft";

    /**
     * Static list, so every instance of the plugin shares the same two listeners; the static block
     * fills it once, when the class loads.
     */
    private static List<IControlListener> controlListeners = new ArrayList<IControlListener>();

    static {
        controlListeners.add(new DkdjOrgListener());
        controlListeners.add(new DkdjDraftNumberListener());
    }

    public TcnfepDkdjDeclarationEditPlugin() {
        // Hands the shared listener list to the base class, which drives the org and draft-number
        // controls through it.
        setControlListeners(controlListeners);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers this plugin as the F7 listener on the draft field, so beforeF7Select can
        // filter the draft list before it opens.
        BasedataEdit draftNumber = getControl("daftnumber");
        draftNumber.addBeforeF7SelectListener(this);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        // On save, returning early also skips super.itemClick, so a blocked save never reaches the
        // base class's save handling.
        if ("bar_save".equals(key)) {
            DynamicObject draft=(DynamicObject) getModel().getValue("daftnumber");
            String sbbid = getPageCache().get("sbbid");
            DynamicObject sbbObj = YbnsrService.queryYbnsr(sbbid);
            // Both checks run only when a draft is selected; with no draft selected, save goes
            // straight to the base class.
            if(draft!=null){
                DynamicObject object= BusinessDataServiceHelper.loadSingle(draft.get("id"),"tcnfep_withhold_remit");
                String dkdjsbbid=object.getString("dkdjsbbid.id");
                // A draft whose dkdjsbbid points to a different return id than the cached sbbid is
                // already linked elsewhere and cannot be reused; a blank value or the same id
                // passes.
                if(StringUtils.isNotEmpty(dkdjsbbid)&& !Objects.equals(dkdjsbbid,sbbid)){
                    this.getView().showTipNotification(ResManager.loadKDString("该底稿已生成申报表，请重新选择底稿","TcnfepKjqysdsDeclarePlugin_1", "taxc-tcnfep", new Object[0]));
                    return;
                }
               // A null sbbObj, meaning no stored return exists yet for the cached sbbid, passes;
               // a stored return passes only while its billstatus is "A".
               if(sbbObj != null && !"A".equals(sbbObj.getString("billstatus"))){
                        this.getView().showTipNotification(ResManager.loadKDString("申报表不是暂存状态，不能保存","TcnfepKjqysdsDeclarePlugin_2", "taxc-tcnfep", new Object[0]));
                        return;
                }
            }
        }else if (VIEW_DRAFT_KEY.equals(key)) {
            taxSourceHyperLink();
        }
        super.itemClick(evt);
    }


    private void taxSourceHyperLink() {
        DynamicObject draft=(DynamicObject) getModel().getValue("daftnumber");
        if (draft != null ){
            PageShowCommon.showBill(ShowType.MainNewTabPage,TCNFEP_WITHHOLD_REMIT, draft.get("id"), this.getView(), new HashMap<>(), BillOperationStatus.VIEW);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        if ("daftnumber".equals(evt.getProperty().getName())) {
            // setFilter replaces any existing list filter with the org filter, and the added
            // dkdjsbbid = 0 filter keeps only drafts that are not yet linked to a return.
            ListShowParameter formShowParameter = (ListShowParameter)evt.getFormShowParameter();
            DynamicObject org=(DynamicObject) getModel().getValue("org");
            if(org!=null) {
                formShowParameter.getListFilterParameter().setFilter(new QFilter("org", "=", org.getPkValue()));//过滤组织
                formShowParameter.getListFilterParameter().getQFilters().add(new QFilter("dkdjsbbid", "=", 0L));//过滤没有获取dkdjsbbid这个值的底稿
            }else{
                this.getView().showTipNotification(ResManager.loadKDString("请先选择税务组织", "TcnfepDkdjDeclarationEditPlugin_3", "taxc-tcnfep", new Object[0]));
                // Cancelling stops the F7 from opening, but the billno filter below is still
                // built.
                evt.setCancel(true);
            }
            DynamicObjectCollection dynamicObjects = WithholdRemitHelper.queryDraftByNeedpayzzs();
            // The list's "number" column is matched against the billno values of drafts returned
            // by queryDraftByNeedpayzzs; if that query returns nothing, the "in" list is empty.
            List<String> billnoList = dynamicObjects.stream().map(item -> item.getString("billno")).collect(Collectors.toList());
            formShowParameter.getListFilterParameter().getQFilters().add(new QFilter("number", "in", billnoList));
        }
    }

    @Override
    public String getTemplateType() {
        // This value is also used in afterPropertyChanged as the "type" filter when looking up an
        // existing return.
        return "dkdj";
    }

    protected void setRequestModel(DeclareRequestModel requestModel) {
        // taxsourceid carries the draft id as a string, as set by doInLoadFromHyperLinkClick or
        // loadFromOtherPage.
        requestModel.addBusinessValue("taxsourceid", getPageCache().get("taxsourceid"));
        DynamicObject value = (DynamicObject)this.getModel().getValue("daftnumber");
        if (value != null) {
            requestModel.addBusinessValue("daftnumber", value.getString("number"));
        }


        // Uses the cached declaredate when present and non-empty; otherwise it uses today's date
        // formatted by DateUtils.
        requestModel.addBusinessValue("declaredatedkdj", StringUtils.isNotEmpty(getPageCache().get("declaredate")) ? getPageCache().get("declaredate") : DateUtils.format(new Date()));
        Map<String, Object> extendParams = new HashMap<>();
        extendParams.put("businessno", getPageCache().get("businessno"));
        requestModel.setExtendParams(extendParams);
    }
    /**
     * 从申报表超链接进入时回填底稿
     */
    @Override
    protected void doInLoadFromHyperLinkClick(DynamicObject nsrxx) {
        // The draft is found in reverse, by the draft whose dkdjsbbid equals the opened return's
        // id; if no draft matches, the field and cache stay unset.
        DynamicObject object = QueryServiceHelper.queryOne(TCNFEP_WITHHOLD_REMIT, "id,billno,contract.id as contractid", new QFilter[]{
                new QFilter("dkdjsbbid", "=", nsrxx.getLong("id"))});
        if (object != null) {
            String taxsourceid=  object.getString("id");
            this.getModel().setValue("daftnumber", object.getLong("id"));
            this.getPageCache().put("taxsourceid", taxsourceid);
            this.getPageCache().put("businessno", object.getString("billno"));
        }
    }
    /**
     * 其他页面进入
     */
    @Override
    protected void loadFromOtherPage(Map<String, Object> customParams) {
        String orgid = (String)customParams.get("orgid");
        String appid = this.getView().getFormShowParameter().getAppId();
        TaxAppEnum licenseTaxEnum = TaxAppEnum.getEnumInstanceByAppid(appid);
        String categoryType = Optional.ofNullable(licenseTaxEnum).isPresent() ? licenseTaxEnum.getCategoryCode() : null;
        boolean checkResult = OrgCheckUtil.check(this.getView(), orgid, appid, categoryType);
        // The page is filled only when OrgCheckUtil.check returns false; otherwise nothing is
        // loaded. orgid must be a numeric string for Long.parseLong.
        if (!checkResult) {
            this.getModel().setValue("org", Long.parseLong(orgid));
            this.getPageCache().put("orgid", orgid);//获取根据组织赋值
            this.getModel().setValue("daftnumber", customParams.get("draftid"));
            this.getPageCache().put("taxsourceid", String.valueOf(customParams.get("draftid")));
            // The tax period is copied from the draft into both the model fields and the page
            // cache (as formatted strings), because queries and the request read the period from
            // the cache.
            DynamicObject withholdRemit = BusinessDataServiceHelper.loadSingle(customParams.get("draftid"),TCNFEP_WITHHOLD_REMIT);
            Date skssqq = withholdRemit.getDate("skssqq");
            this.getModel().setValue("skssqq",skssqq);
            String skssqqstr= DateUtils.format(skssqq);
            this.getPageCache().put("skssqq",skssqqstr );
            Date skssqz = withholdRemit.getDate("skssqz");
            this.getModel().setValue("skssqz",skssqz);
            String skssqzstr= DateUtils.format(skssqz);
            this.getPageCache().put("skssqz",skssqzstr);
            // A fresh return id and number are generated for every entry from another page, and
            // the number is shown in declarenumber.
            Long sbbid = DeclareServiceHelper.generateSBBId(TCNFEP_DKDJ_DECLARE_LIST);
            this.getPageCache().put("sbbid", String.valueOf(sbbid));
            String sbbbillno = DeclareServiceHelper.generateSBBNo(TCNFEP_DKDJ_DECLARE_LIST);
            this.getPageCache().put("sbbbillno", sbbbillno);
            this.getModel().setValue("declarenumber", sbbbillno);
            this.getPageCache().put("businessno", withholdRemit.getString("billno"));
            this.openDeclarePage(false);//打开部分新的页面传false
        }
    }

    @Override
    public boolean initModelValue(boolean orgChange, String orgId) {
        Date date = new Date();
        // Defaults the cached period to the current month; for example, any day in a 30-day month
        // yields day 1 and day 30 of that month.
        Date startDate = DateUtils.getFirstDateOfMonth(date);
        Date endDate = DateUtils.getLastDateOfMonth1(date);
        getPageCache().put("skssqq", DateUtils.format(startDate));
        getPageCache().put("skssqz", DateUtils.format(endDate));
        return false;
    }

    @Override
    public void afterPropertyChanged(PropertyChangedArgs args,String changetype) {
        //组装数据 获取重新加载的数据
        String draftNumber = getPageCache().get("businessno");
        QFilter qFilter =new QFilter("billno","=",draftNumber);
        DynamicObject object = QueryServiceHelper.queryOne(TCNFEP_WITHHOLD_REMIT,"skssqq,skssqz,dkdjsbbid.billno as sbbbillno",new QFilter[]{qFilter});
        Date skssqq=object.getDate("skssqq");
        Date skssqz=object.getDate("skssqz");
        String sbbbillno = object.getString("sbbbillno");
        String operationStatus ="read";
        boolean refresh = false;
        Long sbbid;
        // A blank linked return number means the draft has no return yet, so new ids are generated
        // and the inner page opens editable with refresh set to true. Otherwise the existing
        // return is opened read-only without a refresh.
        if(StringUtil.isBlank(sbbbillno)){
            //没找到申报表，表示是新的申报表
            operationStatus = "edit";
            //生成新的申报表和申报所得税编号
            //先获取新的单据id,再生成申报表编号
            sbbid = DeclareServiceHelper.generateSBBId(TCNFEP_DKDJ_DECLARE_LIST);
            sbbbillno = DeclareServiceHelper.generateSBBNo(TCNFEP_DKDJ_DECLARE_LIST);
            refresh = true;
        }else {
            // Finds the draft's existing return of this page's own template type (dkdj) by the draft number.
            QFilter q1 = new QFilter("businessno", "=", draftNumber);
            QFilter q2 = new QFilter("type", "=", getTemplateType());
            DynamicObject nsrxx = QueryServiceHelper.queryOne("tcvat_nsrxx", "id,billno", new QFilter[]{q1, q2});
            // The lookup is expected to find one nsrxx row for this draft number and type, because
            // the draft already names a linked return.
            sbbid = nsrxx.getLong("id");
            sbbbillno = nsrxx.getString("billno");
        }
        //赋值主表
        this.getModel().setValue("declarenumber",sbbbillno);
        // Cache updates must happen before showInnerPage, because the reloaded page and queryNsrxx
        // read sbbid and the period from the cache.
        this.getPageCache().put("sbbid",String.valueOf(sbbid));
        this.getPageCache().put("sbbbillno",sbbbillno);
        this.getPageCache().put("skssqq",DateUtils.format(skssqq));
        this.getPageCache().put("skssqz",DateUtils.format(skssqz));
        //重新加载页面
        this.showInnerPage(refresh,operationStatus);
    }
    @Override
    protected DynamicObject queryNsrxx(String orgId, String templateType, String startdate, String enddate) {
        // Ignores all four parameters; the return is resolved only from the sbbid currently in the
        // page cache.
        return YbnsrService.queryYbnsr(getPageCache().get("sbbid"));
    }
    @Override
    protected void operationBill (String operationKey) {
        // Links the draft to the return by storing the cached sbbid in dkdjsbbid, which then
        // excludes the draft from the F7 list and lets the hyperlink load find it. sbbid must be
        // present in the cache and numeric for Long.parseLong.
        if ("save".equals(operationKey)) {
            //保存时，保存关联字段
            DynamicObject value = (DynamicObject)this.getModel().getValue("daftnumber");
            if (value != null) {
                DynamicObject object= BusinessDataServiceHelper.loadSingle(value.getLong("id"),"tcnfep_withhold_remit");
                object.set("dkdjsbbid", Long.parseLong(getPageCache().get("sbbid")));
                object.set("dkdjbasetype", "bdtaxr_nsrxx");//申报表基本类型：bdtaxr_nsrxx
                SaveServiceHelper.update(object);
            }
        }
    }
}
