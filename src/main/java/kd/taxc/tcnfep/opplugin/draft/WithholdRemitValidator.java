/*
 * Validates withholding drafts on save. After the tax organization check, it requires three
 * things: the entered tax total stays within 5 of the sum of the two tax amounts, the contract's
 * payee matches the chosen payee, and any chosen treaty is one the payee enjoys in the tax period.
 * A failed total check stops the other checks for that draft, while the payee and treaty checks
 * may both report. Treaty eligibility comes from WithholdRemitHelper.findFitTreaty.
 */
package kd.taxc.tcnfep.opplugin.draft;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.tcnfep.business.draft.WithholdRemitHelper;

/**
 * @Description 涉外草稿保存校验
 */

public class WithholdRemitValidator extends AbstractValidator {


    /**
     * This is the allowed absolute gap between yfsjhj and the sum of yfse_qysds and yfse_zzs; a
     * gap equal to it still passes.
     */
    private static final BigDecimal CALIBRATION_VALUE = new BigDecimal(5);

    @Override
    public void validate() {
        for (ExtendedDataEntity entity : this.dataEntities) {
            DynamicObject dynamicObject = entity.getDataEntity();
            DynamicObject org = dynamicObject.getDynamicObject("org");
            if (org == null || TaxcMainDataServiceHelper.isTaxcMainByOrgId(org.getLong("id")).isSuccess()) {
                // 检验所税费的输入是否正确
                BigDecimal yfsjhj = (BigDecimal) entity.getValue("yfsjhj");
                BigDecimal yfse_qysds = (BigDecimal) entity.getValue("yfse_qysds");
                BigDecimal yfse_zzs = (BigDecimal) entity.getValue("yfse_zzs");
                BigDecimal total = BigDecimalUtil.addObject(yfse_qysds, yfse_zzs);
                // For example, 100 + 60 = 160: a yfsjhj of 165 passes because the gap of 5 is not
                // greater than 5, while 166 fails.
                if (BigDecimalUtil.subtractObject(yfsjhj, total).abs().compareTo(CALIBRATION_VALUE) > 0) {
                    addFatalErrorMessage(entity, ResManager.loadKDString("【税金合计】修改后值不得的超过原值的正负5", "WithholdRemitValidator_1", "taxc-tcnfep", new Object[0]));
                } else {
                    // 检验合同与提供商是否一致
                    DynamicObject contract = dynamicObject.getDynamicObject("contract");
                    DynamicObject payee = dynamicObject.getDynamicObject("payee");

                    // The payee match is checked only when both contract and payee are set.
                    if (contract != null && payee != null) {
                        // A contract with no payee set matches no payee.
                        if (contract.getLong("peyeename.id") != payee.getLong("id")) {
                            addFatalErrorMessage(entity, ResManager.loadKDString("供应商名称与合同编号不符", "WithholdRemitValidator_3", "taxc-tcnfep", new Object[0]));
                        }
                    }
                    // 检验供应商在所属期内是否享受所选税收协定
                    Date skssqq = dynamicObject.getDate("skssqq");
                    Date skssqz = dynamicObject.getDate("skssqz");
                    DynamicObject treatyname = dynamicObject.getDynamicObject("treatyname");
                    DynamicObject treatyagreement = dynamicObject.getDynamicObject("treatyagreement");
                    // The period end goes through DateUtils.getDayFirst before the lookup, and a
                    // null end is passed on as null.
                    List<DynamicObject> collect = WithholdRemitHelper.findFitTreaty(payee, skssqq, skssqz == null ? null : DateUtils.getDayFirst(skssqz));
                    // Fails when a chosen treaty name, or a chosen treaty agreement, is absent
                    // from every fitting treaty row. An unset field is not checked, and a missing
                    // payee skips the whole check.
                    if (payee != null && ((treatyname != null && !collect.stream().anyMatch(a -> treatyname.getLong("id") == a.getLong("treatyname.id"))) ||
                            (treatyagreement != null && !collect.stream().anyMatch(a -> treatyagreement.getLong("id") == a.getLong("treatyagreement.id"))))) {
                        addFatalErrorMessage(entity, String.format(ResManager.loadKDString("供应商%s在本期间内不享受此税收协定，请在[基础设置]→[供应商]里再次确认。", "WithholdRemitValidator_5", "taxc-tcnfep", new Object[0]), payee.getString("name")));
                    }
                }
            } else {
                // Unlike the fatal errors above, an invalid organization is reported with
                // addErrorMessage.
                addErrorMessage(entity, ResManager.loadKDString("当前税务组织未审核或不可用，无法执行当前操作。", "WithholdRemitValidator_4", "taxc-tcnfep", new Object[0]));
            }
        }
    }

}
