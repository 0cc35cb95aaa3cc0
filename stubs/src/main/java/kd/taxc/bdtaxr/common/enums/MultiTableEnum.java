// Stand-in for the host's tax base library: the multi-table return models and their main tables.
package kd.taxc.bdtaxr.common.enums;

public enum MultiTableEnum {
    TSCOO1("TSCOO1", "tpo_declare_main_tsc");

    private final String model;
    private final String declareMainTable;

    MultiTableEnum(String model, String declareMainTable) {
        this.model = model;
        this.declareMainTable = declareMainTable;
    }

    public String getModel() {
        return model;
    }

    public String getDeclareMainTable() {
        return declareMainTable;
    }

    public static MultiTableEnum getMultiTableByModelNumber(String model) {
        for (MultiTableEnum value : values()) {
            if (value.model.equals(model)) {
                return value;
            }
        }
        return null;
    }
}
