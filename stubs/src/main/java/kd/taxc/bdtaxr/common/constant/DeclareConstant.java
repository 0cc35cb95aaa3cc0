// Stand-in for the host's tax base library: texts of the declaration pages.
package kd.taxc.bdtaxr.common.constant;

public class DeclareConstant {
    public static String getDeclaredDatdCn() {
        return "（已申报）";
    }
}
