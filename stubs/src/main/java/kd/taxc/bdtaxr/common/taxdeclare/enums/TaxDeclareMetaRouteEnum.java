// Stand-in for the host's tax base library: the routed return pages: the older page and the multi-table one.
package kd.taxc.bdtaxr.common.taxdeclare.enums;

public enum TaxDeclareMetaRouteEnum {
    tcnfep_dkdj("tcnfep_dkdj_declare", "tcnfep_dkdj_declare_new"),
    tcnfep_kj("tcnfep_kj_declare", "tcnfep_kj_declare_new");

    private final String declarePage;
    private final String multiTablePage;

    TaxDeclareMetaRouteEnum(String declarePage, String multiTablePage) {
        this.declarePage = declarePage;
        this.multiTablePage = multiTablePage;
    }

    public String getName() {
        return name();
    }

    public String getDeclarePage() {
        return declarePage;
    }

    public String getMultiTablePage() {
        return multiTablePage;
    }

    public static TaxDeclareMetaRouteEnum getEnumByDeclarePage(String declarePage) {
        for (TaxDeclareMetaRouteEnum value : values()) {
            if (value.declarePage.equals(declarePage)) {
                return value;
            }
        }
        return null;
    }
}
