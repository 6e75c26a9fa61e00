// Stand-in for the platform's kd.bos.orm.query.QCP: QFilter operator names, written from this project's calls.
package kd.bos.orm.query;

public class QCP {

    public static final String equals = "=";
    public static final String in = "in";
    public static final String less_than = "<";
    public static final String large_equals = ">=";
}
