// Stand-in for the host's tax base library: evaluates a formula text with the Fel expression engine.
package kd.taxc.bdtaxr.common.refactor.formula.cal;

import com.greenpineyu.fel.FelEngineImpl;

public class FelService {
    public static Object eval(String expression) {
        return new FelEngineImpl().eval(expression);
    }
}
