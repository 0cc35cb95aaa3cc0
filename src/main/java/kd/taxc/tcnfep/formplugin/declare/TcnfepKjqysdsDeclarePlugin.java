/*
 * Drives a withholding enterprise income tax declaration form that is bound to one
 * tcnfep_withhold_remit draft. Opening from another page, or any property change, looks up the
 * draft and puts its period dates, a declaration id and number, and its bill number into the page
 * cache, then shows the inner declaration page. The page cache is the state that setRequestModel,
 * queryNsrxx and operationBill later read. On save, itemClick blocks drafts already bound
 * elsewhere, and operationBill writes the declaration id back onto the draft. The draft picker
 * only lists drafts of the chosen tax organization.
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

import kd.bos.bill.BillOperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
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
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.showpage.PageShowCommon;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.bdtaxr.formplugin.taxdeclare.AbstractDeclareReportPlugin;

import org.apache.commons.lang3.StringUtils;

public class TcnfepKjqysdsDeclarePlugin extends AbstractDeclareReportPlugin implements BeforeF7SelectListener {
    public static final String TCNFEP_WITHHOLD_REMIT = "tcnfep_withhold_remit";

    public static final String TCNFEP_KJ_DECLARE_MAIN = "tcnfep_kj_declare_main";

    public static final String VIEW_DRAFT_KEY = "bar_viewdraft";

    /**
     * One static list shared by every instance, filled once by the static block; each constructor
     * hands this same list to the superclass.
     */
    private static List<IControlListener> controlListeners = new ArrayList<>();

    static {
        controlListeners.add(new KjqysdsOrgListener());
        controlListeners.add(new DraftNumberListener());
    }

    public TcnfepKjqysdsDeclarePlugin() {
        super.setControlListeners(controlListeners);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering here is what routes the draft_number picker event to beforeF7Select below.
        BasedataEdit draftNumber = this.getControl("draft_number");
        draftNumber.addBeforeF7SelectListener(this);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        if ("bar_save".equals(key)) {
            DynamicObject draft = (DynamicObject) this.getModel().getValue("draft_number");
            String sbbid = this.getPageCache().get("sbbid");
            // sbbObj is null when no declaration with the cached id is stored yet, so a first save
            // is judged only by the draft link check.
            DynamicObject sbbObj = YbnsrService.queryYbnsr(sbbid);
            if (draft != null) {
                DynamicObject object = BusinessDataServiceHelper.loadSingle(draft.get("id"), TCNFEP_WITHHOLD_REMIT);
                String qysdssbbid = object.getString("qysdssbbid.id");
                // A draft whose qysdssbbid is set and differs from the cached sbbid is bound to
                // another declaration, so the save stops here; an empty link or the same id
                // passes.
                if (StringUtils.isNotEmpty(qysdssbbid) && !Objects.equals(qysdssbbid, sbbid)) {
                    this.getView().showTipNotification(ResManager.loadKDString("该底稿已生成申报表，请重新选择底稿", "TcnfepKjqysdsDeclarePlugin_1", "taxc-tcnfep"));
                    return;
                } else if (sbbObj != null && !"A".equals(sbbObj.getString("billstatus"))) {
                    this.getView().showTipNotification(ResManager.loadKDString("申报表不是暂存状态，不能保存", "TcnfepKjqysdsDeclarePlugin_2", "taxc-tcnfep"));
                    return;
                }
            }
        } else if (VIEW_DRAFT_KEY.equals(key)) {
            this.taxSourceHyperLink();
        }
        super.itemClick(evt);
    }

    private void taxSourceHyperLink() {
        DynamicObject draft = (DynamicObject) this.getModel().getValue("draft_number");
        if (draft != null) {
            // Opens the selected draft read-only in a new main tab; nothing happens when no draft
            // is selected.
            PageShowCommon.showBill(ShowType.MainNewTabPage, TCNFEP_WITHHOLD_REMIT, draft.get("id"), getView(), new HashMap<>(), BillOperationStatus.VIEW);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        if ("draft_number".equals(evt.getProperty().getName())) {
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            if (org == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择税务组织", "TcnfepKjqysdsDeclarePlugin_0", "taxc-tcnfep"));
                // Cancelling stops the picker from opening, since the list below is filtered by
                // organization id.
                evt.setCancel(true);
                return;
            }
            ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
            formShowParameter.getListFilterParameter().setFilter(new QFilter("org", "=", org.getLong("id")));
        }
    }

    @Override
    public String getTemplateType() {
        return "kjqysds";
    }

    @Override
    protected void setRequestModel(DeclareRequestModel requestModel) {
        // The same key is read back by KjqysdsInitParams.buildBizParam; the value is the draft id
        // stored by loadFromOtherPage or doInLoadFromHyperLinkClick.
        requestModel.addBusinessValue("taxsourceid", this.getPageCache().get("taxsourceid"));
        Map<String, Object> extendParams = new HashMap<String, Object>();
        extendParams.put("businessno", this.getPageCache().get("businessno"));
        requestModel.setExtendParams(extendParams);
    }

    @Override
    protected void doInLoadFromHyperLinkClick(DynamicObject nsrxx) {
        String businessno = nsrxx.getString("businessno");
        QFilter[] filters = new QFilter[]{new QFilter("billno", "=", businessno)};
        // The draft is found by its billno being equal to the declaration's businessno; its id
        // becomes both the draft field value and the cached taxsourceid.
        DynamicObject object = QueryServiceHelper.queryOne(TCNFEP_WITHHOLD_REMIT, "id,billno,contract.id as contractid", filters);
        if (object != null) {
            String taxsourceid = object.getString("id");
            this.getModel().setValue("draft_number", object.getLong("id"));
            this.getPageCache().put("taxsourceid", taxsourceid);
        }
    }

    @Override
    protected void loadFromOtherPage(Map<String, Object> customParams) {
        String orgid = (String) customParams.get("orgid");
        String appid = this.getView().getFormShowParameter().getAppId();
        TaxAppEnum licenseTaxEnum = TaxAppEnum.getEnumInstanceByAppid(appid);
        // categoryType stays null when the app id maps to no TaxAppEnum.
        String categoryType = Optional.ofNullable(licenseTaxEnum).isPresent() ? licenseTaxEnum.getCategoryCode() : null;
        boolean checkResult = OrgCheckUtil.check(this.getView(), orgid, appid, categoryType);
        // The form is filled only when the check returns false; when it returns true nothing below
        // runs.
        if (!checkResult) {
            this.getModel().setValue("org", Long.parseLong(orgid));
            this.getPageCache().put("orgid", orgid);
            this.getModel().setValue("draft_number", customParams.get("draftid"));
            this.getPageCache().put("taxsourceid", String.valueOf(customParams.get("draftid")));
            // The draft is loaded again to copy its tax period into the cache, overriding the
            // current-month dates set by initModelValue.
            DynamicObject withholdRemit = BusinessDataServiceHelper.loadSingle(customParams.get("draftid"), TCNFEP_WITHHOLD_REMIT);
            Date skssqq = withholdRemit.getDate("skssqq");
            String skssqqstr = DateUtils.format(skssqq);
            this.getPageCache().put("skssqq", skssqqstr);

            Date skssqz = withholdRemit.getDate("skssqz");
            String skssqzstr = DateUtils.format(skssqz);
            this.getPageCache().put("skssqz", skssqzstr);

            // 设置申报表ID、编号
            Long sbbid = DeclareServiceHelper.generateSBBId(TCNFEP_KJ_DECLARE_MAIN);
            // A new id and number are made on every open from another page, so this declaration
            // stays unsaved until operationBill links it to the draft.
            this.getPageCache().put("sbbid", String.valueOf(sbbid));

            String sbbbillno = DeclareServiceHelper.generateSBBNo(TCNFEP_KJ_DECLARE_MAIN);
            this.getPageCache().put("sbbbillno", sbbbillno);

            this.getModel().setValue("declarenumber", sbbbillno);

            // The draft's bill number is the key that afterPropertyChanged and operationBill use
            // to find the draft again.
            this.getPageCache().put("businessno", withholdRemit.getString("billno"));

            this.openDeclarePage(false);
        }
    }

    @Override
    public boolean initModelValue(boolean orgChange, String orgId) {
        // 设置默认日期的值
        Date date = new Date();
        // For any day in March, the cached period runs from the first to the last day of March.
        Date startDate = DateUtils.getFirstDateOfMonth(date);
        Date endDate = DateUtils.getLastDateOfMonth1(date);
        this.getPageCache().put("skssqq", DateUtils.format(startDate));
        this.getPageCache().put("skssqz", DateUtils.format(endDate));
        return false;
    }

    @Override
    public void afterPropertyChanged(PropertyChangedArgs args, String changetype) {
        String draftNumber = this.getPageCache().get("businessno");
        QFilter qFilter = new QFilter("billno", "=", draftNumber);
        DynamicObject object = QueryServiceHelper.queryOne(TCNFEP_WITHHOLD_REMIT, "skssqq,skssqz,qysdssbbid.billno as qysdssbbbillno", new QFilter[]{qFilter});
        // object is used without a null check, so a missing or unmatched businessno fails at this
        // point.
        Date skssqq = object.getDate("skssqq");
        Date skssqz = object.getDate("skssqz");
        String qysdssbbbillno = object.getString("qysdssbbbillno");

        Long sbbid;
        String operationStatus = "read";
        boolean refresh = false;
        // Three cases: no declaration linked to the draft gives a new id and number, edit mode and
        // a refresh; a linked one with a tcvat_nsrxx record of type kjqysds for this businessno
        // reuses that record's id and billno in read mode; a link without such a record is handled
        // like the first case.
        if (StringUtil.isBlank(qysdssbbbillno)) {
            operationStatus = "edit";
            sbbid = DeclareServiceHelper.generateSBBId(TCNFEP_KJ_DECLARE_MAIN);
            qysdssbbbillno = DeclareServiceHelper.generateSBBNo(TCNFEP_KJ_DECLARE_MAIN);
            refresh = true;
        } else {
            QFilter q1 = new QFilter("businessno", "=", draftNumber);
            QFilter q2 = new QFilter("type", "=", "kjqysds");
            DynamicObject nsrxx = QueryServiceHelper.queryOne("tcvat_nsrxx", "id,billno", new QFilter[]{q1, q2});

            if (nsrxx != null) {
                sbbid = nsrxx.getLong("id");
                qysdssbbbillno = nsrxx.getString("billno");
            } else {
                operationStatus = "edit";
                sbbid = DeclareServiceHelper.generateSBBId(TCNFEP_KJ_DECLARE_MAIN);
                qysdssbbbillno = DeclareServiceHelper.generateSBBNo(TCNFEP_KJ_DECLARE_MAIN);
                refresh = true;
            }

        }
        this.getModel().setValue("declarenumber", qysdssbbbillno);
        this.getPageCache().put("sbbid", String.valueOf(sbbid));
        this.getPageCache().put("sbbbillno", qysdssbbbillno);
        this.getPageCache().put("skssqq", DateUtils.format(skssqq));
        this.getPageCache().put("skssqz", DateUtils.format(skssqz));

        // refresh and operationStatus come from the case chosen above and are passed on unchanged.
        showInnerPage(refresh, operationStatus);
    }

    @Override
    protected DynamicObject queryNsrxx(String orgId, String templateType, String startdate, String enddate) {
        // The org, template type and dates are ignored; the lookup uses only the cached sbbid.
        return YbnsrService.queryYbnsr(this.getPageCache().get("sbbid"));
    }

    @Override
    protected void operationBill(String operationKey) {
        // Only the save operation links the draft, and only when a draft bill number is cached.
        if ("save".equals(operationKey)) {
            String draftNumber = this.getPageCache().get("businessno");
            if (EmptyCheckUtils.isNotEmpty(draftNumber)) {

                QFilter qFilter = new QFilter("billno", "=", draftNumber);
                DynamicObject object = BusinessDataServiceHelper.loadSingle(TCNFEP_WITHHOLD_REMIT, "id,qysdssbbid", new QFilter[]{qFilter});
                // Long.parseLong throws when no sbbid is cached; the stored link is what itemClick
                // compares on later saves.
                object.set("qysdssbbid", Long.parseLong(this.getPageCache().get("sbbid")));
                object.set("qysdsbasetype", "bdtaxr_nsrxx");
                SaveServiceHelper.save(new DynamicObject[]{object});
            }
        }
    }
}
