/*
 * Checks the static helpers of WithholdRemitHelper against fixed expectations. getExpression
 * builds formula text from a prefix, four flags and optional profit and discount rates. The
 * calclate methods compute the amounts those formulas describe. isEffectiveDate tests a period
 * against a start and an optional end, and findFitTreaty reads the treaty entries of a supplier's
 * tctb_tax_supplier row. The treaty test saves its own rows in the Store, which HostTest empties
 * before each test.
 */
package kd.taxc.tcnfep.business.draft;

import static kd.taxc.tcnfep.business.draft.WithholdRemitHelper.*;
import static org.junit.Assert.*;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.tcnfep.HostTest;
import org.junit.Test;
import standin.Store;

public class WithholdRemitHelperTest extends HostTest {
    /**
     * Profit rate; a positive value adds or uses the hdlrl term.
     */
    private static final BigDecimal HD = new BigDecimal("0.3");
    /**
     * Discount rate; a positive value adds the discountrate term unless a profit rate takes
     * precedence.
     */
    private static final BigDecimal DISCOUNT = new BigDecimal("0.1");

    @Test
    public void formulaByPrefixAndFlags() {
        assertEquals("jsjc/(1+zzsl)", getExpression("zzs", false, true, false, false, null, null));
        // With the third and fourth flags set, zzs divides by 1-hdlrl*qysdsl instead of adding
        // zzsl.
        assertEquals("jsjc/(1-hdlrl*qysdsl)", getExpression("zzs", false, true, true, true, HD, null));
        // For qysds, the same flags with only a discount give jsjc/(1-discountrate)*discountrate.
        assertEquals("jsjc/(1-discountrate)*discountrate", getExpression("qysds", false, true, true, true, null, DISCOUNT));
        // With the first flag set, both a positive profit rate and a discount are appended.
        assertEquals("jsjc/(1+zzsl)*qysdsl*hdlrl*discountrate", getExpression("qysds", true, true, false, false, HD, DISCOUNT));
        // without sfxsssxdyh a positive profit rate wins over the discount
        assertEquals("jsjc/(1+zzsl)*qysdsl*hdlrl", getExpression("qysds", false, true, false, false, HD, DISCOUNT));
        // a zero profit rate or discount counts as none
        assertEquals("jsjc/(1+zzsl)", getExpression("zzs", false, true, false, false, BigDecimal.ZERO, BigDecimal.ZERO));
        assertEquals("jsjc/(1+zzsl)*qysdsl*hdlrl", getExpression("qysds", true, true, false, false, HD, BigDecimal.ZERO));
        // a prefix with no formula of its own takes the plain one
        assertEquals("jsjc/(1+zzsl)", getExpression("zzs", false, false, false, false, HD, null));
        // sbsr uses sqfkje as its base instead of jsjc.
        assertEquals("sqfkje/(1+zzsl)", getExpression("sbsr", false, true, false, false, HD, null));
        assertEquals("sqfkje/(1-hdlrl*qysdsl)", getExpression("sbsr", false, true, true, true, HD, null));
        // For sbsr, a false second flag gives an empty string rather than the plain formula that
        // zzs falls back to.
        assertEquals("", getExpression("sbsr", false, false, false, true, null, null));
        // A null second flag also yields an empty string.
        assertEquals("", getExpression("zzs", false, null, false, false, null, null));
    }

