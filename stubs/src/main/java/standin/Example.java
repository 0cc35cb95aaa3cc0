// Stand-in for the host platform: a short run of the app as a user would drive it through the platform.
package standin;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Collections;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.ImportLogger;

/** Puts a little host data in the store, then a contract, a ledger import and the licensed ledger form. */
public final class Example {
    private Example() {
    }

    public static void main(String[] args) {
        DynamicObject org = Store.insert("bos_org", "number", "SH01", "name", "Shanghai Trading", "unifiedsocialcode", "91310000MA1");
        DynamicObject shanghai = Store.insert("bd_admindivision", "number", "310000", "name", "Shanghai", "fullname", "Shanghai");
        DynamicObject taxMain = Store.insert("tctb_taxc_main", "taxorg", org, "actualaddress", shanghai.getString("id"),
                "status", "C", "enable", true);
        taxMain.getDynamicObjectCollection("entryentity").addNew().set("bankname", "Bank of Shanghai");
        Store.save(taxMain);
        DynamicObject country = Store.insert("bd_country", "number", "SG", "name", "Singapore");
        DynamicObject supplier = Store.insert("bd_supplier", "number", "S01", "name", "Lion Consulting", "country", country);
        DynamicObject usd = Store.insert("bd_currency", "number", "USD", "name", "US Dollar");
        Store.insert("bd_currency", "number", "CNY", "name", "Renminbi");
        DynamicObject bizdef = Store.insert("tctb_bizdef", "number", "INCOME_TYPE");
        DynamicObject income = Store.insert("tctb_income_item", "number", "02", "value", "Royalties", "bizdef", bizdef, "ispayproject", true);
        RequestContext.get().setOrgId(org.getLong("id"));

        FormView contract = Host.open("tcnfep_contract_info");
        contract.getModel().setValue("contractname", "Software licence");
        contract.getModel().setValue("contracttype", "bkjsds");
        contract.getModel().setValue("peyeename", supplier);
        contract.getModel().setValue("incomeitems", income);
        contract.getModel().setValue("xdincomeitems", income);
        contract.getModel().setValue("contractamount", new BigDecimal("1000"));
        contract.getModel().setValue("contractcurrency", usd);
        contract.getModel().getEntryEntity("entryentity").addNew().set("fkje", new BigDecimal("400"));
        contract.getModel().getEntryEntity("entryentity").addNew().set("fkje", new BigDecimal("500"));
        contract.invokeOperation("save");
        System.out.println("Contract save with payments 400 + 500: " + contract.getErrors());
        contract.getModel().getEntryEntity("entryentity").get(1).set("fkje", new BigDecimal("600"));
        for (String operation : new String[]{"save", "submit", "audit"}) {
            contract.invokeOperation(operation);
        }
        DynamicObject saved = contract.getModel().getDataEntity();
        System.out.println("Contract " + saved.getString("billno") + ": status " + saved.getString("billstatus")
                + ", needpayzzs " + saved.getString("needpayzzs")
                + ", place " + Store.find("bd_admindivision", saved.getString("zyhlwdd")).getString("name"));

        JSONObject row = new JSONObject();
        row.put("contractname", Collections.singletonMap("billno", saved.getString("billno")));
        row.put("org", Collections.singletonMap("number", "SH01"));
        row.put("paymentcurrency", Collections.singletonMap("number", "USD"));
        row.put("currentpaymentamount", "1000.555");
        row.put("dollarexchangerate", "7.1");
        JSONObject unknown = new JSONObject();
        unknown.put("contractname", Collections.singletonMap("billno", "NO-SUCH"));
        unknown.put("currentpaymentamount", "5");
        ImportLogger logger = Host.importRows("tcnfep_ext_payment_acc", java.util.Arrays.asList(row, unknown));
        System.out.println("Ledger import failures: " + logger.getFailures());
        for (DynamicObject ledger : Store.select("tcnfep_ext_payment_acc")) {
            System.out.println("Ledger " + ledger.getString("billno") + ": status " + ledger.getString("billstatus")
                    + ", USD amount " + ledger.getBigDecimal("usdcurrentpaymentamount"));
        }

        FormView ledgerForm = Host.open("tcnfep_ext_payment_acc");
        System.out.println("Ledger form: " + ledgerForm.getErrors());
    }
}
