/*
 * Drives the contract edit form so that required-field flags, date limits and dependent defaults
 * follow the user's input. registerListener hooks both income item pickers, and afterCreateNewData
 * and beforeBindData set the starting state. propertyChanged then branches on the changed field
 * name and calls setMustInput, setMaxDate, updateZyhlwdd or updateZhzyhlwrsMustInput. When a
 * copied, still-new contract is closed, beforeClosed asks whether to discard the changes.
 * beforeClosed and confirmCallBack share the page cache key "isclosed", so the close that follows
 * a confirmation skips the prompt.
 */
package kd.taxc.tcnfep.formplugin.contract;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.FieldProp;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;

import org.apache.commons.lang3.ObjectUtils;

public class ContractInfoEditPlugin extends AbstractBasePlugIn implements BeforeF7SelectListener {
    /**
     * 合同类型编码 bkjsds
     */
    private static final String CONTRACTTYPE_BKJSDS = "bkjsds";

    /**
     * 合同类型为 fbgczyhlwxm 时，incomeitems 可选的收入项目
     */
    private static final List<Long> INCOME_ITEMS = Arrays.asList(1387078908507352068L, 1387078908507352069L, 1387078908507352070L, 1387078908507352072L);

    /**
     * 合同类型为 fbgczyhlwxm 时，xdincomeitems 可选的收入项目
     */
    private static final List<Long> XD_INCOME_ITEMS = Arrays.asList(1387078908507352074L, 1387078908507352075L, 1387078908507352077L, 1387078908507352078L, 1387078908507352079L, 1387078908507352072L);


    /**
     * Compared against the "isclosed" page cache entry, which confirmCallBack writes with this
     * same text.
     */
    private static String IS_CLOSE = "true";