    @Test
    public void amountsWorkedOutByHand() {
        BigDecimal hundred = new BigDecimal("100");
        BigDecimal zzsl = new BigDecimal("0.06");
        BigDecimal qysdsl = new BigDecimal("0.1");
        // 100 / (1 + 0.06) ≈ 94.3396.
        assertEquals(100 / 1.06, calclateZss(false, true, false, false, hundred, zzsl, qysdsl, null, null).doubleValue(), 1e-9);
        // The same base times qysdsl: 94.3396 × 0.1 ≈ 9.434.
        assertEquals(100 / 1.06 * 0.1, calclateQysds(false, true, false, false, hundred, zzsl, qysdsl, null, null).doubleValue(), 1e-9);
        // With the third flag and hdlrl 0.3, 100 × 0.3 × 0.1 = 3.0, so zzsl takes no part.
        assertEquals(3.0, calclateQysds(false, true, true, false, hundred, zzsl, qysdsl, HD, null).doubleValue(), 1e-9);
        // Third and fourth flags with no rates give 100 / 0.9 ≈ 111.111.
        assertEquals(100 / 0.9, calclateSbsr(false, true, true, true, hundred, zzsl, qysdsl, null, null).doubleValue(), 1e-9);
        // a missing rate counts as zero
        assertEquals(100.0, calclateZss(false, true, false, false, hundred, null, null, null, null).doubleValue(), 1e-9);
        // All four flags with both rates give null rather than an amount.
        assertNull(calclateQysds(true, true, true, true, hundred, zzsl, qysdsl, HD, DISCOUNT));
        // Matches the empty sbsr formula: a false second flag gives no amount.
        assertNull(calclateSbsr(false, false, false, true, hundred, zzsl, qysdsl, null, null));
    }

    @Test
    public void effectiveDate() {
        // open end: only the start counts, the start day included
        assertTrue(isEffectiveDate(date("2021-01-01"), date("2021-01-31"), date("2021-01-01"), null));
        assertTrue(isEffectiveDate(date("2030-01-01"), date("2030-01-31"), date("2021-01-01"), null));
        // A period that starts a month before the start fails, even though its end is inside.
        assertFalse(isEffectiveDate(date("2020-12-01"), date("2021-01-31"), date("2021-01-01"), null));
        // both bounds included
        assertTrue(isEffectiveDate(date("2021-01-01"), date("2021-12-31"), date("2021-01-01"), date("2021-12-31")));
        assertTrue(isEffectiveDate(date("2021-03-01"), date("2021-03-31"), date("2021-01-01"), date("2021-12-31")));
        assertFalse(isEffectiveDate(date("2020-12-01"), date("2021-03-31"), date("2021-01-01"), date("2021-12-31")));
        // A period that runs past the end fails, even though it starts inside.
        assertFalse(isEffectiveDate(date("2021-12-01"), date("2022-01-31"), date("2021-01-01"), date("2021-12-31")));
    }

    @Test
    public void fitTreatiesOfTheSupplier() {
        DynamicObject data = Store.insert("tctb_tax_supplier", "supplier", supplier);
        addTreaty(data, "T2020", "2020-01-01", "2020-12-31");
        // Empty end-date text makes this treaty open-ended.
        addTreaty(data, "T2021", "2021-01-01", "");
        Store.save(data);
        List<DynamicObject> fit = findFitTreaty(supplier, date("2021-03-01"), date("2021-03-31"));
        assertEquals(1, fit.size());
        assertEquals("T2021", fit.get(0).getString("treatyname.number"));
        // A null period start lets both treaties match, including the one that closed in 2020.
        assertEquals(2, findFitTreaty(supplier, null, date("2021-03-31")).size());
        DynamicObject other = Store.insert("bd_supplier", "number", "S02");
        // A supplier with no tctb_tax_supplier row gives an empty list, not null, and so does a
        // null supplier.
        assertTrue(findFitTreaty(other, date("2021-03-01"), date("2021-03-31")).isEmpty());
        assertTrue(findFitTreaty(null, date("2021-03-01"), date("2021-03-31")).isEmpty());
    }

    /**
     * Adds one treaty entry whose item is numbered after the treaty with -A. The dates are set as
     * text.
     */
    private static void addTreaty(DynamicObject data, String number, String start, String end) {
        DynamicObject entry = data.getDynamicObjectCollection("entry_treaty").addNew();
        entry.set("treatyname", Store.insert("tctb_treaty", "number", number));
        entry.set("treatyagreement", Store.insert("tctb_treaty_item", "number", number + "-A"));
        entry.set("startdate", start);
        entry.set("enddate", end);
    }
}
