/*
 * Works out withholding amounts by choosing a text formula from a lookup table, filling its
 * variables with numbers and evaluating it with FelService. getExpression builds the key from the
 * tax type and flags and decides whether the hd-, discount- or combined prefix applies. Each of
 * the three calclate methods fixes the tax type and passes the chosen formula to calculateAmount,
 * which substitutes the values. The remaining methods query withholding drafts and select a
 * payee's treaty entries whose dates cover a withholding period.
 */
package kd.taxc.tcnfep.business.draft;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxsupplier.TaxSupplierDataServiceHelper;
import kd.taxc.bdtaxr.common.refactor.formula.cal.FelService;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.metadata.MetadataUtil;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

public class WithholdRemitHelper {

    /**
     * Formula texts use the variable names jsjc, sqfkje, zzsl, qysdsl, hdlrl and discountrate,
     * which calculateAmount replaces with values before evaluation.
     */
    private static final String EXP_ZZS_1= "jsjc/(1-qysdsl)";
    private static final String EXP_ZZS_2= "jsjc/(1+zzsl)";
    private static final String EXP_ZZS_11= "jsjc*zzsl";
    private static final String EXP_ZZS_3= "jsjc";
    private static final String EXP_ZZS_4= "jsjc/(1-zzsl)*zzsl";
    private static final String EXP_ZZS_5= "jsjc/(1-hdlrl*qysdsl)";
    private static final String EXP_ZZS_6= "jsjc/(1-discountrate)";
    private static final String EXP_ZZS_9= "jsjc/(1+zzsl-qysdsl)";
    private static final String EXP_ZZS_10= "jsjc/(1+zzsl-hdlrl*qysdsl)";
    private static final String EXP_QYSDS_1= "jsjc/(1-qysdsl)*qysdsl";
    private static final String EXP_QYSDS_2= "jsjc/(1+zzsl)*qysdsl";
    private static final String EXP_QYSDS_3= "jsjc*qysdsl";
    private static final String EXP_QYSDS_4= "jsjc/(1+zzsl-qysdsl)*qysdsl";
    private static final String EXP_QYSDS_5= "jsjc/(1-hdlrl*qysdsl)*hdlrl*qysdsl";
    private static final String EXP_QYSDS_6= "jsjc/(1+zzsl)*qysdsl*hdlrl";
    private static final String EXP_QYSDS_7= "jsjc/(1-discountrate)*discountrate";
    private static final String EXP_QYSDS_8= "jsjc/(1+zzsl)*discountrate";
    private static final String EXP_QYSDS_9= "jsjc*discountrate";
    private static final String EXP_QYSDS_10= "jsjc/(1-qysdsl)/(1+zzsl)*discountrate";
    private static final String EXP_QYSDS_12=  "jsjc*hdlrl*qysdsl";
    private static final String EXP_QYSDS_13=  "jsjc/(1+zzsl-hdlrl*qysdsl)*qysdsl*hdlrl";
    /**
     * An empty formula makes calculateAmount return null. Because its key exists, getExpression
     * does not fall back to the plain key for it.
     */
    private static final String EXP_QYSDS_14=  "";
    private static final String EXP_QYSDS_15=  "jsjc/(1+zzsl)*qysdsl*hdlrl*discountrate";
    private static final String EXP_QYSDS_16=  "jsjc*hdlrl*qysdsl*discountrate";
    private static final String EXP_QYSDS_17=  "";

    private static final String EXP_SBSR_1= "sqfkje";
    private static final String EXP_SBSR_2= "sqfkje/(1-qysdsl)";
    private static final String EXP_SBSR_3= "sqfkje/(1+zzsl)";
    private static final String EXP_SBSR_4= "sqfkje/(1-qysdsl)/(1+zzsl)";
    private static final String EXP_SBSR_5=  "sqfkje/(1-discountrate)";
    private static final String EXP_SBSR_6=  "sqfkje/(1-hdlrl*qysdsl)";

