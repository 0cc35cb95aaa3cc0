/*
 * Loads payment accounts, records and contracts and keeps the recordnumber links between them in
 * step. Each audit, unaudit, reset and save helper finds the one bill linked to a record and
 * changes that bill's recordnumber. The contract is found through contract.id, and the account
 * through the record's accnumber matched to billno. These helpers return the changed bill in a
 * list of zero or one items without saving it. updateRecord works the other way: it copies payment
 * and contract data from an account onto a record and saves the record at once. The rest are
 * lookups by id, bill number or record number, plus a builder for a modal account picker.
 */
package kd.taxc.tcnfep.business.draft;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.metadata.MetadataUtil;

public class ExtRecordServiceHelper {
    /**
     * Selects only the fields that the audit and reset helpers read from a record, such as
     * contract and accnumber, unlike queryAccount, which asks for every subfield.
     */
    public static DynamicObject queryRecord(Object pkvalue) {
        QFilter qFilterId = new QFilter("id", QCP.equals, pkvalue);
        return BusinessDataServiceHelper.loadSingle("tcnfep_ext_record",
                "id,billno,billstatus,contract,accnumber,recordnumber"
                , new QFilter[]{qFilterId});
    }
    //付款凭证
    public static DynamicObject queryAccount(Object pkvalue) {
        QFilter qFilterId = new QFilter("id", QCP.equals, pkvalue);
        return BusinessDataServiceHelper.loadSingle("tcnfep_ext_payment_acc",
                MetadataUtil.getAllSubFieldString("tcnfep_ext_payment_acc")
                , new QFilter[]{qFilterId});
    }

    /**
     * Copies the record's recordnumber onto its linked contract. The list only carries the change
     * to the caller, who must save it. The list holds the changed contract, or is empty when
     * contract.id matches no contract.
     */
    public static List<DynamicObject> recordAudit(DynamicObject dynamicObject) {

        List<DynamicObject> dynamicObjectList = new ArrayList<>(10);

        DynamicObject contract = getContract(dynamicObject);

        if (null != contract) {
            contract.set("recordnumber", dynamicObject.get("recordnumber"));
            dynamicObjectList.add(contract);
        }

        return dynamicObjectList;
    }

    /**
     * Reverses recordAudit by clearing the contract's recordnumber. The same list rule applies,
     * and nothing is saved here.
     */
    public static List<DynamicObject> recordUnAudit(DynamicObject dynamicObject) {

        List<DynamicObject> dynamicObjectList = new ArrayList<>(10);


        DynamicObject contract = getContract(dynamicObject);

        if (null != contract) {

            contract.set("recordnumber", null);

            dynamicObjectList.add(contract);
        }


        return dynamicObjectList;
    }

    /**
     * Gives the same result as recordUnAudit: the linked contract with recordnumber cleared, or an
     * empty list.
     */
    public static List<DynamicObject> recordResetContract(DynamicObject dynamicObject) {
        List<DynamicObject> dynamicObjectList = new ArrayList<>(10);
        DynamicObject contract = getContract(dynamicObject);
        if (null != contract) {
            contract.set("recordnumber", null);
            dynamicObjectList.add(contract);
        }
        return dynamicObjectList;
    }

    /**
     * Clears recordnumber on the account whose billno equals the record's accnumber, which undoes
     * what recordSave sets.
     */
    public static List<DynamicObject> recordResetAccount(DynamicObject dynamicObject) {

        List<DynamicObject> dynamicObjectList = new ArrayList<>(10);

        DynamicObject account = getAccount(dynamicObject);

        if (null != account) {
            account.set("recordnumber", null);

            dynamicObjectList.add(account);
        }

        return dynamicObjectList;
    }

    /**
     * Writes the record's billno into the account's recordnumber, the link that getRecord later
     * follows from account back to record. Example: a record with billno R1 and accnumber A7 loads
     * account A7 and sets its recordnumber to R1; nothing is saved here.
     */
    public static List<DynamicObject> recordSave(DynamicObject dynamicObject) {

        List<DynamicObject> dynamicObjectList = new ArrayList<>(10);

        DynamicObject account = getAccount(dynamicObject);

        if (null != account) {
            account.set("recordnumber", dynamicObject.get("billno"));
            dynamicObjectList.add(account);
        }

        return dynamicObjectList;
    }

    /**
     * Matches on the id of the record's contract reference. The field list covers only what the
     * audit helpers set.
     */
    private static DynamicObject getContract(DynamicObject dynamicObject) {
        QFilter qFilter = new QFilter("id", QCP.equals, dynamicObject.get("contract.id"));
        return BusinessDataServiceHelper.loadSingle("tcnfep_contract_info",
                "id,billstatus,recordnumber", new QFilter[]{qFilter});
    }

    /**
     * Finds the account by bill number, not id, using the record's accnumber value. It loads only
     * the status fields, unlike the public overload below, which loads payment details.
     */
    private static DynamicObject getAccount(DynamicObject dynamicObject) {
        QFilter qFilter = new QFilter("billno", QCP.equals, dynamicObject.get("accnumber"));
        return BusinessDataServiceHelper.loadSingle("tcnfep_ext_payment_acc",
                "id,billstatus,recordnumber", new QFilter[]{qFilter});
    }

