/*
 * Drives the editing form of a withholding-and-remittance draft bill: it filters lookups, fills
 * defaults and passed-in values, and recomputes dependent amounts whenever an input field changes.
 * The main chain runs sqfkjewb × payrate into sqfkjermb; reSetYnse then derives the formulas,
 * jsyj_zzs, yfse_zzs, yfse_qysds and sbsrwb from the contract flags and rates, and the yfse values
 * feed yfsjhj and sjfkjermb. Treaty name and agreement are picked from the candidates
 * WithholdRemitHelper.findFitTreaty returns for the payee and period, both for auto-fill and for
 * lookup filtering. Saving stamps the basetype fields from the app's declare route, submitting
 * checks the contract against the payee, and the recalc operation reruns the whole chain only
 * after the user confirms.
 */
package kd.taxc.tcnfep.formplugin.draft;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.FieldProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.license.plugin.common.AbstractLicenseCheckBillPlugin;
import kd.taxc.bdtaxr.common.taxdeclare.route.TaxDeclareRouteHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tcnfep.business.draft.ExtRecordServiceHelper;
import kd.taxc.tcnfep.business.draft.WithholdRemitHelper;

import org.apache.commons.lang3.ObjectUtils;

/**
 *
 * @类名: WithholdRemitEdit
 * @说明: 代扣代缴草稿
 */
public class WithholdRemitEdit extends AbstractLicenseCheckBillPlugin implements BeforeF7SelectListener {

