/*
 * Bill form plugin for one outbound payment ledger that sets default dates, restricts contract
 * selection, copies contract details and derives the USD amount. A new bill gets enddate from
 * DateUtils.getLastMaxMonthDate, and both new and loaded bills then lock or unlock the actual
 * amount and USD rate fields. Changing the contract copies bank, account, currency and record
 * number from it. Changing the amount or the rate recomputes sjfkjemy, which the ledger list
 * compares with 50000 before creating a record.
 */
package kd.taxc.tcnfep.formplugin.account;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.license.plugin.common.AbstractLicenseCheckBillPlugin;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;

public class PaymentAccountPlugin extends AbstractLicenseCheckBillPlugin implements BeforeF7SelectListener {
    @Override
    public void registerListener(EventObject e) {
        // Only contractname gets the F7 listener, so beforeF7Select is reached from this plugin
        // for that field alone.
        BasedataEdit tablefield = (BasedataEdit) this.getControl("contractname");
        tablefield.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // 设置默认所属期间
        Date preEndMonth = DateUtils.getLastMaxMonthDate();
        getModel().setValue("enddate", preEndMonth);
        // 起始日期为结束日期所在月的第一天
        Date preStartMonth = DateUtils.getFirstDateOfMonth(preEndMonth);
        getModel().setValue("startdate", preStartMonth);
        setEnable();
    }

    @Override
    public void afterLoadData(EventObject e) {
        setEnable();
    }

    // 仅当关联底稿已审核时可编辑实际付款金额及美元汇率
    private void setEnable(){
        DynamicObject dataEntity = getModel().getDataEntity();
        String draftnumber = dataEntity.getString("draftnumber");
        // The check looks for a tcnfep_withhold_remit bill whose billno equals this ledger's
        // draftnumber and whose billstatus is C; if none exists, both fields are disabled. It runs
        // only on create and load, so a draft audited while the ledger is open takes effect after
        // a reload.
        QFilter q1 = new QFilter("billno", "=", draftnumber);
        QFilter q2 = new QFilter("billstatus", "=", "C");
        boolean existAuditDraft = QueryServiceHelper.exists("tcnfep_withhold_remit", new QFilter[]{q1, q2});
        getView().setEnable(existAuditDraft,"sjfkjeyb","dollarexchangerate");
    }

    // 按税务组织及支付日期过滤可选合同
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String name = evt.getProperty().getName();
        // 合同须属于当前税务组织，且签订日期不晚于支付日期
        if ("contractname".equals(name)) {
            // The contract list is limited to the selected org's id, so an empty org cancels the
            // lookup before any filter is built.
            Object org = getModel().getValue("org");
            if (Objects.isNull(org)) {
                getView().showTipNotification(ResManager.loadKDString("请先选择税务组织","PaymentAccountPlugin_0", "taxc-tam", new Object[0]));
                evt.setCancel(true);
                return;
            }
          QFilter orgFilter = new QFilter("org", "=", ((DynamicObject) org).get("id"));
            ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
            formShowParameter.getListFilterParameter().getQFilters().add(orgFilter);
            // With a paydate on the 15th, only contracts whose qdhtrq is on or before the 15th
            // remain; with no paydate, every contract of the org is listed.
            Object paydate = getModel().getValue("paydate");
            if (Objects.nonNull(paydate)) {
                QFilter paydateFilter = new QFilter("qdhtrq", "<=", paydate);
                formShowParameter.getListFilterParameter().getQFilters().add(paydateFilter);
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // 携带信息
        String name = e.getProperty().getName();
        // 合同名称
        Object contract = getModel().getValue("contractname");
        if ("contractname".equals(name)) {
            if (Objects.nonNull(contract)) {
                // 收款银行，收款银行账号，支付币种，备案编号
                getModel().setValue("collectionbank", ((DynamicObject) contract).get("providerbankname"));
                getModel().setValue("collectionaccount", ((DynamicObject) contract).get("providerbankacc"));
                getModel().setValue("paymentcurrency", ((DynamicObject) contract).get("contractcurrency"));
                getModel().setValue("taxrecordnumber", ((DynamicObject) contract).get("recordnumber"));
            } else {
                // Clearing the contract resets only taxrecordnumber; bank, account and currency
                // keep the values copied from the previous contract.
                getModel().setValue("taxrecordnumber", "");
            }
        } else if ("dollarexchangerate".equals(name) || "sjfkjeyb".equals(name)) {
            // “实际付款金额”或“美元汇率”修改时重算“实际付款金额（美元）” = “实际付款金额”x“美元汇率”
            calSjfkjemy();
        }

    }

    // 计算实际支付金额(美元)
    private void calSjfkjemy() {
        DynamicObject dataEntity = getModel().getDataEntity();
        BigDecimal sjfkjeyb = dataEntity.getBigDecimal("sjfkjeyb");
        BigDecimal dollarexchangerate = dataEntity.getBigDecimal("dollarexchangerate");
        // sjfkjemy is the product of the actual amount and the USD rate, for example 100000 at
        // 0.14 gives 14000.
        BigDecimal sjfkjemy = BigDecimalUtil.multiplyObject(sjfkjeyb, dollarexchangerate, 2, 4);
        getModel().setValue("sjfkjemy", sjfkjemy);
    }
}
