/*
 * Runs the list of withholding drafts ("tcnfep_withhold_remit"). packageData rewrites the
 * tax-period column into a single range and replaces each linked report's status with its
 * localized label. The "dkdjbg" and "kjqysds" operations open a new report page for one audited
 * draft that has no report of that kind yet. Clicking a report-number hyperlink opens the linked
 * declaration. The draft fields dkdjbasetype and qysdsbasetype name the entity each linked report
 * is stored in, and every path that loads a report goes through them.
 */
package kd.taxc.tcnfep.formplugin.draft;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.property.BillStatusProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.taxc.bdtaxr.common.constant.DeclareConstant;
import kd.taxc.bdtaxr.common.constant.TemplateTypeConstant;
import kd.taxc.bdtaxr.common.declare.helper.DeclareCustomParamsHelper;
import kd.taxc.bdtaxr.common.declare.helper.DeclarePageOpenHelper;
import kd.taxc.bdtaxr.common.enums.TemplateEnum;
import kd.taxc.bdtaxr.common.taxdeclare.enums.TaxDeclareMetaRouteEnum;
import kd.taxc.bdtaxr.common.taxdeclare.route.TaxDeclareRouteHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.showpage.PageShowCommon;

import org.apache.commons.collections.CollectionUtils;

public class WithholdRemitList extends AbstractListPlugin {

    @Override
    public void packageData(PackageDataEvent e) {
        DynamicObject data = e.getRowData();
        AbstractColumnDesc columnDesc = (AbstractColumnDesc) e.getSource();

        String dkdjbasetype = data.getString("dkdjbasetype");
        String qysdsbasetype = data.getString("qysdsbasetype");

        // The period column shows "start~end", with both dates formatted in the current user's
        // date format.
        if ("skssqq".equals(columnDesc.getKey())) {
            String skssqq = DateUtils.format(data.getDate("skssqq"), InteServiceHelper.getDateFormat(RequestContext.get().getCurrUserId()));
            String skssqz = DateUtils.format(data.getDate("skssqz"), InteServiceHelper.getDateFormat(RequestContext.get().getCurrUserId()));
            e.setFormatValue(skssqq + "~" + skssqz);
        }

        if ("dkdjsbbid.declarestatus".equals(columnDesc.getKey())) {
            // Without a linked report the cell keeps its default value.
            if (data.getDynamicObject("dkdjsbbid") == null) {
                return;
            }
            // The report is reloaded from the entity named by dkdjbasetype so that its
            // declarestatus property metadata is available. This means one load per row for this
            // column.
            DynamicObject object = BusinessDataServiceHelper.loadSingle(
                    data.getDynamicObject("dkdjsbbid").getLong("id"),
                    dkdjbasetype);
            e.setFormatValue(getDeclarestatusName(object, object.getString("declarestatus")));
        }

        if ("qysdssbbid.declarestatus".equals(columnDesc.getKey())) {
            if (data.getDynamicObject("qysdssbbid") == null) {
                return;
            }
            DynamicObject object = BusinessDataServiceHelper.loadSingle(
                    data.getDynamicObject("qysdssbbid").getLong("id"),
                    qysdsbasetype);
            e.setFormatValue(getDeclarestatusName(object, object.getString("declarestatus")));
        }
    }