    /**
     * Field keys on this form's model, shared by the listeners, the lookup filters and the
     * recalculation methods.
     */
    private static final String CONTRACT = "contract";
    private static final String SSYWFL = "ssywfl";
    private static final String TREATYNAME = "treatyname";
    private static final String TREATYAGREEMENT = "treatyagreement";
    private static final String COUNTRY = "country";
    private static final String NEEDPAYZZS = "needpayzzs";
    private static final String RECALC = "recalc";
    private static final String PAYACCOUNTNUMBER = "payaccountnumber";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit contract = this.getControl(CONTRACT);
        contract.addBeforeF7SelectListener(this);
        BasedataEdit ssywfl = this.getControl(SSYWFL);
        ssywfl.addBeforeF7SelectListener(this);
        BasedataEdit treatyname = this.getControl(TREATYNAME);
        treatyname.addBeforeF7SelectListener(this);
        BasedataEdit treatyagreement = this.getControl(TREATYAGREEMENT);
        treatyagreement.addBeforeF7SelectListener(this);
        TextEdit businessNumberTextEdit = getControl(PAYACCOUNTNUMBER);
        businessNumberTextEdit.addClickListener(this);
    }

    /**
     * New drafts seed the period start and end from today's date through the DateUtils helpers;
     * afterBindData may overwrite both when the form is opened from the payment-record flow.
     */
    public void afterCreateNewData(EventObject e) {
        Date now = new Date();
        this.getModel().setValue("skssqq", DateUtils.getFirstDateOfMonth(now));
        this.getModel().setValue("skssqz", DateUtils.getLastDateOfMonth1(now));
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // 更新basetype
        String appId = this.getView().getFormShowParameter().getAppId();
        // The cast assumes every operation reaching this plugin has a FormOperate source.
        FormOperate operate = (FormOperate)args.getSource();
        // On save both basetype fields always get the same value: tpo_declare_base when the app's
        // declare route is "3.0", bdtaxr_nsrxx for any other route, including null.
        if (StringUtil.equals(operate.getOperateKey(), "save")) {
                DynamicObject dataEntity = this.getModel().getDataEntity();
                String version = TaxDeclareRouteHelper.getDeclareRouteOfApp(appId);
                if ("3.0".equals(version)) {
                    dataEntity.set("dkdjbasetype", "tpo_declare_base");
                    dataEntity.set("qysdsbasetype", "tpo_declare_base");
                } else {
                    dataEntity.set("dkdjbasetype", "bdtaxr_nsrxx");
                    dataEntity.set("qysdsbasetype", "bdtaxr_nsrxx");
                }
        }
        // Submit is cancelled only when both contract and payee are set and the contract's
        // peyeename id differs from the payee id; if either is empty the check is skipped.
        if (StringUtil.equals(operate.getOperateKey(), "submit")) {
            DynamicObject payee = (DynamicObject)this.getModel().getValue("payee");
            DynamicObject contract = (DynamicObject)this.getModel().getValue(CONTRACT);
            if (contract != null && payee != null && contract.getLong("peyeename.id") != payee.getLong("id")) {
                this.getView().showErrorNotification(ResManager.loadKDString("供应商名称与合同编号不符", "WithholdRemitEdit_3",
                    "taxc-tcnfep", new Object[] {}));
                args.setCancel(true);
            }
        }

    }

    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // The recalc operation only asks for confirmation here; the recomputation itself runs in
        // confirmCallBack, matched by the RECALC callback id.
        if (RECALC.equals(afterDoOperationEventArgs.getOperateKey())) {
            ConfirmCallBackListener callBack = new ConfirmCallBackListener(RECALC);
            this.getView().showConfirm(ResManager.loadKDString("重新计算将导致原有数据（包括手工调整的数据）被清空且重新计算，是否要执行操作？", "WithholdRemitEdit_1",
                "taxc-tcnfep", new Object[] {}), MessageBoxOptions.OKCancel, callBack);
        }
    }

    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Only a Yes result proceeds. reSetYnse runs first so yfse_qysds and yfse_zzs are fresh
        // before calcYfsjhj sums them; calcSqfkjermb is independent of reSetYnse because reSetYnse
        // reads sqfkjewb, not sqfkjermb.
        if (RECALC.equals(messageBoxClosedEvent.getCallBackId()) && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            reSetYnse();
            setMustInput();
            calcSqfkjermb();
            calcYfsjhj();
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        // Must-input flags are set from the bound data, so a loaded bill shows the same
        // requirements its payqysds and needpayzzs values imply.
        setMustInput();
        setSsywflMustInput();
        this.getView().setVisible(false, "payeeaddress");
        // 接收参数
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Values passed by the payment-record draft flow are copied into the model; contract is
        // set before payaccountnumber, payrate and sqfkjewb because the contract branch of
        // propertyChanged nulls those fields, so the reverse order could lose them if that handler
        // runs.
        if ("tcnfep_ext_payment_acc_createdraft".equals(customParams.get("source"))) {
            this.getModel().setValue("org", customParams.get("org")); // 税务组织
            this.getModel().setValue(CONTRACT, customParams.get(CONTRACT)); // 授权合同编号
            this.getModel().setValue("payaccountnumber", customParams.get("payaccountnumber")); // 付款申请单
            this.getModel().setValue("payee", customParams.get("payee")); // 供应商名称
            this.getModel().setValue("isrelatedparty", customParams.get("isrelatedparty")); // 关联交易
            this.getModel().setValue("skssqq", customParams.get("skssqq")); // 所属期起
            this.getModel().setValue("skssqz", customParams.get("skssqz")); // 所属期止
            this.getModel().setValue("paymentcurrency", customParams.get("paymentcurrency")); // 付款币种
            this.getModel().setValue("payrate", customParams.get("payrate")); // 汇率
            this.getModel().setValue("sqfkjewb", customParams.get("sqfkjewb")); // 外币计
            // The source entry is blanked in this map afterwards, so any later read of the same
            // map no longer matches the copying branch.
            customParams.put("source", "");
        }
    }

    /**
     * payqysds "1" makes jsjc_qysds required; "0", null or any other value makes it optional.
     */
    private void setMustInput() {
        // 对企业所得税必填
        String payqysds = (String)this.getModel().getValue("payqysds");
        Boolean needpayqysds = convertBoolean(payqysds);
        DecimalEdit jsjc_qysds = getControl("jsjc_qysds");
        // Both the view control and the model property are updated so the UI marker and the
        // model's field setting agree.
        jsjc_qysds.setMustInput(needpayqysds);
        FieldProp jsjc_qysds_property = (FieldProp)this.getModel().getProperty("jsjc_qysds");
        jsjc_qysds_property.setMustInput(needpayqysds);
    }

    /**
     * Dispatches on the changed field. The first chain handles amount, rate and contract inputs;
     * the independent block after it refreshes country and treaty, and the last block pairs treaty
     * name with agreement or updates the ssywfl requirement.
     */
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        // sqfkjewb feeds both sqfkjermb and, through reSetYnse, sbsrwb, so both are refreshed.
        if ("sqfkjewb".equals(name)) {
            calcSqfkjermb();
            reSetYnse();
        } else if ("payrate".equals(name)) {
            calcSqfkjermb();
        } else if ("yfse_qysds".equals(name) || "yfse_zzs".equals(name)) {
            calcYfsjhj();
            calcsjfkjermb();
        } else if ("sqfkjermb".equals(name)) {
            calcsjfkjermb();
            reSetYnse();
            setMustInput();
        }else if ("sfxsssxdyh".equals(name) || "hdlrl_qysds".equals(name) || "discountrate_qysds".equals(name) || "rate_zzs".equals(name) || "rate_qysds".equals(name) || "payqysds".equals(name)) {
            reSetYnse();
            setMustInput();
        } else if (CONTRACT.equals(name)) {
            this.getModel().setValue("payaccountnumber", null);
            this.getModel().setValue("sqfkjewb", null);
            this.getModel().setValue("payrate", null);
            this.getModel().setValue("sbsrwb", null);
            this.getModel().setValue("yfsjhj", null);
            this.getModel().setValue("sjfkjermb", null);
            this.getModel().setValue("remark", null);
            DynamicObject contract = (DynamicObject)changeData[0].getNewValue();
            if (contract != null) {
                this.getModel().setValue("payee", contract.get("peyeename"));
            }
            reSetYnse();
            setMustInput();
        } else if ("jsjctz_qysds".equals(name)) {
            reSetYnse();
            // 付款信息
        } else if ("payaccountnumber".equals(name)) {
            // A found payment record supplies sqfkjewb and the currency; payrate becomes 1 only
            // for currency number "CNY" and stays null otherwise, leaving it to be entered. With
            // no record found, all three fields are cleared.
            String payaccountnumber = (String)this.getModel().getValue("payaccountnumber");
            DynamicObject account = ExtRecordServiceHelper.getAccount(payaccountnumber);
            if (ObjectUtils.isNotEmpty(account)) {
                this.getModel().setValue("sqfkjewb", account.getBigDecimal("currentpaymentamount"));
                DynamicObject paymentcurrency = account.getDynamicObject("paymentcurrency");
                this.getModel().setValue("paymentcurrency", paymentcurrency.getLong("id"));
                BigDecimal payrate = "CNY".equals(paymentcurrency.getString("number")) ? BigDecimal.ONE : null;
                this.getModel().setValue("payrate", payrate);
            } else {
                this.getModel().setValue("sqfkjewb", null);
                this.getModel().setValue("paymentcurrency", null);
                this.getModel().setValue("payrate", null);
            }
        }
        // Runs for payee or period changes, or when sfxsssxdyh turns true; the cast reads the new
        // value only after the name check has matched.
        if ("payee".equals(name) || "skssqq".equals(name) || "skssqz".equals(name)
            || ("sfxsssxdyh".equals(name) && (Boolean)changeData[0].getNewValue())) {
            // Without a payee there is nothing to match treaties against, so country and both
            // treaty fields are cleared and the method returns.
            if (this.getModel().getValue("payee") == null) {
                this.getModel().setValue("treatyname", null);
                this.getModel().setValue("treatyagreement", null);
                this.getModel().setValue(COUNTRY, null);
                return;
            }
            DynamicObject payee = (DynamicObject)this.getModel().getValue("payee");
            if (payee != null) {
                this.getModel().setValue(COUNTRY, payee.get("country.id"));
            }
            // The period end is passed through DateUtils.getDayFirst before the lookup; a null end
            // stays null.
            Date skssqz = (Date)this.getModel().getValue("skssqz");
            List<DynamicObject> collect =
                WithholdRemitHelper.findFitTreaty((DynamicObject)this.getModel().getValue("payee"),
                    (Date)this.getModel().getValue("skssqq"), skssqz == null ? null : DateUtils.getDayFirst(skssqz));
            // Auto-fill only when exactly one treaty fits; with zero or several both fields are
            // cleared, and the lookup in beforeF7Select offers the same candidates.
            if (collect.size() == 1) {
                this.getModel().setValue(TREATYNAME, collect.get(0).get(TREATYNAME));
                this.getModel().setValue(TREATYAGREEMENT, collect.get(0).get(TREATYAGREEMENT));
            } else {
                this.getModel().setValue(TREATYNAME, null);
                this.getModel().setValue(TREATYAGREEMENT, null);
            }
        }
        // 防止变更 税收协定名称值，税收协定条约值无法级联变化
        if ("treatyname".equals(name) || "treatyagreement".equals(name)) {
            Date skssqz = (Date)this.getModel().getValue("skssqz");
            List<DynamicObject> collect =
                WithholdRemitHelper.findFitTreaty((DynamicObject)this.getModel().getValue("payee"),
                    (Date)this.getModel().getValue("skssqq"), skssqz == null ? null : DateUtils.getDayFirst(skssqz));
            // Picking one side fills the other from the candidate whose id matches; for example
            // with candidates (name A, agreement a1) and (name B, agreement b1), picking name B
            // sets agreement b1. If no candidate matches, or the new value is null, the partner
            // field is left unchanged.
            if (changeData[0].getNewValue() != null && "treatyname".equals(name)) {
                DynamicObject first = collect.stream()
                    .filter(item -> item.get("treatyname.id").equals(((DynamicObject)changeData[0].getNewValue()).get("id")))
                    .findFirst().orElse(null);
                if (first != null) {
                    this.getModel().setValue("treatyagreement", first.get("treatyagreement"));
                }
            } else if (changeData[0].getNewValue() != null) {
                DynamicObject first = collect.stream().filter(
                    item -> item.get("treatyagreement.id").equals(((DynamicObject)changeData[0].getNewValue()).get("id")))
                    .findFirst().orElse(null);
                if (first != null) {
                    this.getModel().setValue(TREATYNAME, first.get(TREATYNAME));
                }
            }
        } else if (NEEDPAYZZS.equals(name)) {
            setSsywflMustInput();
        }
    }

    /**
     * Starts from sqfkjermb and, for each contract flag equal to "0", subtracts that tax; for
     * example sqfkjermb 1000, yfse_zzs 60, yfse_qysds 94 with both flags "0" gives 846, and with
     * swzzcdzzs "1" gives 906. With no contract the result equals sqfkjermb.
     */
    private void calcsjfkjermb() {
        DynamicObject contract = (DynamicObject)this.getModel().getValue(CONTRACT);
        BigDecimal sjfkjermb = (BigDecimal)this.getModel().getValue("sqfkjermb");
        if (contract != null) {
            String swzzcdzzs = contract.getString("swzzcdzzs");
            if ("0".equals(swzzcdzzs)) {
                BigDecimal yfse_zzs = (BigDecimal)this.getModel().getValue("yfse_zzs");
                sjfkjermb = BigDecimalUtil.subtractObject(sjfkjermb, yfse_zzs);
            }
            String swzzcdqysds = contract.getString("swzzcdqysds");
            if ("0".equals(swzzcdqysds)) {
                BigDecimal yfse_qysds = (BigDecimal)this.getModel().getValue("yfse_qysds");
                sjfkjermb = BigDecimalUtil.subtractObject(sjfkjermb, yfse_qysds);
            }
        }
        this.getModel().setValue("sjfkjermb", sjfkjermb);
    }

    /**
     * 判断当前合同类型是否为对境内企业投资扩股+股息红利所得
     */
    private boolean isYqkjAndGxhlsd() {
        // True only for contract type "yqkj" whose income-item text equals the localized string
        // from getGxhlsd; a null income item gives false.
        DynamicObject dataEntity = this.getModel().getDataEntity();
        // 合同类型 yqkj 表示对境内企业投资扩股
        String contracttype = dataEntity.getString("contracttype");
        // 所得项目为股息红利所得
        String incomeitems = dataEntity.getString("contract.incomeitems.value");
        return "yqkj".equals(contracttype) && getGxhlsd().equals(incomeitems);
    }

    private String getGxhlsd() {
        // The text comes from the language resource, so the comparison in isYqkjAndGxhlsd depends
        // on the current language's value for this key.
        return ResManager.loadKDString("股息红利所得", "WithholdRemitEdit_6", "taxc-tcnfep", new Object[] {});
    }

    private void calcYfsjhj() {
        // Sums the two tax amounts straight from the model through BigDecimalUtil.addObject.
        BigDecimal amount =
            BigDecimalUtil.addObject(this.getModel().getValue("yfse_qysds"), this.getModel().getValue("yfse_zzs"));
        this.getModel().setValue("yfsjhj", amount);
    }

    private void calcSqfkjermb() {
        // Multiplies the two model values through BigDecimalUtil.multiplyObject with the extra
        // arguments 2 and 4; for example sqfkjewb 1000.00 and payrate 7.1 give 7100.00.
        BigDecimal amount = BigDecimalUtil.multiplyObject(this.getModel().getValue("sqfkjewb"),
            this.getModel().getValue("payrate"), 2, 4);
        this.getModel().setValue("sqfkjermb", amount);
    }

    /**
     * Recomputes only when a contract is selected; without one every derived tax field keeps its
     * value.
     */
    private void reSetYnse() {
        DynamicObject contract = (DynamicObject)this.getModel().getValue(CONTRACT);
        DynamicObject dataEntity = this.getModel().getDataEntity();
        if (contract != null) {
            // 是否享受所得协定优惠
            Boolean sfxsssxdyh = (Boolean)this.getModel().getValue("sfxsssxdyh");
            String payqysds = (String)this.getModel().getValue("payqysds");
            String swzzcdzzs = contract.getString("swzzcdzzs");
            String swzzcdqysds = contract.getString("swzzcdqysds");
            // The three string flags are turned into booleans with convertBoolean, so only "1"
            // counts as true.
            Boolean needpayqysds = convertBoolean(payqysds);
            Boolean sfswzzcdzzs = convertBoolean(swzzcdzzs);
            Boolean sfswzzcdqysds = convertBoolean(swzzcdqysds);

            BigDecimal hdlrl_qysds = dataEntity.getBigDecimal("hdlrl_qysds");
            BigDecimal jsjc_zzs = dataEntity.getBigDecimal("jsjc_zzs");
            // The enterprise-tax basis is read from jsjctz_qysds, not jsjc_qysds.
            BigDecimal jsjc_qysds = dataEntity.getBigDecimal("jsjctz_qysds");
            BigDecimal rate_zzs = dataEntity.getBigDecimal("rate_zzs");
            BigDecimal rate_qysds = dataEntity.getBigDecimal("rate_qysds");
            BigDecimal discountrate_qysds = dataEntity.getBigDecimal("discountrate_qysds");

            this.getModel().setValue("formula_zzs",
                    WithholdRemitHelper.getExpression("zzs", sfxsssxdyh, needpayqysds, sfswzzcdzzs, sfswzzcdqysds, hdlrl_qysds, discountrate_qysds));
            BigDecimal formulaValue = WithholdRemitHelper.calclateZss(sfxsssxdyh, needpayqysds, sfswzzcdzzs, sfswzzcdqysds, jsjc_zzs, rate_zzs, rate_qysds, hdlrl_qysds, discountrate_qysds);
            // When the helper returns a basis, it is stored and multiplied by rate_zzs without
            // rounding; for example a basis of 1000 and rate 0.06 give yfse_zzs 60.00. A null
            // basis leaves both fields as they were.
            if(formulaValue!=null){
                this.getModel().setValue("jsyj_zzs", formulaValue);
                this.getModel().setValue("yfse_zzs", formulaValue.multiply(rate_zzs));
            }
            boolean yqkjAndGxhlsd = isYqkjAndGxhlsd();
            BigDecimal sqfkjewb = dataEntity.getBigDecimal("sqfkjewb");
            // Contract type "yqkj" with dividend income bypasses the helper: a fixed expression,
            // tax = basis × rate_qysds through multiplyObject with argument 2, and sbsrwb taken
            // directly from sqfkjewb.
            if (yqkjAndGxhlsd) {
                this.getModel().setValue("formula_qysds", "jsjc*qysdsl");
                // 应纳税额
                this.getModel().setValue("yfse_qysds", BigDecimalUtil.multiplyObject(jsjc_qysds, rate_qysds, 2));
                // 申报收入额
                this.getModel().setValue("sbsrwb", sqfkjewb);
            } else {
                // Every other case takes its expression, tax and sbsrwb from WithholdRemitHelper
                // using the same flags and rates.
                this.getModel().setValue("formula_qysds",
                    WithholdRemitHelper.getExpression("qysds", sfxsssxdyh, needpayqysds, sfswzzcdzzs, sfswzzcdqysds, hdlrl_qysds, discountrate_qysds));
                this.getModel().setValue("yfse_qysds",
                    WithholdRemitHelper.calclateQysds(sfxsssxdyh, needpayqysds, sfswzzcdzzs, sfswzzcdqysds, jsjc_qysds, rate_zzs,rate_qysds, hdlrl_qysds,discountrate_qysds));
                this.getModel().setValue("sbsrwb",
                    WithholdRemitHelper.calclateSbsr(sfxsssxdyh, needpayqysds, sfswzzcdzzs, sfswzzcdqysds, sqfkjewb, rate_zzs, rate_qysds, hdlrl_qysds, discountrate_qysds));
            }
        }

    }

    /**
     * Maps "1" to TRUE; "0", null and any other value give FALSE.
     */
    private Boolean convertBoolean(String value) {
        if ("0".equals(value)) {
            return Boolean.FALSE;
        } else if ("1".equals(value)) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    // 选择过滤
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // The period end is read once here and used by both treaty branches below.
        String name = beforeF7SelectEvent.getProperty().getName();
        Date skssqz = (Date)this.getModel().getValue("skssqz");
        // A contract lookup needs a tax organization: it is filtered to that org and, when a payee
        // is set, to contracts whose peyeename is that payee; with no org the lookup is cancelled.
        if (CONTRACT.equals(name)) {
            this.getView().showTipNotification(ResManager.loadKDString("合同切换后，将清除“支付信息”，请谨慎选择切换。", "WithholdRemitEdit_2",
                "taxc-tcnfep", new Object[] {}));
            DynamicObject org = (DynamicObject)this.getModel().getValue("org");
            if (org != null) {
                beforeF7SelectEvent.addCustomQFilter(new QFilter("org", "=", org.getLong("id")));
                if (this.getModel().getValue("payee") != null) {
                    beforeF7SelectEvent
                        .addCustomQFilter(new QFilter("peyeename", "=", ((DynamicObject)this.getModel().getValue("payee")).getLong("id")));
                }
            } else {
                beforeF7SelectEvent.setCancel(true);
                this.getView().showTipNotification(
                    ResManager.loadKDString("请选择税务组织", "WithholdRemitEdit_0", "taxc-tcnfep", new Object[] {}));
            }
        } else if (SSYWFL.equals(name)) {
            // 排除一级节点
            beforeF7SelectEvent.addCustomQFilter(new QFilter("number", "not like", "1%"));
        } else if (TREATYNAME.equals(name)) {
            // Both treaty lookups offer only ids from findFitTreaty, called with the same
            // arguments as propertyChanged, so the manual choice comes from the same candidates
            // auto-fill uses.
            List<DynamicObject> collect =
                WithholdRemitHelper.findFitTreaty((DynamicObject)this.getModel().getValue("payee"),
                    (Date)this.getModel().getValue("skssqq"), skssqz == null ? null : DateUtils.getDayFirst(skssqz));
            List<Long> idList = collect.stream().map(item -> item.getLong(TREATYNAME + ".id")).collect(Collectors.toList());
            beforeF7SelectEvent.addCustomQFilter(new QFilter("id", "in", idList));
            ListShowParameter formShowParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
            // The list opens with custom parameter source "WithholdRemit" and its own caption.
            formShowParameter.setCustomParam("source", "WithholdRemit");
            formShowParameter
                .setCaption(ResManager.loadKDString("税收协定名称", "WithholdRemitEdit_4", "taxc-tcnfep", new Object[] {}));
        } else if (TREATYAGREEMENT.equals(name)) {
            List<DynamicObject> collect =
                WithholdRemitHelper.findFitTreaty((DynamicObject)this.getModel().getValue("payee"),
                    (Date)this.getModel().getValue("skssqq"), skssqz == null ? null : DateUtils.getDayFirst(skssqz));
            List<Long> idList =
                collect.stream().map(item -> item.getLong(TREATYAGREEMENT + ".id")).collect(Collectors.toList());
            beforeF7SelectEvent.addCustomQFilter(new QFilter("id", "in", idList));
            ListShowParameter formShowParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
            formShowParameter.setCustomParam("source", "WithholdRemit");
            formShowParameter
                .setCaption(ResManager.loadKDString("税收协定条款", "WithholdRemitEdit_5", "taxc-tcnfep", new Object[] {}));
        }

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Object source = evt.getSource();
        String key = ((Control)source).getKey();
        // Opening the payment-record list requires a contract; without one the user is told to
        // choose it first.
        if (StringUtils.equalsIgnoreCase(key, PAYACCOUNTNUMBER)) {
            DynamicObject contract = (DynamicObject)this.getModel().getValue(CONTRACT);
            if (Objects.isNull(contract)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择“合同编号”。", "WithholdRemitEdit_7",
                    "taxc-tcnfep", new Object[] {}));
                return;
            }
            String billno = (String)this.getModel().getValue("billno");
            QFilter q1 = new QFilter("contractname", "=", contract.getLong("id"));
            // Records shown belong to this contract and have a draftnumber that is empty, a single
            // space, null or this bill's billno, i.e. not bound to another draft.
            QFilter q2 = new QFilter("draftnumber", "=", "").or("draftnumber", "=", " ")
                .or("draftnumber", "is null", "").or("draftnumber", "=", billno);
            ListShowParameter listShowParameter = ExtRecordServiceHelper.getPayaccountListShowParameter(Arrays.asList(q1, q2));
            // The callback id routes the user's pick back to closedCallBack.
            CloseCallBack closeCallBack = new CloseCallBack(this, PAYACCOUNTNUMBER);
            listShowParameter.setCloseCallBack(closeCallBack);
            // ShowFilter lists the fields offered as filters on the opened list.
            listShowParameter.setCustomParam("ShowFilter", Arrays.asList("org.name", "billno",
                "paydate", "contractname.contractname", "contractname.incomeitems.value", "billstatus"));
            this.getView().showForm(listShowParameter);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // Only the first selected row is used, and its bill number is written to payaccountnumber,
        // which the payaccountnumber branch of propertyChanged reacts to; a cancelled or empty
        // selection leaves the field untouched.
        if (StringUtils.equalsIgnoreCase(actionId, PAYACCOUNTNUMBER)) {
            ListSelectedRowCollection listDatas = (ListSelectedRowCollection)closedCallBackEvent.getReturnData();
            if (ObjectUtils.isEmpty(listDatas) || listDatas.size() <= 0) {
                return;
            }
            this.getModel().setValue("payaccountnumber", listDatas.get(0).getBillNo());
        }
    }

    /**
     * Only the view control is updated here, unlike setMustInput, which also updates the model
     * property.
     */
    private void setSsywflMustInput() {
        BasedataEdit ssywfl = this.getControl(SSYWFL);
        // 不是增值税，则不必录
        if ("0".equals(this.getModel().getValue(NEEDPAYZZS))) {
            ssywfl.setMustInput(false);
        } else {
            ssywfl.setMustInput(true);
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        DynamicObject dyo = this.getModel().getDataEntity();
        DynamicProperty textProp = dyo.getDynamicObjectType().getProperty("needpayqysds");
        dyo.getDataEntityState().setBizChanged(textProp.getOrdinal(), false);
    }

}
