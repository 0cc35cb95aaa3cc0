// Stand-in for the host platform: one selected row of a list.
package kd.bos.entity.datamodel;

public class ListSelectedRow {
    private final Object primaryKeyValue;
    private final String billNo;
    private final long mainOrgId;

    public ListSelectedRow(Object primaryKeyValue, String billNo, long mainOrgId) {
        this.primaryKeyValue = primaryKeyValue;
        this.billNo = billNo;
        this.mainOrgId = mainOrgId;
    }

    public Object getPrimaryKeyValue() {
        return primaryKeyValue;
    }

    public String getBillNo() {
        return billNo;
    }

    public long getMainOrgId() {
        return mainOrgId;
    }
}