    private String getDeclarestatusName(DynamicObject object, String status) {
        // Assumes declarestatus is a BillStatusProp. The stored value is looked up among its combo
        // items and turned into the locale name; an unmatched status gives "".
        IDataEntityProperty declarestatus = object.getDataEntityType().getProperties().get("declarestatus");
        List<ValueMapItem> comboItems = ((BillStatusProp) declarestatus).getComboItems();
        return comboItems.stream()
                .filter(s -> s.getValue().equals(status))
                .map(s -> s.getName().getLocaleValue())
                .findFirst()
                .orElseGet(() -> "");
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        String key = evt.getOperateKey();
        BillList billlist = (BillList) this.getControl("billlistap");
        ListSelectedRowCollection list = billlist.getSelectedRows();
        // Both generate operations need exactly one selected row; other operation keys pass
        // through untouched.
        if (("dkdjbg".equals(key) || "kjqysds".equals(key)) && (CollectionUtils.isEmpty(list) || list.size() > 1)) {
            getView().showTipNotification(
                    ResManager.loadKDString("请选择一条底稿数据", "WithholdRemitList_0", "taxc-tcnfep"));
            return;
        }

        if ("dkdjbg".equals(key)) {
            // The full draft is loaded because the checks below read fields that the list row may
            // not carry.
            DynamicObject withholdRemit = BusinessDataServiceHelper.loadSingle(list.get(0).getPrimaryKeyValue(), EntityMetadataCache.getDataEntityType("tcnfep_withhold_remit"));
            // A draft already linked to a withholding report is refused, so each draft gets at
            // most one report of each kind.
            if (withholdRemit.get("dkdjsbbid") != null) {
                getView().showTipNotification(
                        ResManager.loadKDString("已生成代扣代缴报告表", "WithholdRemitList_1", "taxc-tcnfep"));
                return;
            }
            // Only drafts whose billstatus is "C" may generate a report.
            if (!"C".equals(withholdRemit.getString("billstatus"))) {
                getView().showTipNotification(
                        ResManager.loadKDString("未审核底稿不能生成代扣代缴报告表", "WithholdRemitList_4", "taxc-tcnfep"));
                return;
            }
            // A needpayzzs value of "0" blocks only the withholding report; the income-tax branch
            // below has no such check.
            if (withholdRemit.getString("needpayzzs").equals("0")) {
                getView().showTipNotification(
                        ResManager.loadKDString("无需缴纳增值税，不支持生成代扣代缴报告。", "WithholdRemitList_6", "taxc-tcnfep"));
                return;
            }
            // The target form id comes from the route helper for the tcnfep_dkdj route rather than
            // being fixed here.
            String currentShowMeta = TaxDeclareRouteHelper.getCurrentShowMeta(TaxDeclareMetaRouteEnum.tcnfep_dkdj.getName());
            toSbpage(withholdRemit, currentShowMeta);

        } else if ("kjqysds".equals(key)) {
            DynamicObject withholdRemit = BusinessDataServiceHelper.loadSingle(list.get(0).getPrimaryKeyValue(), EntityMetadataCache.getDataEntityType("tcnfep_withhold_remit"));
            if (withholdRemit.get("qysdssbbid") != null) {
                getView().showTipNotification(
                        ResManager.loadKDString("已生成扣缴企业所得税报告表", "WithholdRemitList_2", "taxc-tcnfep"));
                return;
            }
            if (!"C".equals(withholdRemit.getString("billstatus"))) {
                getView().showTipNotification(
                        ResManager.loadKDString("未审核底稿不能生成扣缴企业所得税报告表", "WithholdRemitList_5", "taxc-tcnfep"));
                return;
            }
            // This branch resolves the income-tax report form through the tcnfep_kj route.
            String currentShowMeta = TaxDeclareRouteHelper.getCurrentShowMeta(TaxDeclareMetaRouteEnum.tcnfep_kj.getName());
            toSbpage(withholdRemit, currentShowMeta);
        }
    }