    /**
     * Key format: optional "hd-" or "discount-" prefixes, then
     * taxtype-needpayqysds-sfswzzcdzzs-sfswzzcdqysds, with Boolean.toString values. A missing
     * prefixed combination falls back to the one without the prefix; else to "", giving null.
     */
    private static final Map<String, String> formulaMap = new HashMap<>();
    static {
        // 增值税价外计税和含税的计算规则
        formulaMap.put("zzs-true-true-true", EXP_ZZS_1);
        formulaMap.put("zzs-true-false-false", EXP_ZZS_2);
        formulaMap.put("zzs-true-true-false", EXP_ZZS_3);
        formulaMap.put("zzs-true-false-true", EXP_ZZS_9);

        // With needpayqysds false, the zzs result depends only on sfswzzcdzzs: true gives jsjc
        // unchanged, and false divides jsjc by 1+zzsl.
        formulaMap.put("zzs-false-true-true", EXP_ZZS_3);
        formulaMap.put("zzs-false-true-false", EXP_ZZS_3);
        formulaMap.put("zzs-false-false-true", EXP_ZZS_2);
        formulaMap.put("zzs-false-false-false", EXP_ZZS_2);

        // 核定利润率影响
        formulaMap.put("hd-zzs-true-true-true", EXP_ZZS_5);
        // zzs has hd- entries only where needpayqysds is true, so other hd-zzs keys fall back to
        // the plain formula.
        formulaMap.put("hd-zzs-true-false-false", EXP_ZZS_2);
        formulaMap.put("hd-zzs-true-true-false", EXP_ZZS_3);
        formulaMap.put("hd-zzs-true-false-true", EXP_ZZS_10);

        // 折扣率影响
        formulaMap.put("discount-zzs-true-true-true", EXP_ZZS_6);
        formulaMap.put("discount-zzs-true-false-false", EXP_ZZS_2);
        formulaMap.put("discount-zzs-true-true-false", EXP_ZZS_3);
        formulaMap.put("discount-zzs-true-false-true", EXP_ZZS_9);

        // 企业所得税
        formulaMap.put("qysds-true-true-true", EXP_QYSDS_1);
        formulaMap.put("qysds-true-false-false", EXP_QYSDS_2);
        formulaMap.put("qysds-true-true-false", EXP_QYSDS_3);
        formulaMap.put("qysds-true-false-true", EXP_QYSDS_4);

        formulaMap.put("hd-qysds-true-true-true", EXP_QYSDS_5);
        formulaMap.put("hd-qysds-true-false-false", EXP_QYSDS_6);
        formulaMap.put("hd-qysds-true-true-false", EXP_QYSDS_12);
        formulaMap.put("hd-qysds-true-false-true", EXP_QYSDS_13);

        // In the combined qysds group, the true-true-true and true-false-true flag sets map to
        // empty formulas, so calclateQysds returns null for them.
        formulaMap.put("hd-discount-qysds-true-true-true", EXP_QYSDS_14);
        formulaMap.put("hd-discount-qysds-true-false-false", EXP_QYSDS_15);
        formulaMap.put("hd-discount-qysds-true-true-false", EXP_QYSDS_16);
        formulaMap.put("hd-discount-qysds-true-false-true", EXP_QYSDS_17);

        formulaMap.put("discount-qysds-true-true-true", EXP_QYSDS_7);
        formulaMap.put("discount-qysds-true-false-false", EXP_QYSDS_8);
        formulaMap.put("discount-qysds-true-true-false", EXP_QYSDS_9);
        formulaMap.put("discount-qysds-true-false-true", EXP_QYSDS_10);


        // 申报收入
        formulaMap.put("sbsr-true-true-true", EXP_SBSR_2);
        formulaMap.put("sbsr-true-false-false", EXP_SBSR_3);
        formulaMap.put("sbsr-true-true-false", EXP_SBSR_1);
        formulaMap.put("sbsr-true-false-true", EXP_SBSR_4);

        // For needpayqysds false, sbsr has entries only where sfswzzcdqysds is false. Keys ending
        // in true with that flag false therefore find no formula, even after the fallback, and the
        // amount is null.
        formulaMap.put("sbsr-false-true-false", EXP_SBSR_1);
        formulaMap.put("sbsr-false-false-false", EXP_SBSR_3);
        formulaMap.put("discount-sbsr-false-false-false", EXP_SBSR_3);
        formulaMap.put("discount-sbsr-false-true-false", EXP_SBSR_1);

        // hd- changes sbsr only when all three flags are true; every other hd-sbsr key falls back
        // to its plain entry.
        formulaMap.put("hd-sbsr-true-true-true", EXP_SBSR_6);
        formulaMap.put("discount-sbsr-true-true-true", EXP_SBSR_5);
        formulaMap.put("discount-sbsr-true-false-false", EXP_SBSR_3);
        formulaMap.put("discount-sbsr-true-true-false", EXP_SBSR_1);
        formulaMap.put("discount-sbsr-true-false-true", EXP_SBSR_4);
    }

