// Stand-in for the host's tax base library: ids and numbers for new returns.
package kd.taxc.bdtaxr.common.declare.helper;

import standin.Store;

public class DeclareServiceHelper {
    public static Long generateSBBId(String entity) {
        return Store.newId();
    }

    public static String generateSBBNo(String entity) {
        return "SBB-" + Store.newId();
    }
}