    private void toSbpage(DynamicObject withholdRemit, String sbpage) {
        Map<String, Object> param = new HashMap<>();
        // The new report page receives the draft id, the org id, createsbb = true and both period
        // bounds formatted by DateUtils. It opens on a new main tab with this list's status.
        param.put("draftid", withholdRemit.getPkValue());
        param.put("orgid", withholdRemit.getString("org.id"));
        param.put("createsbb", true);
        param.put("skssqq", DateUtils.format(withholdRemit.getDate("skssqq")));
        param.put("skssqz", DateUtils.format(withholdRemit.getDate("skssqz")));
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        PageShowCommon.showForm(formShowParameter.getStatus(), ShowType.MainNewTabPage, sbpage, this.getView(), param, this);
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        BillList list = (BillList) args.getHyperLinkClickEvent().getSource();
        ListSelectedRow currentSelectedRowInfo = list.getCurrentSelectedRowInfo();
        // The draft behind the clicked row is reloaded to read its report links and base types.
        DynamicObject objectDraft = BusinessDataServiceHelper.loadSingle(currentSelectedRowInfo.getPrimaryKeyValue(), "tcnfep_withhold_remit");

        String fieldName = args.getFieldName();
        Long sbbid;
        String dkdjbasetype = null;
        String qysdsbasetype = null;
        // Only the two report-number columns are handled. Exactly one of the two basetype
        // variables is set; other columns return and keep their default link behaviour.
        if ("dkdjsbbid_billno".equals(fieldName)) {
            sbbid = objectDraft.getLong("dkdjsbbid.id");
            dkdjbasetype = objectDraft.getString("dkdjbasetype");
        } else if ("qysdssbbid_billno".equals(fieldName)) {
            sbbid = objectDraft.getLong("qysdssbbid.id");
            qysdsbasetype = objectDraft.getString("qysdsbasetype");
        } else {
            return;
        }
        // The default hyperlink action is cancelled because the page is opened here instead.
        args.setCancel(true);
        DynamicObject object = null;
        String type = null;
        Map<String, Object> customParams = new HashMap<>(30);
        try {
            // A "tpo_declare_base" base loads from "tpo_declare_main_tsc" and takes its template
            // type number. A "bdtaxr_nsrxx" base loads from "tcvat_nsrxx" and takes its type
            // field.
            if ("tpo_declare_base".equals(dkdjbasetype) || "tpo_declare_base".equals(qysdsbasetype)) {
                object = BusinessDataServiceHelper.loadSingle(sbbid, "tpo_declare_main_tsc");
                type = object.getDynamicObject("templatetype").getString("number");
                customParams = DeclareCustomParamsHelper.buildCustomParams(object);
            }
            if ("bdtaxr_nsrxx".equals(dkdjbasetype) || "bdtaxr_nsrxx".equals(qysdsbasetype)) {
                object = BusinessDataServiceHelper.loadSingle(sbbid, "tcvat_nsrxx");
                type = object.getString("type");
                customParams = DeclareCustomParamsHelper.buildCustomParams(object);
            }
        } catch (Exception e) {
            // Any exception while loading or reading the report ends in the "declaration does not
            // exist" error.
            getView().showErrorNotification(
                    ResManager.loadKDString("申报表不存在", "WithholdRemitList_3", "taxc-tcnfep"));
            return;
        }

        // When neither base type matched, nothing is opened.
        if (object == null) {
            return;
        }
        // Only "tpo_declare_base" reports go through showDeclarePage with their status; the rest
        // are opened by primary key through DeclarePageOpenHelper.
        if ("tpo_declare_base".equals(dkdjbasetype) || "tpo_declare_base".equals(qysdsbasetype)) {
            String declarestatus = object.getString("declarestatus");
            showDeclarePage(StringUtils.trimToEmpty(type), customParams, declarestatus, dkdjbasetype,qysdsbasetype);
        } else {
            DeclarePageOpenHelper.linkDeclarePageByPkId(getView(), sbbid);
        }

    }

    //跳转申报表
    private void showDeclarePage(String type, Map<String, Object> customParams, String declarestatus, String dkdjbasetype, String qysdsbasetype) {
        // A "declared" report opens a read-only show page titled with the taxpayer-type name plus
        // the declared suffix. Any other status opens the editable declare page.
        FormShowParameter param = new FormShowParameter();
        TemplateEnum templateEnum = TemplateEnum.getEnumByDeclareType(type);
        if ("declared".equals(declarestatus)) {
            // The DKDJ or KJQYSDS template with the "tpo_declare_base" base of the matching column
            // uses "multi_declare_show". Any other template uses the enum's own show page.
            String formId = (TemplateEnum.DKDJ == templateEnum && "tpo_declare_base".equals(dkdjbasetype))
                    || (TemplateEnum.KJQYSDS == templateEnum && "tpo_declare_base".equals(qysdsbasetype))
                    ? "multi_declare_show" : templateEnum.getDeclareShowPage();
            param.setFormId(formId);
            param.setCaption((String) TemplateTypeConstant.getNsrtypemap().get(type) + DeclareConstant.getDeclaredDatdCn());
        } else {
            String declarePage = templateEnum.getDeclarePage();
            TaxDeclareMetaRouteEnum metaRouteEnum = TaxDeclareMetaRouteEnum.getEnumByDeclarePage(declarePage);
            // A declare page with no route enum is opened directly; otherwise the route helper
            // picks the form to show.
            if (metaRouteEnum == null) {
                param.setFormId(declarePage);
            } else {
                param.setFormId(TaxDeclareRouteHelper.getCurrentShowMeta(metaRouteEnum.getName()));
            }
        }
        param.setCustomParams(customParams);
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(param);
    }
}
