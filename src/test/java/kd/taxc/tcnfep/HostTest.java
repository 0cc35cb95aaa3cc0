/*
 * Gives every test class a fresh host before each test. resetHost empties the Store and clears the
 * tcnfep.declare.route system property. It then creates org SH01 through org(...) and makes it the
 * org of the request context. Last, it inserts a Singapore supplier and the USD and CNY
 * currencies, which subclasses read through the protected fields. org(...) builds a bos_org, an
 * admin division and a tctb_taxc_main row with one bank entry, the status of that row depending on
 * the usable flag. date(...) parses yyyy-MM-dd text for fixtures and assertions.
 */
package kd.taxc.tcnfep;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import org.junit.Before;
import standin.Store;

/**
 * Base of the tests: an empty store, the current org, and the host data most jobs read.
 */
public abstract class HostTest {
    protected DynamicObject org;
    protected DynamicObject supplier;
    protected DynamicObject usd;
    protected DynamicObject cny;

    @Before
    public void resetHost() {
        Store.clear();
        // JUnit runs this @Before ahead of any subclass @Before, so a test class that sets the
        // route sees it only within its own tests.
        System.clearProperty("tcnfep.declare.route");
        org = org("SH01", true);
        RequestContext.get().setOrgId(org.getLong("id"));
        DynamicObject country = Store.insert("bd_country", "number", "SG", "name", "Singapore");
        supplier = Store.insert("bd_supplier", "number", "S01", "name", "Lion Consulting", "country", country);
        usd = Store.insert("bd_currency", "number", "USD", "name", "US Dollar");
        cny = Store.insert("bd_currency", "number", "CNY", "name", "Renminbi");
    }

    /** An org with tax main data, its address an admin division: audited and enabled when usable, else only saved. */
    protected static DynamicObject org(String number, boolean usable) {
        DynamicObject org = Store.insert("bos_org", "number", number, "name", number, "unifiedsocialcode", "USC-" + number);
        DynamicObject place = Store.insert("bd_admindivision", "number", number, "name", number);
        DynamicObject taxMain = Store.insert("tctb_taxc_main", "taxorg", org, "actualaddress", place.getString("id"),
                "status", usable ? "C" : "A", "enable", true);
        DynamicObject bank = taxMain.getDynamicObjectCollection("entryentity").addNew();
        bank.set("bankname", "Bank of " + number);
        bank.set("bankacct", "6222-" + number);
        Store.save(taxMain);
        return org;
    }

    protected static Date date(String text) {
        try {
            // Bad text fails the test at once through an unchecked exception.
            return new SimpleDateFormat("yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