    // 获取相应的表达式
    public static String getExpression(String taxtype, Boolean sfxsssxdyh, Boolean needpayqysds, Boolean sfswzzcdzzs, Boolean sfswzzcdqysds, BigDecimal hdlrl, BigDecimal discountrate) {
        // Example: qysds with needpayqysds true, sfswzzcdzzs false, sfswzzcdqysds true, hdlrl 0.1
        // and no discount gives hd-qysds-true-false-true, which maps to EXP_QYSDS_13.
        String key;
        String plainKey = String.format("%s-%s-%s-%s", taxtype, needpayqysds, sfswzzcdzzs, sfswzzcdqysds);
        // Only qysds with the sfxsssxdyh flag gets the combined profit-rate and discount key, and
        // only when hdlrl and discountrate are both > 0. A positive hdlrl always wins over
        // discount otherwise. A null sfxsssxdyh throws on unboxing once the earlier conditions
        // hold.
        if (hdlrl != null && hdlrl.compareTo(BigDecimal.ZERO) > 0 && discountrate != null && discountrate.compareTo(BigDecimal.ZERO) > 0 && sfxsssxdyh && "qysds".equals(taxtype)) {
            key = "hd-discount-" + plainKey;
        } else if (hdlrl != null && hdlrl.compareTo(BigDecimal.ZERO) > 0) {
            // Example: zzs with needpayqysds false and hdlrl 0.2 builds hd-zzs-false-true-true.
            // That key has no entry, so it falls back to zzs-false-true-true, whose formula is
            // jsjc.
            key = "hd-" + plainKey;
        } else if (discountrate != null && discountrate.compareTo(BigDecimal.ZERO) > 0) {
            key = "discount-" + plainKey;
        } else {
            key = plainKey;
        }
        // Every key here is formatted from Boolean objects, so a null flag becomes the text "null"
        // and matches no entry. A prefixed key with no entry takes the formula without the prefix.
        return formulaMap.getOrDefault(key, formulaMap.getOrDefault(plainKey, ""));
    }

    public static BigDecimal calclateZss(Boolean sfxsssxdyh, Boolean needpayqysds, Boolean sfswzzcdzzs, Boolean sfswzzcdqysds, BigDecimal jsjc, BigDecimal zzsl, BigDecimal qysdsl, BigDecimal hdlrl, BigDecimal discountrate) {
        // The tax type is fixed to zzs; the flags and rates choose the formula, and the same rates
        // then fill it.
        String expression = getExpression("zzs", sfxsssxdyh, needpayqysds, sfswzzcdzzs, sfswzzcdqysds, hdlrl, discountrate);
        return calculateAmount(jsjc, zzsl, qysdsl, hdlrl, discountrate, expression);
    }

    public static BigDecimal calclateQysds(Boolean sfxsssxdyh, Boolean needpayqysds, Boolean sfswzzcdzzs, Boolean sfswzzcdqysds, BigDecimal jsjc, BigDecimal zzsl, BigDecimal qysdsl, BigDecimal hdlrl, BigDecimal discountrate) {
        // Same path as calclateZss with the tax type fixed to qysds, so two combined-prefix flag
        // sets yield null.
        String expression = getExpression("qysds", sfxsssxdyh, needpayqysds, sfswzzcdzzs, sfswzzcdqysds, hdlrl, discountrate);
        return calculateAmount(jsjc, zzsl, qysdsl, hdlrl, discountrate, expression);
    }

    public static BigDecimal calclateSbsr(Boolean sfxsssxdyh, Boolean needpayqysds, Boolean sfswzzcdzzs, Boolean sfswzzcdqysds, BigDecimal sqfkje, BigDecimal zzsl, BigDecimal qysdsl, BigDecimal hdlrl, BigDecimal discountrate) {
        // The payment amount sqfkje goes into calculateAmount's jsjc slot. calculateAmount binds
        // both placeholder names to that one value, so sbsr formulas written with sqfkje receive
        // it.
        String expression = getExpression("sbsr", sfxsssxdyh, needpayqysds, sfswzzcdzzs, sfswzzcdqysds, hdlrl, discountrate);
        return calculateAmount(sqfkje, zzsl, qysdsl, hdlrl, discountrate, expression);
    }