    /**
     * Loads the payment fields that updateRecord copies, including the contractname reference from
     * which it then reads contract details.
     */
    public static DynamicObject getAccount(String billno){
        QFilter qFilter = new QFilter("billno", QCP.equals, billno);
        return BusinessDataServiceHelper.loadSingle("tcnfep_ext_payment_acc",
                "id,contractname,collectionbank,collectionaccount,currentpaymentamount,paymentcurrency,paydate,draftnumber,sjfkjeyb", new QFilter[]{qFilter});

    }

    /**
     * Finds the record whose billno equals the given object's recordnumber and loads all of its
     * fields, so that updateRecord can set and save them.
     */
    public static DynamicObject getRecord(DynamicObject dynamicObject) {
        QFilter qFilter = new QFilter("billno", QCP.equals, dynamicObject.get("recordnumber"));
        return BusinessDataServiceHelper.loadSingle("tcnfep_ext_record", MetadataUtil.getAllSubFieldString("tcnfep_ext_record"), new QFilter[]{qFilter});
    }

    /**
     * Does nothing unless both objects are present. Unlike the list helpers, it saves the record
     * itself.
     */
    public static void updateRecord(DynamicObject account, DynamicObject record) {
        if (record != null && account != null) {
            record.set("collectionbank", account.getString("collectionbank"));
            record.set("collectionaccount", account.getString("collectionaccount"));
            record.set("currentpaymentamount", account.get("currentpaymentamount"));
            record.set("paymentcurrency", account.get("paymentcurrency"));
            record.set("paydate", account.get("paydate"));
            record.set("contract", account.get("contractname"));

            // Contract details are copied only when the account names a contract. Otherwise
            // contract is set to null while the record's other contract fields keep their earlier
            // values.
            if (account.get("contractname") != null) {
                DynamicObject contract = (DynamicObject) account.get("contractname");

                record.set("correlation", contract.getString("relatetrader"));

                record.set("contractnumber", contract.getString("billno"));
                record.set("qdhtrq", contract.get("qdhtrq"));
                record.set("htzxqsrq", contract.get("htzxqsrq"));
                record.set("htzxzzrq", contract.get("htzxzzrq"));
                record.set("contractcurrency", contract.get("contractcurrency"));
                record.set("contractamount", contract.get("contractamount"));
                record.set("payeename", contract.get("peyeename.name"));
            }

            SaveServiceHelper.save(new DynamicObject[]{record});
        }
    }

    /**
     * Builds a modal, single-select lookup list over payment accounts, sized 960 by 580 pixels.
     * Every given filter is added to the list's own filters; a null list throws on addAll.
     */
    public static ListShowParameter getPayaccountListShowParameter(List<QFilter> qFilters) {
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setBillFormId("tcnfep_ext_payment_acc");
        listShowParameter.setFormId("bos_list");
        StyleCss styleCss = new StyleCss();
        styleCss.setWidth("960px");
        styleCss.setHeight("580px");
        listShowParameter.getOpenStyle().setInlineStyleCss(styleCss);
        listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        listShowParameter.setShowTitle(false);
        listShowParameter.setMultiSelect(false);
        listShowParameter.setLookUp(true);
        listShowParameter.getListFilterParameter().getQFilters().addAll(qFilters);

        return listShowParameter;
    }

    public static void clearPayaccountDraftnumber(List<String> draftnumberList) {
        // Loads only the draftnumber field of each account whose draftnumber is in the list,
        // overwrites it with a blank value and saves through update.
        DynamicObject[] payaccountArray = BusinessDataServiceHelper.load("tcnfep_ext_payment_acc", "draftnumber",
                new QFilter[]{new QFilter("draftnumber", QCP.in, draftnumberList)});
        Arrays.stream(payaccountArray).forEach(e -> e.set("draftnumber"," "));

        SaveServiceHelper.update(payaccountArray);
    }

    /**
     * 根据记录簿编号查询合同
     * @param taxRecordNumbers 记录簿编号
     * @return Map<String, String> key: 合同编号，value : 记录簿编号
     */
    @SuppressWarnings("unchecked")
    public static Map<String, String> getTaxRecordNumbers(List<String> taxRecordNumbers) {
        QFilter q1 = new QFilter("recordnumber", QCP.in, taxRecordNumbers);
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("tcnfep_contract_info",
                "id,billno,recordnumber", new QFilter[]{q1});

        // If two contracts share a bill number, the first record number met is kept, because the
        // merge function returns its first argument.
        return dynamicObjects.stream().collect(Collectors.toMap(e -> e.getString("billno"), e -> e.getString("recordnumber"),(k,v)->k));

    }

    /**
     * 根据传进来的合同id，返回相关的tcnfep_ext_record单据（状态为B或C）
     * @param contractIds
     * @return map<合同id, tcnfep_ext_record的单据编号>
     */
    @SuppressWarnings("unchecked")
    public static Map<Long, String> getMapByContractId(List<Long> contractIds) {
        QFilter q1 = new QFilter("contract.id", QCP.in, contractIds);
        QFilter q2 = new QFilter("billstatus", QCP.in, Lists.newArrayList("B","C"));
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("tcnfep_ext_record",
                "id,billno,contract.id", new QFilter[]{q1,q2});

        // If several matching records point at one contract, the first billno returned is kept.
        return dynamicObjects.stream().collect(Collectors.toMap(e -> e.getLong("contract.id"), e -> e.getString("billno"),(k,v)->k));

    }


}
