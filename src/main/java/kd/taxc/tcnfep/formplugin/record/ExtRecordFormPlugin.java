/*
 * Drives the external payment record form, filling it from the chosen tax organization, contract
 * and payment account. When a new record is created, afterCreateNewData picks a default
 * organization and may prefill contract and account data from a payment account passed in the
 * custom parameters. It then validates the organization and loads its social credit code and first
 * bank account. Changing the contract refreshes the contract fields and clears the account fields,
 * while the account number is picked from a filtered list opened by click and written back in
 * closedCallBack. The contract picker and the save/submit guard both limit the form to contracts
 * with a blank record number.
 */
package kd.taxc.tcnfep.formplugin.record;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.EventObject;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.taxc.bdtaxr.common.constant.TaxAppEnum;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.taxorg.TaxOrgUtil;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgCheckUtil;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;
import kd.taxc.bdtaxr.common.tctb.common.util.TreeUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tcnfep.business.draft.ExtRecordServiceHelper;

import org.apache.commons.lang3.ObjectUtils;

/**
 * Also registered as the F7 listener for the contract field, so contract picks pass through
 * beforeF7Select below.
 */
public class ExtRecordFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * Without these registrations the account number click and the contract F7 filter would not
     * fire, so users could pick any contract or type free text.
     */
    @Override
    public void registerListener(EventObject e) {
        TextEdit businessNumberTextEdit = (TextEdit) this.getControl("accnumber");
        businessNumberTextEdit.addClickListener(this);
        BasedataEdit tablefield = (BasedataEdit) this.getControl("contract");
        tablefield.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // The default comes from the organizations the parent view's user has permission for, with
        // the current request's organization id passed in as the candidate.
        if (getModel().getValue("org") == null){
            HasPermOrgResult hasPermOrgs = PermissionUtils.getAllPermOrgs(this.getView().getParentView());
            DynamicObjectCollection col = TreeUtils.queryOrgListHasPermission(hasPermOrgs, true);
            Long orgId = OrgCheckUtil.setDefaultOrg(null, RequestContext.get().getOrgId(), col);
            getModel().setValue("org",orgId);
        }
        // When opened from a payment account, the caller's orgid overrides the default, and org,
        // contract and accnumber are locked so the prefilled values stay matched to that account.
        if(customParams.get("source") !=null && customParams.get("source").equals("paymentaccount")){
            getModel().setValue("org",customParams.get("orgid"));
            //获取当前支付备案台账
            DynamicObject acc = ExtRecordServiceHelper.queryAccount(customParams.get("id"));
            if(acc!= null){
                DynamicObject contract = (DynamicObject)acc.get("contractname");
                getModel().setValue("contract",acc.getLong("contractname.id"));
                getModel().setValue("accnumber",acc.get("billno"));
                this.getView().setEnable(Boolean.FALSE,"org");
                this.getView().setEnable(Boolean.FALSE,"contract");
                this.getView().setEnable(Boolean.FALSE,"accnumber");
                // The dependent contract and account fields are also filled directly from the same
                // records here.
                setContractValue(contract);
                setAccountValue(acc);
            }
        }
        // Read back as a DynamicObject, because the value may have been set by id above.
        DynamicObject org = (DynamicObject)getModel().getValue("org");
        if(org != null){
            String appid = this.getView().getFormShowParameter().getAppId();
            TaxAppEnum licenseTaxEnum = TaxAppEnum.getEnumInstanceByAppid(appid);
            String categoryType = Optional.ofNullable(licenseTaxEnum).isPresent() ? licenseTaxEnum.getCategoryCode() : null;
            // A true result means the organization fails the app check, so it is cleared and no
            // tax data is loaded.
            boolean checkResult = OrgCheckUtil.check(this.getView(), org.get("id").toString(), appid,categoryType);
            if (checkResult) {
                getModel().setValue("org",null);
                return;
            }
            // Only the first bank entry row is copied, and it is copied only when the tax main
            // record has at least one row.
            DynamicObject result= TaxcMainDataServiceHelper.queryTaxcMainByOrgId(org.getLong("id")).getData();
            if(result != null){
                DynamicObject taxorg = result.getDynamicObject("taxorg");
                getModel().setValue("unifiedsocialcode",TaxOrgUtil.getUnifiedsocialcode(taxorg));
                DynamicObjectCollection bankentity = result.getDynamicObjectCollection("entryentity");
                if(bankentity.size() > 0){
                    getModel().setValue("bankname",bankentity.get(0).getString("bankname"));
                    getModel().setValue("bankacct",bankentity.get(0).getString("bankacct"));
                }
            }
        }
    }


    @Override
    public void afterBindData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Disabled again after binding, so the lock from afterCreateNewData holds on the bound
        // form.
        if(customParams.get("source") !=null && customParams.get("source").equals("paymentaccount")){
            this.getView().setEnable(Boolean.FALSE,"org");
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        ChangeData[] changeData = e.getChangeSet();
        // An event with no change set is ignored.
        if (changeData == null || changeData.length == 0) {
            return;
        }
        // A new contract invalidates the chosen account number and the payment fields copied from
        // that account, so those fields are cleared. If the contract is cleared, the fields copied
        // from the previous contract are left as they were.
        if (e.getProperty().getName().equals("contract")) {
            DynamicObject contract =(DynamicObject) getModel().getValue("contract");
            if(contract != null){
                setContractValue(contract);
            }
            getModel().setValue("accnumber",null);
            //清除一部分
            getModel().setValue("collectionbank",null);
            getModel().setValue("collectionaccount",null);
            getModel().setValue("currentpaymentamount",null);
            getModel().setValue("paymentcurrency",null);
            getModel().setValue("paydate",null);
        }
        if (e.getProperty().getName().equals("accnumber")) {
            String accnumber =(String) getModel().getValue("accnumber");
            //根据台账编号查询支付备案台账
            DynamicObject acc = ExtRecordServiceHelper.getAccount(accnumber);
            if(acc != null){
                setAccountValue(acc);
            }
        }
    }

    /**
     * Copies contract-level details onto the form, with the payee name read through the nested
     * peyeename reference.
     */
    private void setContractValue(DynamicObject contract){
        if(contract != null){
            getModel().setValue("correlation",contract.getString("relatetrader"));
            getModel().setValue("contractnumber",contract.getString("billno"));
            getModel().setValue("qdhtrq",contract.get("qdhtrq"));
            getModel().setValue("htzxqsrq",contract.get("htzxqsrq"));
            getModel().setValue("htzxzzrq",contract.get("htzxzzrq"));
            getModel().setValue("contractcurrency",contract.get("contractcurrency"));
            getModel().setValue("contractamount",contract.get("contractamount"));
            getModel().setValue("payeename",contract.get("peyeename.name"));
        }
    }

    /**
     * Copies the payment details of one account, with the current payment amount taken from its
     * sjfkjeyb field.
     */
    private void setAccountValue(DynamicObject acc){
        if(acc != null){
            getModel().setValue("collectionbank",acc.getString("collectionbank"));
            getModel().setValue("collectionaccount",acc.getString("collectionaccount"));
            getModel().setValue("currentpaymentamount",acc.get("sjfkjeyb"));
            getModel().setValue("paymentcurrency",acc.get("paymentcurrency"));
            getModel().setValue("paydate",acc.get("paydate"));
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Object source = evt.getSource();
        String key = ((Control) source).getKey();
        // The account number is chosen from a list instead of being typed, and both an
        // organization and a contract must be set before the list opens.
        if (StringUtils.equalsIgnoreCase(key, "accnumber")) {
            Object org = getModel().getValue("org");
            if (Objects.isNull(org)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择税务组织", "PaymentAccountPlugin_0", "taxc-tam"));
                return;
            }
            DynamicObject contract =(DynamicObject) getModel().getValue("contract");
            if (contract == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("！请先选择合同名称", "ExtRecordFormPlugin_1", "taxc-tcnfep"));
                return;
            }
            // A record number counts as blank if it is a single space, empty or null, so accounts
            // already recorded are left out.
            QFilter recordnumberFilter = new QFilter("recordnumber", "=", " ").or(new QFilter("recordnumber", "=", "")).or(new QFilter("recordnumber", "=", null));
            QFilter contractFilter = new QFilter("contractname.contractname", "=", contract.getString("contractname"));
            QFilter orgFilter = new QFilter("org", "=", ((DynamicObject) org).get("id"));
            // 传递的美元折合币种大于50000才有效
            QFilter usdCurrentPaymentAmountFilter = new QFilter("usdcurrentpaymentamount", ">", BigDecimal.valueOf(50000L));

            ListShowParameter listShowParameter = ExtRecordServiceHelper.getPayaccountListShowParameter(Arrays.asList(recordnumberFilter, contractFilter,orgFilter,usdCurrentPaymentAmountFilter));
            // The action id "accnumber" routes the list's close event to the matching branch in
            // closedCallBack.
            CloseCallBack closeCallBack = new CloseCallBack(this, "accnumber");
            listShowParameter.setCloseCallBack(closeCallBack);
            this.getView().showForm(listShowParameter);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate operate = (FormOperate) args.getSource();
        // Only save and submit are guarded, so other operations go ahead even for a contract that
        // already has a record.
        if ("save".equals(operate.getOperateKey()) || "submit".equals(operate.getOperateKey())) {
            DynamicObject contract =(DynamicObject) getModel().getValue("contract");
            // A contract with a non-blank record number already has an external payment record, so
            // the operation is cancelled.
            if (contract != null &&StringUtil.isNotBlank(contract.getString("recordnumber"))) {
                this.getView().showTipNotification(ResManager.loadKDString("此合同已存在对外支付备案号，请勿重复生成支付备案台账。", "ExtRecordFormPlugin_0",
                        "taxc-tcnfep",new Object[0]));
                args.setCancel(true);
                return;
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if (StringUtils.equalsIgnoreCase(actionId, "accnumber")) {
            ListSelectedRowCollection listDatas = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            // Only the first selected row is used, and a null or empty selection leaves accnumber
            // unchanged.
            if(!ObjectUtils.isEmpty(listDatas) && listDatas.size() >0){
                this.getModel().setValue("accnumber", listDatas.get(0).getBillNo());
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String name = evt.getProperty().getName();
        if ("contract".equals(name)) {
            Object org = getModel().getValue("org");
            // The F7 is cancelled until an organization is chosen, because the org filter below
            // needs its id.
            if (Objects.isNull(org)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择税务组织", "PaymentAccountPlugin_0", "taxc-tam"));
                evt.setCancel(true);
                return;
            }
            QFilter orgFilter = new QFilter("org", "=", ((DynamicObject) org).get("id"));
            // This uses the same blank-record-number test as the account list, so the picker
            // offers only contracts that the save guard will accept.
            QFilter recordnumberFilter = new QFilter("recordnumber", "=", " ").or(new QFilter("recordnumber", "=", "")).or(new QFilter("recordnumber", "=", null));
            ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
            formShowParameter.getListFilterParameter().getQFilters().add(orgFilter);
            formShowParameter.getListFilterParameter().getQFilters().add(recordnumberFilter);
        }

    }
}
