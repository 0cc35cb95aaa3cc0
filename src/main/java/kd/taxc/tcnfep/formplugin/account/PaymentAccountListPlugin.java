/*
 * List plugin for the outbound payment ledger that narrows the visible columns, guards two list
 * operations and opens linked bills. Before columns are built, an optional ShowFilter parameter
 * trims them. The newrecord operation checks the selected ledger and its contract, then opens a
 * new outbound payment record form. The createdraft operation requires exactly one ledger with no
 * draft yet, then opens a prefilled withholding draft through createDraft. Hyperlinks on
 * recordnumber and draftnumber open the linked bill in edit mode, and a Yes on the newrecord
 * confirm box updates the existing record before opening it.
 */
package kd.taxc.tcnfep.formplugin.account;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.taxc.tcnfep.business.draft.ExtRecordServiceHelper;
import kd.taxc.tcnfep.business.draft.WithholdRemitHelper;

import org.apache.commons.lang3.ObjectUtils;

public class PaymentAccountListPlugin  extends AbstractListPlugin {
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // ShowFilter is read as a List of list field keys, and when it is missing or empty every
        // column is kept. Otherwise columns keep their original order, so a filter of billno and
        // recordnumber yields just those two columns, and a key with no matching column is
        // ignored.
        List showFilter = (List) customParams.get("ShowFilter");
        if (!ObjectUtils.isEmpty(showFilter)) {
            List<IListColumn> listColumns = args.getListColumns();
            List<IListColumn> columns = listColumns.stream().filter(e -> showFilter.contains(e.getListFieldKey()))
                    .collect(Collectors.toList());
            args.setListColumns(columns);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        ListSelectedRowCollection selectedRows = args.getListSelectedData();
        FormOperate operate = (FormOperate) args.getSource();
        // 生成对外支付备案
        if ("newrecord".equals(operate.getOperateKey())){
            // 校验
            if (ObjectUtils.isNotEmpty(selectedRows) && selectedRows.size() > 1) {
                // Only a single selected ledger can produce a record; with nothing selected
                // neither branch runs and the operation is not cancelled here.
                args.setCancel(true);
                getView().showTipNotification(ResManager.loadKDString("请选择一条数据。", "PaymentAccountListPlugin_8", "taxc-tcnfep", new Object[0]));
            }else if (ObjectUtils.isNotEmpty(selectedRows) && selectedRows.size() == 1){
                // 查询对应数据
                DynamicObject account = ExtRecordServiceHelper.queryAccount(selectedRows.get(0).getPrimaryKeyValue());
                // If the ledger or its contractname contract cannot be found, every check below is
                // skipped without a message and the operation is not cancelled.
                DynamicObject contract = account != null ? (DynamicObject) account.get("contractname") : null;
                if (contract != null) {
                    // 合同维度：是否已生成对外支付备案
                    if (StringUtils.isNotBlank(contract.getString("recordnumber"))) {
                        // A record number on the contract takes priority over every ledger-level
                        // check that follows.
                        args.setCancel(true);
                        getView().showTipNotification(ResManager.loadKDString("此合同已办理对外支付备案，无需再次生成备案。", "PaymentAccountListPlugin_1", "taxc-tcnfep", new Object[0]));
                    } else {
                        // The ledger's own billstatus must be exactly C before its amount is
                        // looked at.
                        if (!account.getString("billstatus").equals("C")) {
                            // a. 显示操作失败，仅支持已审核的对外支付台账生成对外支付备案。
                            args.setCancel(true);
                            getView().showErrorNotification(ResManager.loadKDString("仅支持已审核的对外支付台账生成对外支付备案。", "PaymentAccountListPlugin_3", "taxc-tcnfep", new Object[0]));
                        } else if (BigDecimal.valueOf(50000).compareTo(account.getBigDecimal("sjfkjemy")) >= 0) {
                            // b. 显示操作中断，“实际付款金额（美元）”小于等于5万美元，无需生成对外支付备案。
                            getView().showTipNotification(ResManager.loadKDString("“实际付款金额（美元）”小于等于5万美元，无需生成对外支付备案。", "PaymentAccountListPlugin_10", "taxc-tcnfep", new Object[0]));
                            // The test is 50000 >= sjfkjemy, so the limit itself is refused:
                            // 50000.00 stops here while 50000.01 goes on to the next check.
                            args.setCancel(true);
                            return;
                        } else if (StringUtils.isNotBlank(account.getString("recordnumber"))) {
                            // c. 显示操作中断，此合同已生成支付备案，可点击“支付备案单据编号”查看。
                            getView().showTipNotification(ResManager.loadKDString("此合同已生成支付备案，可点击“支付备案单据编号”查看。", "PaymentAccountListPlugin_7", "taxc-tcnfep", new Object[0]));
                            // Here the contract has no record number but the ledger does, so the
                            // user is pointed to the ledger's record hyperlink instead of creating
                            // another one.
                            args.setCancel(true);
                        } else {
                            // 打开新的对外支付备案
                            Map<String, Object> customParams = new HashMap<>(16);
                            BillShowParameter param = new BillShowParameter();
                            // The new record form gets the ledger's primary key, its main org id
                            // and the fixed source value paymentaccount as custom parameters; the
                            // operation is not cancelled in this branch.
                            customParams.put("id", selectedRows.get(0).getPrimaryKeyValue());
                            customParams.put("orgid", selectedRows.get(0).getMainOrgId());
                            customParams.put("source", "paymentaccount");
                            param.setFormId("tcnfep_ext_record");
                            param.setCustomParams(customParams);
                            param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                            getView().showForm(param);
                        }
                    }
                }
            }
        }else if ("createdraft".equals(operate.getOperateKey())){
            //　生成代扣代缴底稿
            // 校验
            if (ObjectUtils.isEmpty(selectedRows)) {
                // Unlike newrecord, createdraft refuses an empty selection and reports multiple
                // rows with its own message, so exactly one row reaches the lookup below.
                args.setCancel(true);
                getView().showTipNotification(ResManager.loadKDString("请选择一条数据。", "PaymentAccountListPlugin_8", "taxc-tcnfep", new Object[0]));
                return;
            }
            if (selectedRows.size() > 1) {
                args.setCancel(true);
                getView().showTipNotification(ResManager.loadKDString("请选择一条数据，您当前选择了多条数据。", "PaymentAccountListPlugin_0", "taxc-tcnfep", new Object[0]));
                return;
            }
            DynamicObject account = ExtRecordServiceHelper.queryAccount(selectedRows.get(0).getPrimaryKeyValue());
            // A non-blank draftnumber means a draft already exists; the single space left once the
            // draft is deleted counts as none. A null account skips this check and is handed
            // straight to createDraft.
            if (!Objects.isNull(account) && StringUtils.isNotBlank(account.getString("draftnumber"))) {
                args.setCancel(true);
                getView().showTipNotification(ResManager.loadKDString("此台账已生成底稿，请勿重复生成。", "PaymentAccountListPlugin_6", "taxc-tcnfep", new Object[0]));
                return;
            }
            // The operation is left uncancelled on this path, so the draft form opens and the
            // operation carries on.
            createDraft(account);
        }


    }

