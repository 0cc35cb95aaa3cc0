// Stand-in for the host platform: the compare signs of a filter.
package kd.bos.orm.query;

public class QCP {
    public static final String equals = "=";
    public static final String in = "in";
}
