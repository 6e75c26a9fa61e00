// Stand-in for the platform's kd.bos.orm.query.QFilter: a filter tree over entity fields, evaluated in memory and rendered as a DataSet filter, written from this project's calls.
package kd.bos.orm.query;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.impl.Expr;
import kd.bos.dataentity.entity.DynamicObject;

public class QFilter implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final String PARAM_PREFIX = "__qfp";
    private static final Set<String> OPERATORS = new HashSet<>(Arrays.asList(
            "=", "!=", "<>", ">", ">=", "<", "<=", "in", "not in", "like", "not like", "is null", "is not null"));

    private final String property;
    private final String cp;
    private final Object value;
    // QFilter.of: the expression as written, and the same text with each ? replaced by a parameter name
    private final String expression;
    private final String template;
    private final Object[] params;
    private final List<Nest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        String op = cp == null ? "" : cp.trim().replaceAll("\\s+", " ").toLowerCase(Locale.ROOT);
        if (!OPERATORS.contains(op)) {
            throw new IllegalArgumentException("Unknown QFilter operator: " + cp);
        }
        this.property = property;
        this.cp = op;
        this.value = value;
        this.expression = null;
        this.template = null;
        this.params = null;
    }

    private QFilter(String expression, Object[] params) {
        this.property = null;
        this.cp = null;
        this.value = null;
        this.expression = expression;
        this.params = params == null ? new Object[0] : params;
        StringBuilder sb = new StringBuilder();
        int n = 0;
        boolean quoted = false;
        for (char c : expression.toCharArray()) {
            if (c == '\'') {
                quoted = !quoted;
            }
            if (c == '?' && !quoted) {
                sb.append(' ').append(PARAM_PREFIX).append(n++).append(' ');
            } else {
                sb.append(c);
            }
        }
        if (n != this.params.length) {
            throw new IllegalArgumentException("QFilter.of: " + n + " placeholders but " + this.params.length + " parameters in " + expression);
        }
        this.template = sb.toString();
        Expr.parse(template);
    }

    /** A filter written as an expression with ? placeholders, filled in order with the parameters. */
    public static QFilter of(String expression, Object... params) {
        return new QFilter(expression, params);
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, "is null", null);
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new Nest(false, filter));
        }
        return this;
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new Nest(true, filter));
        }
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /** The constructor's property (for a QFilter.of, its expression). */
    public String getProperty() {
        return expression != null ? expression : property;
    }

    public Object getValue() {
        return expression != null ? params : value;
    }

    /** Stand-in internal: whether a record (its fields and paths given by the scope) passes the whole filter. */
    public boolean test(Expr.Scope scope) {
        // The platform's QFilter is turned by its ORM into a database query, but this stub
        // evaluates the tree in memory, folding each nest into the running result from left to
        // right, so a.or(b).and(c) tests (a or b) and c.
        boolean result = testSelf(scope);
        for (Nest nest : nests) {
            if (nest.or) {
                result = result || nest.filter.test(scope);
            } else {
                result = result && nest.filter.test(scope);
            }
        }
        return result;
    }

    /** Stand-in internal: the field paths the filter reads. */
    public void collectNames(Set<String> out) {
        if (expression != null) {
            Set<String> names = new HashSet<>();
            Expr.parse(template).collectNames(names);
            for (String name : names) {
                if (!name.startsWith(PARAM_PREFIX)) {
                    out.add(name);
                }
            }
        } else {
            out.add(property);
        }
        for (Nest nest : nests) {
            nest.filter.collectNames(out);
        }
    }

    /** The filter as a DataSet filter expression: prop = 'text', prop in (1,2), joined by AND / OR. */
    @Override
    public String toString() {
        String text = selfText();
        if (!nests.isEmpty() && expression != null) {
            text = "(" + text + ")";
        }
        boolean endsWithOr = false;
        for (Nest nest : nests) {
            String child = nest.filter.toString();
            if (!nest.filter.nests.isEmpty()) {
                child = "(" + child + ")";
            }
            if (nest.or) {
                text = text + " OR " + child;
                endsWithOr = true;
            } else {
                if (endsWithOr) {
                    text = "(" + text + ")";
                    endsWithOr = false;
                }
                text = text + " AND " + child;
            }
        }
        return text;
    }

    private String selfText() {
        if (expression != null) {
            StringBuilder sb = new StringBuilder();
            int n = 0;
            boolean quoted = false;
            for (int i = 0; i < expression.length(); i++) {
                char c = expression.charAt(i);
                if (c == '\'') {
                    quoted = !quoted;
                }
                if (c == '?' && !quoted) {
                    String text = literal(params[n++]);
                    // "x in (?)" with a list: the list's own parentheses are already written
                    boolean inParens = sb.toString().trim().endsWith("(") && expression.substring(i + 1).trim().startsWith(")");
                    sb.append(inParens && text.startsWith("(") ? text.substring(1, text.length() - 1) : text);
                } else {
                    sb.append(c);
                }
            }
            return sb.toString();
        }
        switch (cp) {
            case "is null":
            case "is not null":
                return property + " " + cp;
            case "in":
            case "not in":
                return property + " " + cp + " " + list(value);
            default:
                if ("=".equals(cp) && isMulti(value)) {
                    return property + " in " + list(value);
                }
                return property + " " + cp + " " + literal(value);
        }
    }

    private boolean testSelf(Expr.Scope scope) {
        if (expression != null) {
            Map<String, Object> named = new HashMap<>();
            for (int i = 0; i < params.length; i++) {
                named.put(PARAM_PREFIX + i, plain(params[i]));
            }
            return Expr.isTrue(Expr.parse(template).eval(new Expr.Scope() {
                @Override
                public boolean has(String name) {
                    return named.containsKey(name) || scope.has(name);
                }

                @Override
                public Object get(String name) {
                    return named.containsKey(name) ? named.get(name) : scope.get(name);
                }
            }));
        }
        Object actual = scope.get(property);
        if (actual instanceof Collection) {
            // a multi-valued field (rows holding fbasedataid): any row passes, for a negated operator every row
            boolean negated = cp.equals("!=") || cp.equals("<>") || cp.startsWith("not ");
            List<Object> values = rowValues((Collection<?>) actual);
            if (values.isEmpty()) {
                return testValue(null);
            }
            for (Object v : values) {
                if (testValue(v) != negated) {
                    return !negated;
                }
            }
            return negated;
        }
        return testValue(actual instanceof DynamicObject ? ((DynamicObject) actual).getPkValue() : actual);
    }

    // missing values: only "is null", "!=", "not in" and "not like" pass
    private boolean testValue(Object actual) {
        switch (cp) {
            case "is null":
                return actual == null;
            case "is not null":
                return actual != null;
            case "in":
                return in(actual);
            case "not in":
                return !in(actual);
            case "like":
            case "not like":
                return like(actual) == cp.equals("like");
            case "=":
                return isMulti(value) ? in(actual) : value == null ? actual == null : Expr.same(actual, plain(value));
            case "!=":
            case "<>":
                return isMulti(value) ? !in(actual) : value == null ? actual != null : !Expr.same(actual, plain(value));
            default:
                if (actual == null || value == null) {
                    return false;
                }
                int c = Expr.compare(actual, plain(value));
                return cp.equals(">") ? c > 0 : cp.equals(">=") ? c >= 0 : cp.equals("<") ? c < 0 : c <= 0;
        }
    }

    private boolean in(Object actual) {
        if (actual == null) {
            return false;
        }
        for (Object item : items(value)) {
            if (item != null && Expr.same(actual, plain(item))) {
                return true;
            }
        }
        return false;
    }

    private boolean like(Object actual) {
        if (actual == null || value == null) {
            return false;
        }
        Map<String, Object> args = new HashMap<>();
        args.put("v", actual);
        args.put("p", plain(value));
        return Expr.isTrue(Expr.parse("v like p").eval(new Expr.Scope() {
            @Override
            public boolean has(String name) {
                return args.containsKey(name);
            }

            @Override
            public Object get(String name) {
                return args.get(name);
            }
        }));
    }

    private static List<Object> rowValues(Collection<?> rows) {
        List<Object> out = new ArrayList<>();
        for (Object row : rows) {
            if (row instanceof DynamicObject) {
                DynamicObject r = (DynamicObject) row;
                Object v = r.containsProperty("fbasedataid") ? r.get("fbasedataid") : r.getPkValue();
                out.add(v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
            } else {
                out.add(plain(row));
            }
        }
        return out;
    }

    private static boolean isMulti(Object v) {
        return v instanceof Collection || v != null && v.getClass().isArray();
    }

    private static List<Object> items(Object v) {
        if (v instanceof Collection) {
            return new ArrayList<>((Collection<?>) v);
        }
        if (v != null && v.getClass().isArray()) {
            List<Object> out = new ArrayList<>();
            for (int i = 0; i < Array.getLength(v); i++) {
                out.add(Array.get(v, i));
            }
            return out;
        }
        return Collections.singletonList(v);
    }

    private static Object plain(Object v) {
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }

    private static String list(Object v) {
        StringBuilder sb = new StringBuilder("(");
        for (Object item : items(v)) {
            if (sb.length() > 1) {
                sb.append(',');
            }
            sb.append(literal(item));
        }
        return sb.append(')').toString();
    }

    private static String literal(Object v) {
        v = plain(v);
        if (v == null) {
            return "null";
        }
        if (isMulti(v)) {
            return list(v);
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        if (v instanceof Double || v instanceof Float) {
            return new BigDecimal(v.toString()).toPlainString();
        }
        if (v instanceof Number || v instanceof Boolean) {
            return v.toString();
        }
        if (v instanceof Date) {
            return "'" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v) + "'";
        }
        return "'" + v + "'";
    }

    private static final class Nest implements Serializable {

        private static final long serialVersionUID = 1L;

        private final boolean or;
        private final QFilter filter;

        Nest(boolean or, QFilter filter) {
            this.or = or;
            this.filter = filter;
        }
    }
}