    /**
     * Opens a new withholding draft prefilled from the ledger: org, contract, payee, related-party
     * flag, period, amount and currency. Each base-data field read here (org, contractname,
     * paymentcurrency) must be set on the account; a contract with no payee leaves the payee empty.
     */
    public void createDraft(DynamicObject account) {

        BillShowParameter param = new BillShowParameter();
        param.setFormId("tcnfep_withhold_remit");
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        Map<String, Object> customParams = new HashMap<String, Object>(16);
        customParams.put("source", "tcnfep_ext_payment_acc_createdraft");
        customParams.put("org", account.getDynamicObject("org").getLong("id"));
        customParams.put("contract", account.getDynamicObject("contractname").getLong("id"));
        customParams.put("payaccountnumber",account.getString("billno"));
        // Payee and related-party flag are read from the contract through its peyeename reference
        // and relatetrader field, so both follow the contract as currently stored.
        customParams.put("payee", account.getDynamicObject("contractname").getLong("peyeename.id"));
        customParams.put("isrelatedparty", account.getDynamicObject("contractname").getBoolean("relatetrader"));
        customParams.put("skssqq", account.getDate("startdate"));
        customParams.put("skssqz", account.getDate("enddate"));
        customParams.put("sqfkjewb", account.getBigDecimal("currentpaymentamount"));
        customParams.put("paymentcurrency", account.getDynamicObject("paymentcurrency").getLong("id"));
        // A payment currency numbered CNY fixes the rate at exactly 1, as no conversion is needed.
        // For any other currency, such as USD, payrate is passed as null and the draft gets no
        // prefilled rate.
        customParams.put("payrate", "CNY".equals(account.getDynamicObject("paymentcurrency").getString("number")) ? BigDecimal.ONE : null);
        param.setCustomParams(customParams);
        this.getView().showForm(param);
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // The clicked row comes from the list control's current selection, and its primary key
        // drives both lookups below.
        BillList list =  (BillList)args.getHyperLinkClickEvent().getSource();
        ListSelectedRow currentSelectedRowInfo = list.getCurrentSelectedRowInfo();
        Object pkid = currentSelectedRowInfo.getPrimaryKeyValue();
        if (args.getFieldName().equals("recordnumber")){
            // 打开对外支付备案，不存在则提示
            args.setCancel(true);
            // ExtRecordServiceHelper.getRecord resolves the record from the ledger; a null result
            // gives the missing-data tip instead of opening a form.
            DynamicObject account = ExtRecordServiceHelper.queryAccount(pkid);
            DynamicObject record = ExtRecordServiceHelper.getRecord(account);
            if (record == null) {
                getView().showTipNotification(ResManager.loadKDString("您要读取的对外支付备案数据在系统中不存在，可能已经被删除。", "PaymentAccountListPlugin_2", "taxc-tcnfep", new Object[0]));
                return;
            }
            // The record opens in edit mode on a new tab, with its id passed both as the pkId and
            // as the pkid custom parameter.
            BillShowParameter billparam = new BillShowParameter();
            Map<String, Object> customParams = new HashMap<>();
            customParams.put("pkid", record.get("id"));
            billparam.setCustomParams(customParams);
            billparam.setFormId("tcnfep_ext_record");
            billparam.setPkId(record.get("id"));
            billparam.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            billparam.setBillStatus(BillOperationStatus.EDIT);
            billparam.setStatus(OperationStatus.EDIT);
            getView().showForm(billparam);
        }
        else if ("draftnumber".equals(args.getFieldName())){
            args.setCancel(true);
            DynamicObject account = ExtRecordServiceHelper.queryAccount(pkid);
            // The draft is found by the bill number stored in the ledger's draftnumber field, not
            // by id.
            DynamicObject draft = WithholdRemitHelper.queryDraftByBillno(account.getString("draftnumber"));
            if (draft==null){
                getView().showTipNotification(ResManager.loadKDString("您要读取的代扣代缴底稿数据在系统中不存在，可能已经被删除。", "PaymentAccountListPlugin_9", "taxc-tcnfep", new Object[0]));
                return;
            }
            BillShowParameter billparam = new BillShowParameter();
            billparam.setFormId("tcnfep_withhold_remit");
            billparam.setPkId(draft.get("id"));
            billparam.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            billparam.setBillStatus(BillOperationStatus.EDIT);
            billparam.setStatus(OperationStatus.EDIT);
            getView().showForm(billparam);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Only a Yes answer to a message box with callback id newrecord is handled; any other
        // callback or answer is ignored.
        if ("newrecord".equals(messageBoxClosedEvent.getCallBackId()) &&
                messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
            // The ledger comes from the first selected row of billlistap, so that selection must
            // still be in place when the box closes.
            BillList billlist  = (BillList) this.getControl("billlistap");
            ListSelectedRowCollection list = billlist.getSelectedRows();
            DynamicObject account = ExtRecordServiceHelper.queryAccount(list.get(0).getPrimaryKeyValue());
            // The record must exist, because its id is read after
            // ExtRecordServiceHelper.updateRecord without a null check.
            DynamicObject record = ExtRecordServiceHelper.getRecord(account);
            // 查询其他台账并自动带出
            ExtRecordServiceHelper.updateRecord(account, record);
            //打开对外支付备案表单
            BillShowParameter billparam = new BillShowParameter();
            Map<String, Object> customParams = new HashMap<>();
            customParams.put("pkid", record.get("id"));
            billparam.setCustomParams(customParams);
            billparam.setFormId("tcnfep_ext_record");
            billparam.setPkId(record.get("id"));
            billparam.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            billparam.setBillStatus(BillOperationStatus.EDIT);
            billparam.setStatus(OperationStatus.EDIT);
            getView().showForm(billparam);
        }
    }


}
