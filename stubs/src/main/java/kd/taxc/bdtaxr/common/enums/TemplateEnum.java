// Stand-in for the host's tax base library: the return templates with their return and show pages.
package kd.taxc.bdtaxr.common.enums;

public enum TemplateEnum {
    DKDJ("dkdj", "tcnfep_dkdj_declare"),
    KJQYSDS("kjqysds", "tcnfep_kj_declare");

    private final String declareType;
    private final String declarePage;

    TemplateEnum(String declareType, String declarePage) {
        this.declareType = declareType;
        this.declarePage = declarePage;
    }

    public String getDeclarePage() {
        return declarePage;
    }

    public String getDeclareShowPage() {
        return "tcnfep_declare_show";
    }

    public static TemplateEnum getEnumByDeclareType(String declareType) {
        for (TemplateEnum value : values()) {
            if (value.declareType.equals(declareType)) {
                return value;
            }
        }
        return null;
    }
}