    @Override
    public void registerListener(EventObject e) {
        // The plugin is added as F7 listener on both income item controls, so beforeF7Select runs
        // for either picker and tells them apart by property name.
        super.registerListener(e);
        BasedataEdit incomeItemsCtrl = (BasedataEdit) this.getControl("incomeitems");
        incomeItemsCtrl.addBeforeF7SelectListener(this);
        BasedataEdit xdIncomeItemsCtrl = (BasedataEdit) this.getControl("xdincomeitems");
        xdIncomeItemsCtrl.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // 未勾选 sfqbjwlw 时，默认带出税务主体的实际经营地址
        boolean sfqbjwlw = (Boolean) this.getModel().getValue("sfqbjwlw");
        // The cast assumes sfqbjwlw holds a Boolean on a new record; only when it is unchecked is
        // the working address prefilled from the organisation's tax subject.
        if (!sfqbjwlw) {
            this.updateZyhlwdd();
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        // 初始化字段必录性
        String contracttype = (String) this.getModel().getValue("contracttype");
        // Required flags are applied before binding so they match the contract type loaded from
        // storage, not only types the user picks later.
        this.setMustInput(contracttype);
        this.updateZhzyhlwrsMustInput();
        // 设置相关Date控件的最小最大日期
        Date qdhtrq = (Date) this.getModel().getValue("qdhtrq");
        DateEdit htzxqsrqEdit = (DateEdit) this.getControl("htzxqsrq");
        // Each lower bound is set only when its source date exists; otherwise the controls keep
        // their default limits.
        if (qdhtrq != null) {
            htzxqsrqEdit.setMinDate(qdhtrq);
            DateEdit htydfkrqEdit = (DateEdit) this.getControl("htydfkrq");
            htydfkrqEdit.setMinDate(qdhtrq);
            DateEdit jhfkrqEdit = (DateEdit) this.getControl("jhfkrq");
            jhfkrqEdit.setMinDate(qdhtrq);
        }
        Date htzxqsrq = (Date) this.getModel().getValue("htzxqsrq");
        if (htzxqsrq != null) {
            DateEdit htzxzzrqEdit = (DateEdit) this.getControl("htzxzzrq");
            htzxzzrqEdit.setMinDate(htzxqsrq);
        }
        // setMaxDate computes the upper bounds from the loaded values.
        setMaxDate();
        if (Objects.nonNull(this.getModel().getValue("peyeename"))) {
            this.getModel().setValue("providername", ((DynamicObject) this.getModel().getValue("peyeename")).getString("name"));
            // The supplier name is derived data, so the model is marked unchanged again and this
            // fill alone does not count as an edit.
            this.getModel().setDataChanged(false);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String name = args.getProperty().getName();
        // Only the first entry of the change set is read.
        ChangeData changeData = args.getChangeSet()[0];
        if ("contracttype".equals(name)) {
            String oldValue = (String) changeData.getOldValue();
            String newValue = (String) changeData.getNewValue();
            // 切换为 bkjsds 时 needpayzzs 默认为 "1"，从 bkjsds 切出时清空
            if (CONTRACTTYPE_BKJSDS.equals(newValue)) {
                this.getModel().setValue("needpayzzs", "1");
            } else if (CONTRACTTYPE_BKJSDS.equals(oldValue)) {
                this.getModel().setValue("needpayzzs", "");
            }


            // 更改字段必录性
            this.setMustInput(newValue);
            // 合同类型改变，收入项目置空
            this.getModel().setValue("incomeitems", null);
            // Both income item fields are emptied because the choices offered for them depend on
            // the contract type (see beforeF7Select).
            this.getModel().setValue("xdincomeitems", null);
        } else if ("qdhtrq".equals(name)) {
            // 设置相关Date控件的最小日期
            Date newValue = (Date) changeData.getNewValue();
            // qdhtrq is the lower bound for the start date and both payment dates; a cleared
            // qdhtrq passes null to each control.
            DateEdit htzxqsrqEdit = (DateEdit) this.getControl("htzxqsrq");
            htzxqsrqEdit.setMinDate(newValue);
            DateEdit htydfkrqEdit = (DateEdit) this.getControl("htydfkrq");
            htydfkrqEdit.setMinDate(newValue);
            DateEdit jhfkrqEdit = (DateEdit) this.getControl("jhfkrq");
            jhfkrqEdit.setMinDate(newValue);
        } else if ("htzxqsrq".equals(name)) {
            Date newValue = (Date) changeData.getNewValue();
            DateEdit htzxzzrqEdit = (DateEdit) this.getControl("htzxzzrq");
            htzxzzrqEdit.setMinDate(newValue);
            // A new start date becomes the lower bound of the end date and is also a candidate for
            // the maximum of qdhtrq, so the upper bounds are recomputed.
            setMaxDate();
        } else if ("htzxzzrq".equals(name) || "htydfkrq".equals(name) || "jhfkrq".equals(name)) {
            // Each of these dates feeds setMaxDate, so any change to them can move the limits.
            setMaxDate();
        } else if ("providereqpayee".equals(name)) {
            // Checking the box is refused only when no supplier is chosen; unchecking, or checking
            // with a supplier present, passes without action.
            if (Boolean.TRUE.equals(changeData.getNewValue()) && Objects.isNull(this.getModel().getValue("peyeename"))) {
                this.getView().showErrorNotification(ResManager.loadKDString("当前供应商名称为空，请先选择供应商。", "ContractInfoEditPlugin_0", "taxc-tcnfep", new Object[0]));
                // Resetting to false fires propertyChanged again, which shows nothing for false.
                this.getModel().setValue("providereqpayee", false);
            }
        } else if ("sfqbjwlw".equals(name)) {
            // Checking sfqbjwlw empties zhzyhlwrs, and unchecking refills the working address; in
            // both cases the required flag is recomputed afterwards.
            boolean sfqbjwlw = (Boolean) changeData.getNewValue();
            if (sfqbjwlw) {
                this.getModel().setValue("zhzyhlwrs", null);
            } else {
                this.updateZyhlwdd();
            }
            this.updateZhzyhlwrsMustInput();
        } else if ("incomeitems".equals(name)) {
            String contracttype = (String) this.getModel().getValue("contracttype");
            DynamicObject incomeitems = (DynamicObject) this.getModel().getValue("incomeitems");
            // An item numbered "01" always gives payqysds "1"; otherwise bkjsds gives "0" and
            // every other type "1". For example, bkjsds with no item or another item gives "0",
            // and a non-bkjsds type with no item gives "1".
            if (incomeitems != null && "01".equals(incomeitems.get("number"))) {
                this.getModel().setValue("payqysds", "1");
            } else if (CONTRACTTYPE_BKJSDS.equals(contracttype)) {
                this.getModel().setValue("payqysds", "0");
            } else {
                this.getModel().setValue("payqysds", "1");
            }
        }
    }

    /**
     * 取组织对应税务主体的实际经营地址填入 zyhlwdd
     */
    private void updateZyhlwdd() {
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        // Without an organisation nothing is looked up and zyhlwdd is left as it is.
        if (org != null) {
            TaxResult<DynamicObject> result = TaxcMainDataServiceHelper.queryTaxcMainByOrgId(org.getLong("id"));
            // If no tax subject is found, zyhlwdd keeps its previous value.
            if (result.getData() != null) {
                this.getModel().setValue("zyhlwdd", result.getData().getString("actualaddress"));
            }
        }
    }

    /**
     * 根据 sfqbjwlw 动态更改 zhzyhlwrs 字段的必录性
     */
    private void updateZhzyhlwrsMustInput() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        boolean sfqbjwlw = dataEntity.getBoolean("sfqbjwlw");
        // 控件与模型属性的必录性需同时设置
        DecimalEdit zhzyhlwrs = (DecimalEdit) this.getControl("zhzyhlwrs");
        // zhzyhlwrs is required exactly when sfqbjwlw is unchecked.
        zhzyhlwrs.setMustInput(!sfqbjwlw);
        FieldProp property = (FieldProp) this.getModel().getProperty("zhzyhlwrs");
        property.setMustInput(!sfqbjwlw);
    }

    /**
     * 按合同类型过滤收入项目的F7可选范围
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String name = evt.getProperty().getName();
        // Events from other base data fields are left unfiltered.
        if ("incomeitems".equals(name) || "xdincomeitems".equals(name)) {
            String contracttype = (String) this.getModel().getValue("contracttype");
            if ("fbgczyhlwxm".equals(contracttype)) {
                // For fbgczyhlwxm each picker is limited to its own fixed id list; the two lists
                // share one id.
                evt.setCustomQFilters(Collections.singletonList(new QFilter("id", "in", "incomeitems".equals(name) ? INCOME_ITEMS : XD_INCOME_ITEMS)));
            } else {
                // For every other contract type, including none, both pickers offer items whose
                // bizdef number is INCOME_TYPE and whose ispayproject is "1".
                List<QFilter> filters = new ArrayList<>(4);
                filters.add(new QFilter("bizdef.number", "=", "INCOME_TYPE"));
                filters.add(new QFilter("ispayproject", "=", "1"));
                evt.setCustomQFilters(filters);
            }
        }
    }

    /**
     * Sets required flags on the controls only. projecttype is required only for fbgczyhlwxm, and
     * incomeitems is always required. A null contract type leaves projecttype optional and makes
     * xdincomeitems required.
     */
    private void setMustInput(String contracttype) {
        BasedataEdit projecttypeCtrl = (BasedataEdit) this.getControl("projecttype");
        BasedataEdit incomeitemsCtrl = (BasedataEdit) this.getControl("incomeitems");
        BasedataEdit xdincomeitemsCtrl = (BasedataEdit) this.getControl("xdincomeitems");
        projecttypeCtrl.setMustInput("fbgczyhlwxm".equals(contracttype));
        incomeitemsCtrl.setMustInput(true);
        // 合同类型不为 bkjsds 时 xdincomeitems 才必录
        xdincomeitemsCtrl.setMustInput(!CONTRACTTYPE_BKJSDS.equals(contracttype));
    }


    /**
     * 将 qdhtrq 的最大日期设为 htzxqsrq 与分录中 htydfkrq、jhfkrq 的最小者，
     * 并将 htzxqsrq 的最大日期设为 htzxzzrq
     */
    private void setMaxDate() {
        DateEdit htzxqsrqEdit = (DateEdit) this.getControl("htzxqsrq");

        Date htzxqsrq = (Date) this.getModel().getValue("htzxqsrq");
        // minDate starts at htzxqsrq and is lowered by each entry row's payment dates. For
        // example, a start date on day 10 with a row whose htydfkrq is day 5 and whose jhfkrq is
        // day 20 gives day 5.
        Date minDate = null;
        if (htzxqsrq != null) {
            minDate = htzxqsrq;
        }
        DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
        if (!entryentity.isEmpty()) {
            for (DynamicObject dyo : entryentity) {
                Date htydfkrq = dyo.getDate("htydfkrq");
                if (htydfkrq != null && (minDate == null || minDate.compareTo(htydfkrq) > 0)) {
                    minDate = htydfkrq;
                }
                Date jhfkrq = dyo.getDate("jhfkrq");
                if (jhfkrq != null && (minDate == null || minDate.compareTo(jhfkrq) > 0)) {
                    minDate = jhfkrq;
                }
            }
        }
        DateEdit qdhtrqEdit = (DateEdit) this.getControl("qdhtrq");
        // When no date is set at all, null is passed as the maximum of qdhtrq.
        qdhtrqEdit.setMaxDate(minDate);
        // htzxqsrq 不晚于 htzxzzrq
        // An emptied htzxzzrq clears the previous maximum on htzxqsrq.
        Date htzxzzrq = (Date) this.getModel().getValue("htzxzzrq");
        htzxqsrqEdit.setMaxDate(htzxzzrq);
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);

        // 清除这些字段的业务变更标记
        DynamicObject dyo = this.getModel().getDataEntity();
        // The business-changed flags of these three fields are cleared so that edits to them alone
        // are not treated as unsaved changes when the close check runs.
        DynamicProperty sfswzzcdzzs = dyo.getDynamicObjectType().getProperty("sfswzzcdzzs");
        DynamicProperty needpayqysds = dyo.getDynamicObjectType().getProperty("needpayqysds");
        DynamicProperty sfswzzcdqysds = dyo.getDynamicObjectType().getProperty("sfswzzcdqysds");
        dyo.getDataEntityState().setBizChanged(sfswzzcdzzs.getOrdinal(), false);
        dyo.getDataEntityState().setBizChanged(needpayqysds.getOrdinal(), false);
        dyo.getDataEntityState().setBizChanged(sfswzzcdqysds.getOrdinal(), false);
        // Only forms opened with the custom parameter iscopy set to true take the custom path; all
        // other forms keep the default change check.
        Boolean iscopy = (Boolean) this.getView().getFormShowParameter().getCustomParam("iscopy");
        if (!ObjectUtils.isEmpty(iscopy) && iscopy) {
            // A copied form that is no longer in ADDNEW status closes without any change check.
            if (!"ADDNEW".equals(this.getView().getFormShowParameter().getStatus().name())) {
                e.setCheckDataChange(false);
                return;
            }

            String isclosed = (String) this.getPageCache().get("isclosed");
            // This is the second close, made after the user confirmed, so it passes straight
            // through.
            if (IS_CLOSE.equals(isclosed)) {
                e.setCheckDataChange(false);
                return;
            }
            // The callback id "bar_close" is the key that confirmCallBack matches.
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("bar_close", this);
            Map<Integer, String> btnNameMaps = new HashMap<Integer, String>(2);
            btnNameMaps.put(MessageBoxResult.No.getValue(), ResManager.loadKDString("返回编辑", "ContractInfoEditPlugin_1", "taxc-tcnfep", new Object[0]));
            btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("直接退出", "ContractInfoEditPlugin_2", "taxc-tcnfep", new Object[0]));
            String msg = ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出？\r\n若不保存，将丢失这些更改。", "ContractInfoEditPlugin_3", "taxc-tcnfep", new Object[0]);
            String modifyMsg = ResManager.loadKDString("复制合同信息", "ContractInfoEditPlugin_4", "taxc-tcnfep", new Object[0]);
            this.getView().showConfirm(msg, modifyMsg, MessageBoxOptions.YesNo, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);
            // The first close is always cancelled; the view closes only through confirmCallBack
            // when the user answers Yes.
            e.setCancel(true);
        }

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        String key = messageBoxClosedEvent.getCallBackId();
        if ("bar_close".equals(key) && messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
            // The flag is stored before close() so that the beforeClosed call this triggers
            // returns early instead of prompting again.
            this.getPageCache().put("isclosed", "true");
            this.getView().close();
        }

    }
}