    private static BigDecimal calculateAmount(BigDecimal jsjc, BigDecimal zzsl, BigDecimal qysdsl, BigDecimal hdlrl, BigDecimal discountrate, String expression) {
        Map<String, String> amountMap = new HashMap<>();
        // Null inputs become 0, so an unset rate drops out of the formula. For jsjc/(1-qysdsl)
        // with no qysdsl, the text becomes jsjc/(1-0).
        amountMap.put("jsjc", formatBigDecimal(jsjc));
        amountMap.put("sqfkje", formatBigDecimal(jsjc));
        amountMap.put("zzsl", formatBigDecimal(zzsl));
        amountMap.put("qysdsl", formatBigDecimal(qysdsl));
        amountMap.put("hdlrl", formatBigDecimal(hdlrl));
        amountMap.put("discountrate", formatBigDecimal(discountrate));
        // A blank formula returns null without any evaluation.
        if (StringUtil.isNotBlank(expression)) {
            // Each variable name is replaced in the text through replaceAll, which reads the key
            // as a regular expression; the names are plain letters, so they match literally.
            // Example: jsjc/(1+zzsl) with jsjc 113 and zzsl 0.13 becomes 113/(1+0.13), which
            // evaluates to 100.
            for (Map.Entry<String, String> entry : amountMap.entrySet()) {
                expression = expression.replaceAll(entry.getKey(), entry.getValue());
            }
            return BigDecimalUtil.toBigDecimal(FelService.eval(expression));
        }
        return null;
    }


    public static DynamicObject queryDraftByBillno(String billno) {
        // Returns one withholding draft with every queryable field, matched on billno.
        return QueryServiceHelper.queryOne("tcnfep_withhold_remit", MetadataUtil.getAllFieldToQuery("tcnfep_withhold_remit"),
                new QFilter[]{new QFilter("billno",QCP.equals,billno)});
    }

    private static String formatBigDecimal(BigDecimal value) {
        if (value != null) {
            return value.toString();
        } else {
            return "0";
        }
    }

    public static DynamicObjectCollection queryDraftByNeedpayzzs() {
        // Selects only id, billno and needpayzzs for drafts whose needpayzzs equals the text "1".
        return QueryServiceHelper.query("tcnfep_withhold_remit", "id,billno,needpayzzs",
                new QFilter[]{new QFilter("needpayzzs",QCP.equals,"1")});
    }
    /**
     * 根据付款申请的payee，扣缴期间的开始日期和结束日期查找适用的协定
     * @param payee 收款方
     * @param skssqq 扣缴起始日期
     * @param skssqz 扣缴结束日期
     * @return 适用的协定集合
     */
    public static List<DynamicObject> findFitTreaty(DynamicObject payee, Date skssqq, Date skssqz) {
        // Starts empty, so each early exit returns an empty list rather than null.
        List<DynamicObject> collect = new ArrayList<>();
        if(payee == null){
            return collect;
        }
        // The payee id is used as the supplier id for the tax supplier lookup. When no supplier
        // data comes back, the result is an empty list.
        DynamicObject data = TaxSupplierDataServiceHelper.queryTaxSupplierBySupplierId(payee.getLong("id")).getData();
        if(data == null){
            return collect;
        }
        DynamicObjectCollection treatyColl = data.getDynamicObjectCollection("entry_treaty");

        // An empty treaty entry list falls through to the empty result.
        if(treatyColl.size() > 0){
            // With both period dates present, only entries that pass isEffectiveDate are kept. If
            // either date is missing, every treaty entry is returned, unfiltered, in a new list.
            if(skssqq != null && skssqz != null){
                // Treaty start and end dates are read as strings and converted with
                // DateUtils.stringToDate before the check.
                collect = treatyColl.stream().filter(a -> isEffectiveDate(
                        skssqq,skssqz,
                        DateUtils.stringToDate(a.getString("startdate")),
                        DateUtils.stringToDate(a.getString("enddate"))))
                        .collect(Collectors.toList());
                return collect;
            }else{
                return new ArrayList<>(treatyColl);
            }
        }
        return collect;
    }


    /**
     * 起止时间必须包含在开始日期和结束日期里面
     * @param date1  扣缴起始日期
     * @param date2  扣缴结束日期
     * @param start  协定开始日期
     * @param end  协定结束日期
     * @return 是否在协定有效期内
     */
    public static boolean isEffectiveDate(Date date1,Date date2,Date start,Date end) {
        // With no end date, only date1 is checked, so an open-ended treaty accepts any period
        // whose start qualifies. start must not be null, since equals is called on it.
        if (null == end) {
            return start.equals(date1) || DateUtils.isEffectiveDate(date1,start, end);
        }
        // Both ends of the period must qualify: date1 and date2 each either equal the matching
        // treaty boundary, date1 the start and date2 the end, or pass DateUtils.isEffectiveDate
        // against start and end.
        return (start.equals(date1) || DateUtils.isEffectiveDate(date1,start, end)) && (date2.equals(end) || DateUtils.isEffectiveDate(date2,start, end));
    }
}
