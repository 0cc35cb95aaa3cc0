/*
 * Filters and completes imported payment account rows before they are saved. beforeSave first
 * looks up the tax record numbers of every row in one batch. It then drops, with a logged failure,
 * each row whose contract is not an audited contract or whose tax record number does not match the
 * one found for that contract. save marks the remaining rows as audited imports and computes their
 * USD payment amount.
 */
package kd.taxc.tcnfep.opplugin.account;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tcnfep.business.draft.ExtRecordServiceHelper;

public class PaymentAccountImportOp extends BatchImportPlugin {

    @Override
    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
        // Rows without data or with a blank taxrecordnumber are left out of the lookup.
        List<String> taxrecordnumberList = billdatas.stream().filter(a -> a.getData() != null && StringUtils.isNotBlank(a.getData().getString("taxrecordnumber")))
                .map(a -> a.getData().getString("taxrecordnumber")).collect(Collectors.toList());
        Map<String, String> existTaxrecordnumberMap = ExtRecordServiceHelper.getTaxRecordNumbers(taxrecordnumberList);
        Iterator<ImportBillData> iterator = billdatas.iterator();
        while (iterator.hasNext()){
            ImportBillData data = iterator.next();
            // The start index ties each log message to the row in the import source.
            Integer index = data.getStartIndex();
            // A row without a contractname object has no bill number and fails as a missing contract.
            JSONObject contract = data.getData().getJSONObject("contractname");
            String billno = contract == null ? null : contract.getString("billno");
            String taxrecordnumber = data.getData().getString("taxrecordnumber");

            boolean exsit = exsitContract(billno);
            if(!exsit){
                logger.log(index, String.format(ResManager.loadKDString("不存在已审核合同编码为：%s 的合同，请重新确认！", "PaymentAccountImportOp_0", "taxc-tcnfep"), billno)).fail();
                // Rows are removed through the iterator, so only valid rows reach super.beforeSave
                // and save.
                iterator.remove();
                continue;
            }else {
                // A blank number passes, and otherwise it must equal the value mapped to the
                // contract's bill number. For example, if the map holds A→X, a row for contract A
                // with X is kept, while a row with Y or for a contract absent from the map fails.
                if (StringUtils.isNotBlank(taxrecordnumber)
                        &&(existTaxrecordnumberMap.get(billno) == null
                        || (existTaxrecordnumberMap.get(billno) != null && !existTaxrecordnumberMap.get(billno).equals(taxrecordnumber))
                )) {
                    logger.log(index, String.format(ResManager.loadKDString("“支付备案表编号（税局）”未在【对外支付税务备案表】中找到，请确认系统中是否已保存《对外支付税务备案表》。", "PaymentAccountImportOp_1", "taxc-tcnfep"), billno)).fail();
                    iterator.remove();
                }
            }
        }

        super.beforeSave(billdatas, logger);
    }

    @Override
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        rowdatas.forEach(e->{
            e.getData().put("datasource", "1");
            // Imported rows are saved straight as status "C" with the current user and time as
            // auditor, which is the same status exsitContract requires of contracts.
            e.getData().put("billstatus", "C");
            e.getData().put("auditor_id", RequestContext.get().getCurrUserId());
            e.getData().put("auditdate", new Date());
            String currentpaymentamountStr = e.getData().getString("currentpaymentamount");
            // A missing rate is treated as "0", so a missing rate still passes the decimal check.
            String dollarexchangerateStr = e.getData().getString("dollarexchangerate") == null ? "0" :e.getData().getString("dollarexchangerate");
            // Neither value is converted when the amount is missing or either one is not a plain
            // decimal, so usdcurrentpaymentamount is then left unset.
            if(currentpaymentamountStr != null && currentpaymentamountStr.matches("[-+]?\\d+(?:\\.\\d+)?") && dollarexchangerateStr.matches("[-+]?\\d+(?:\\.\\d+)?")){
                BigDecimal currentpaymentamount = e.getData().getBigDecimal("currentpaymentamount");
                BigDecimal dollarexchangerate = e.getData().getBigDecimal("dollarexchangerate");
                dollarexchangerate = dollarexchangerate == null ? BigDecimal.ZERO : dollarexchangerate;
                // For example, 100.25 × 0.1 = 10.025, which rounds half-up to 10.03. A missing
                // rate gives 0.00, and the "0" is written back as the rate.
                e.getData().put("usdcurrentpaymentamount",currentpaymentamount.multiply(dollarexchangerate).setScale(2, BigDecimal.ROUND_HALF_UP));
                e.getData().put("dollarexchangerate",dollarexchangerateStr);
            }
        });
        return super.save(rowdatas, logger);
    }

    private boolean exsitContract(String billno){
        // A contract counts only if a contract with this bill number is in status "C".
        return QueryServiceHelper.exists("tcnfep_contract_info",new QFilter[]{new QFilter("billno", "=", billno).and( "billstatus", "=", "C")});

    }

}
