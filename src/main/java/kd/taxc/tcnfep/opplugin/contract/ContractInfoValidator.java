/*
 * Checks each contract on save or submit. The tax organization must be valid. A contract with
 * sfqbjwlw switched on may not name a location in the country with id 1000001. The payment amounts
 * on the entry rows must add up to the contract total. Each entity is checked on its own: errors
 * are attached to that entity and the loop moves on to the next one. The location check reads the
 * country of the chosen division from bd_admindivision.
 */
package kd.taxc.tcnfep.opplugin.contract;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;

import org.apache.commons.lang.StringUtils;

public class ContractInfoValidator extends AbstractValidator {
    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject org = (DynamicObject) dataEntity.getValue("org");
            // A missing org skips the organization lookup and goes straight to the field checks.
            // An org that fails isTaxcMainByOrgId gets only the error in the else branch and none
            // of the field checks.
            if (org == null || TaxcMainDataServiceHelper.isTaxcMainByOrgId(org.getLong("id")).isSuccess()) {
                //如果打开全部境外劳务，业务或劳务地点地址不能是境内
                Boolean sfqbjwlw = (Boolean) dataEntity.getValue("sfqbjwlw");
                if (sfqbjwlw) {
                    String zyhlwdd = (String) dataEntity.getValue("zyhlwdd");
                    // zyhlwdd holds an administrative-division id as text, and a non-numeric value
                    // makes Long.parseLong throw.
                    if (StringUtils.isNotBlank(zyhlwdd)) {
                        DynamicObject theAdm = QueryServiceHelper.queryOne("bd_admindivision", "country.id as country,fullname as name", new QFilter[]{
                                new QFilter("id", "=", Long.parseLong(zyhlwdd))
                        });
                        // The location error fires only when the division's country id is 1000001
                        // and zhzyhlwrs also equals Integer 0.
                        if (theAdm != null
                                //是中国
                                && theAdm.getLong("country") == 1000001L) {
                            Object zhzyhlwrs = dataEntity.getValue("zhzyhlwrs");
                            if (zhzyhlwrs.equals(0)) {
                                addErrorMessage(dataEntity, ResManager.loadKDString("全部境外劳务开关打开后，“业务或劳务地点”不得选择为中国境内。",
                                        "ContractInfoValidator_1", "taxc-tcnfep", new Object[0]));
                                // continue skips the payment-total check, so a contract that fails
                                // here gets only the location message.
                                continue;
                            }
                        }
                    }
                }
                //付款金额的合计值需与合同总金额一致，提示：【付款金额】的合计值应等于合同信息-【合同总金额】
                BigDecimal contractamount = (BigDecimal) dataEntity.getValue("contractamount");
                DynamicObjectCollection entryentity = (DynamicObjectCollection) dataEntity.getValue("entryentity");
                // With no entry rows the total check is skipped entirely.
                if (!entryentity.isEmpty()) {
                    BigDecimal fkjeHj = entryentity.stream().map(d -> d.getBigDecimal("fkje")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                    // compareTo ignores scale, so rows of 30.00 and 70 sum to 100.00 and match a
                    // contract amount of 100.
                    if (fkjeHj.compareTo(contractamount) != 0) {
                        addErrorMessage(dataEntity, ResManager.loadKDString("【付款金额】的合计值应等于合同信息-【合同总金额】",
                                "ContractInfoValidator_0", "taxc-tcnfep", new Object[0]));
                    }
                }
            } else {
                addErrorMessage(dataEntity, ResManager.loadKDString("当前税务组织未审核或不可用，无法执行当前操作。",
                        "ContractInfoValidator_2", "taxc-tcnfep", new Object[0]));
            }
        }
    }

}
