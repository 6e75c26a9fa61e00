// Stand-in for the platform's expression engine behind kd.bos.algo.DataSet strings: parser and evaluator written from this project's calls.
package kd.bos.algo.impl;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

/**
 * Parses expression strings into node trees and evaluates them against a Scope that resolves
 * names. parse and parseItem cache by exact text, so repeated strings share one tree. The Parser
 * lexes lazily and descends through OR, AND, NOT, predicate, additive, multiplicative, unary and
 * primary. Comparisons, IN and LIKE give false on null, and arithmetic gives null, except + and -
 * with one number and one null. Numbers stay int or long while they fit and move to BigDecimal on
 * decimals or overflow.
 */
public abstract class Expr {

    /** Resolves identifiers: columns of a row, named parameters, paths of a record. */
    public interface Scope {
        boolean has(String name);

        Object get(String name);
    }

    /** A parsed `expr [[AS] alias]` item of a select list. alias is null when none was written. */
    public static final class Item {
        public final Expr expr;
        public final String alias;
        public final String text;

        Item(Expr expr, String alias, String text) {
            this.expr = expr;
            this.alias = alias;
            this.text = text;
        }

        /**
         * Gives the alias if one was written, else a bare column name, else the trimmed source
         * text; "a+b" with no alias is named "a+b".
         */
        public String name() {
            if (alias != null) {
                return alias;
            }
            String id = expr.identifierName();
            return id != null ? id : text.trim();
        }
    }

    private static final Map<String, Expr> CACHE = new ConcurrentHashMap<>();
    private static final Map<String, Item> ITEM_CACHE = new ConcurrentHashMap<>();
    private static final Map<String, Pattern> LIKE_CACHE = new ConcurrentHashMap<>();
    private static final Set<String> RESERVED = new HashSet<>(Arrays.asList(
            "and", "or", "not", "in", "like", "is", "null", "case", "when", "then", "else", "end", "as", "true", "false"));
    // function name -> "min,max" argument count (cast is parsed separately)
    private static final Map<String, String> FUNCS = new HashMap<>();

    static {
        String[] specs = {"concat:1,999", "round:1,2", "len:1,1", "lower:1,1", "upper:1,1", "trim:1,1",
            "to_date:2,2", "to_char:2,2", "datedif:3,3", "substr:2,3", "replace:3,3"};
        for (String f : specs) {
            FUNCS.put(f.substring(0, f.indexOf(':')), f.substring(f.indexOf(':') + 1));
        }
    }

    public static Expr parse(String text) {
        if (text == null) {
            throw new IllegalArgumentException("Null expression");
        }
        Expr e = CACHE.get(text);
        if (e == null) {
            e = new Parser(text).parseExpr();
            CACHE.put(text, e);
        }
        return e;
    }

    public static Item parseItem(String text) {
        if (text == null) {
            throw new IllegalArgumentException("Null expression");
        }
        Item item = ITEM_CACHE.get(text);
        if (item == null) {
            Parser p = new Parser(text);
            Expr e = p.parseExpr();
            String alias = null;
            Tok t = p.peek(0);
            // Only the token right after the expression is examined, so "x y z" takes the alias y
            // and z is ignored.
            if (p.isKw(t, "as") && p.peek(1).type == Tok.IDENT) {
                alias = p.peek(1).text;
            } else if (t.type == Tok.IDENT && !RESERVED.contains(t.text.toLowerCase(Locale.ROOT))) {
                alias = t.text;
            }
            item = new Item(e, alias, text);
            ITEM_CACHE.put(text, item);
        }
        return item;
    }

    /**
     * Splits on commas outside parentheses and single quotes and drops blank parts; "a, f(b,c),
     * 'x,y'" gives three parts.
     */
    public static List<String> splitTopLevel(String text) {
        List<String> out = new ArrayList<>();
        if (text == null) {
            return out;
        }
        int depth = 0;
        int start = 0;
        boolean quoted = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\'') {
                quoted = !quoted;
            } else if (!quoted) {
                if (c == '(') {
                    depth++;
                } else if (c == ')') {
                    depth--;
                } else if (c == ',' && depth <= 0) {
                    addPart(out, text.substring(start, i));
                    start = i + 1;
                }
            }
        }
        addPart(out, text.substring(start));
        return out;
    }

    private static void addPart(List<String> out, String part) {
        String p = part.trim();
        if (!p.isEmpty()) {
            out.add(p);
        }
    }

    private static final Expr[] NONE = new Expr[0];
    final Expr[] kids;

    private Expr(Expr... kids) {
        this.kids = kids == null ? NONE : kids;
    }

    public abstract Object eval(Scope scope);

    public String identifierName() {
        return null;
    }

    public void collectNames(Set<String> out) {
        for (Expr k : kids) {
            if (k != null) {
                k.collectNames(out);
            }
        }
    }

    /**
     * Only Boolean.TRUE counts, so null, 1 and "true" are all false.
     */
    public static boolean isTrue(Object v) {
        return Boolean.TRUE.equals(v);
    }

    /**
     * Orders null before any value, unlike Cmp, which gives false whenever either side is null.
     */
    public static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == b ? 0 : a == null ? -1 : 1;
        }
        return cmp(a, b);
    }

    public static boolean same(Object a, Object b) {
        if (a == null || b == null) {
            return a == b;
        }
        return cmp(a, b) == 0;
    }

    // ---------------------------------------------------------------- tokenizer and parser

    private static final class Tok {
        static final int EOF = 0, IDENT = 1, STR = 2, NUM = 3, OP = 4, ERR = 5;
        final int type;
        final String text;
        final Object value;

        Tok(int type, String text, Object value) {
            this.type = type;
            this.text = text;
            this.value = value;
        }
    }

    private static final class Parser {
        private final String src;
        private int pos;
        private final List<Tok> toks = new ArrayList<>();
        private int idx;

        Parser(String src) {
            this.src = src;
        }

        private Tok lex() {
            while (pos < src.length() && Character.isWhitespace(src.charAt(pos))) {
                pos++;
            }
            if (pos >= src.length()) {
                return new Tok(Tok.EOF, "<end>", null);
            }
            char c = src.charAt(pos);
            int start = pos;
            if (c == '\'') {
                int close = src.indexOf('\'', pos + 1);
                if (close < 0) {
                    pos = src.length();
                    return new Tok(Tok.ERR, "unterminated string", null);
                }
                pos = close + 1;
                return new Tok(Tok.STR, src.substring(start, pos), src.substring(start + 1, close));
            }
            // Digits can become an identifier (202405_x), a decimal (1.5), a long with an L suffix
            // (7L), an int within int range, a long beyond it, or a BigDecimal past long range.
            if (c >= '0' && c <= '9') {
                skipDigits();
                if (startsIdentifierTail()) {
                    // a field name may begin with digits, e.g. 202405_repayamount
                    while (pos < src.length() && (Character.isLetterOrDigit(src.charAt(pos)) || src.charAt(pos) == '_')) {
                        pos++;
                    }
                    return new Tok(Tok.IDENT, src.substring(start, pos), null);
                }
                if (pos + 1 < src.length() && src.charAt(pos) == '.' && Character.isDigit(src.charAt(pos + 1))) {
                    pos++;
                    skipDigits();
                    String t = src.substring(start, pos);
                    return new Tok(Tok.NUM, t, new BigDecimal(t));
                }
                String t = src.substring(start, pos);
                if (pos < src.length() && (src.charAt(pos) == 'L' || src.charAt(pos) == 'l')) {
                    pos++;
                    return new Tok(Tok.NUM, t + "L", Long.parseLong(t));
                }
                Object v;
                try {
                    long l = Long.parseLong(t);
                    v = l >= Integer.MIN_VALUE && l <= Integer.MAX_VALUE ? (Object) (int) l : (Object) l;
                } catch (NumberFormatException ex) {
                    v = new BigDecimal(t);
                }
                return new Tok(Tok.NUM, t, v);
            }
            if (Character.isLetter(c) || c == '_') {
                pos++;
                while (pos < src.length()) {
                    char d = src.charAt(pos);
                    if (Character.isLetterOrDigit(d) || d == '_') {
                        pos++;
                    } else if (d == '.' && pos + 1 < src.length()
                            && (Character.isLetter(src.charAt(pos + 1)) || src.charAt(pos + 1) == '_')) {
                        pos++;
                    } else {
                        break;
                    }
                }
                return new Tok(Tok.IDENT, src.substring(start, pos), null);
            }
            String two = src.substring(pos, Math.min(pos + 2, src.length()));
            if (two.length() == 2 && " != <> <= >= || ".contains(" " + two + " ")) {
                pos += 2;
                return new Tok(Tok.OP, two, null);
            }
            if ("=<>+-*/(),".indexOf(c) >= 0) {
                pos++;
                return new Tok(Tok.OP, String.valueOf(c), null);
            }
            pos = src.length();
            return new Tok(Tok.ERR, "unexpected character '" + c + "'", null);
        }

        /** Letters or '_' right after digits, other than a lone L suffix. */
        private boolean startsIdentifierTail() {
            if (pos >= src.length() || !(Character.isLetter(src.charAt(pos)) || src.charAt(pos) == '_')) {
                return false;
            }
            boolean longSuffix = src.charAt(pos) == 'L' || src.charAt(pos) == 'l';
            // Digits followed by L form a long literal unless a letter, digit or '_' comes next:
            // 5L is a number and 5Lx is an identifier.
            return !longSuffix || pos + 1 < src.length() && (Character.isLetterOrDigit(src.charAt(pos + 1)) || src.charAt(pos + 1) == '_');
        }

        private void skipDigits() {
            while (pos < src.length() && Character.isDigit(src.charAt(pos))) {
                pos++;
            }
        }

        Tok peek(int k) {
            while (toks.size() <= idx + k) {
                toks.add(lex());
            }
            return toks.get(idx + k);
        }

        Tok next() {
            Tok t = peek(0);
            if (t.type != Tok.EOF) {
                idx++;
            }
            return t;
        }

        boolean isKw(Tok t, String kw) {
            return t.type == Tok.IDENT && t.text.equalsIgnoreCase(kw);
        }

        boolean kw(String kw) {
            return isKw(peek(0), kw);
        }

        boolean op(String op) {
            Tok t = peek(0);
            return t.type == Tok.OP && t.text.equals(op);
        }

        IllegalArgumentException error(String msg) {
            return new IllegalArgumentException("Cannot parse expression '" + src + "': " + msg);
        }

        boolean acceptKw(String kw) {
            boolean found = kw(kw);
            if (found) {
                next();
            }
            return found;
        }

        boolean acceptOp(String op) {
            boolean found = op(op);
            if (found) {
                next();
            }
            return found;
        }

        void expectKw(String kw) {
            if (!acceptKw(kw)) {
                throw error("expected " + kw.toUpperCase(Locale.ROOT) + " but found " + peek(0).text);
            }
        }

        void expectOp(String op) {
            if (!acceptOp(op)) {
                throw error("expected '" + op + "' but found " + peek(0).text);
            }
        }

        // comma-separated expressions up to the closing parenthesis (the opening one is already read)
        List<Expr> parseList(List<Expr> out) {
            if (!op(")")) {
                do {
                    out.add(parseExpr());
                } while (acceptOp(","));
            }
            // calls left open at the end of the text are closed there (FinCostCurrencyPeriodDataListPlugin's concat)
            if (peek(0).type != Tok.EOF) {
                expectOp(")");
            }
            return out;
        }

        Expr parseExpr() {
            return parseOr();
        }

        private Expr parseOr() {
            Expr left = parseAnd();
            while (acceptKw("or")) {
                left = new Logic('o', left, parseAnd());
            }
            return left;
        }

        private Expr parseAnd() {
            Expr left = parseNot();
            while (acceptKw("and")) {
                left = new Logic('a', left, parseNot());
            }
            return left;
        }

        private Expr parseNot() {
            return acceptKw("not") ? new Logic('n', parseNot()) : parsePredicate();
        }

        private Expr parsePredicate() {
            Expr left = parseAdditive();
            Tok t = peek(0);
            if (t.type == Tok.OP && " = != <> < > <= >= ".contains(" " + t.text + " ")) {
                next();
                Expr right = parseAdditive();
                boolean eq = t.text.equals("=");
                boolean ne = t.text.equals("!=") || t.text.equals("<>");
                // = NULL and != NULL on either side become IsNull, so "x = null" tests for null
                // instead of always giving false as Cmp would.
                if ((eq || ne) && isNullLit(right)) {
                    return new IsNull(left, ne);
                }
                if ((eq || ne) && isNullLit(left)) {
                    return new IsNull(right, ne);
                }
                return new Cmp(t.text, left, right);
            }
            if (acceptKw("is")) {
                boolean neg = acceptKw("not");
                expectKw("null");
                return new IsNull(left, neg);
            }
            boolean neg = false;
            if (kw("not") && (isKw(peek(1), "in") || isKw(peek(1), "like"))) {
                next();
                neg = true;
            }
            if (acceptKw("in")) {
                List<Expr> items = new ArrayList<>();
                items.add(left);
                if (acceptOp("(")) {
                    parseList(items);
                } else {
                    // Without parentheses, IN takes one name and reads it from the scope at
                    // evaluation; that value may hold a collection or an array.
                    Tok p = next();
                    if (p.type != Tok.IDENT || RESERVED.contains(p.text.toLowerCase(Locale.ROOT))) {
                        throw error("expected a list or a parameter name after IN but found " + p.text);
                    }
                    items.add(new Ident(p.text));
                }
                return new In(items.toArray(new Expr[0]), neg);
            }
            if (acceptKw("like")) {
                return new Like(left, parseAdditive(), neg);
            }
            return left;
        }

        private Expr parseAdditive() {
            Expr left = parseMultiplicative();
            while (op("+") || op("-") || op("||")) {
                String o = next().text;
                left = new Arith(o.equals("||") ? '|' : o.charAt(0), left, parseMultiplicative());
            }
            return left;
        }

        private Expr parseMultiplicative() {
            Expr left = parseUnary();
            while (op("*") || op("/")) {
                char o = next().text.charAt(0);
                left = new Arith(o, left, parseUnary());
            }
            return left;
        }

        private Expr parseUnary() {
            if (op("-")) {
                next();
                Expr operand = parseUnary();
                // A minus before a numeric literal is folded into the literal, so -5 parses as
                // Lit(-5) and not as Neg.
                if (operand instanceof Lit && ((Lit) operand).value instanceof Number) {
                    return new Lit(negate(((Lit) operand).value));
                }
                return new Neg(operand);
            }
            return parsePrimary();
        }

        private Expr parsePrimary() {
            Tok t = next();
            switch (t.type) {
                case Tok.STR:
                case Tok.NUM:
                    return new Lit(t.value);
                case Tok.OP:
                    if (t.text.equals("(")) {
                        Expr e = parseExpr();
                        expectOp(")");
                        return e;
                    }
                    throw error("unexpected '" + t.text + "'");
                case Tok.IDENT:
                    String lower = t.text.toLowerCase(Locale.ROOT);
                    if (lower.equals("null")) {
                        return new Lit(null);
                    }
                    if (lower.equals("true") || lower.equals("false")) {
                        return new Lit(Boolean.valueOf(lower));
                    }
                    if (lower.equals("case")) {
                        return parseCase();
                    }
                    if (op("(") && lower.indexOf('.') < 0) {
                        return parseFunction(lower);
                    }
                    if (RESERVED.contains(lower) && !lower.equals("end")) {
                        throw error("unexpected keyword " + t.text);
                    }
                    return new Ident(t.text);
                case Tok.ERR:
                    throw error(t.text);
                default:
                    throw error("unexpected end of expression");
            }
        }

        private Expr parseCase() {
            List<Expr> parts = new ArrayList<>();
            // Simple CASE stores its subject first, while searched CASE stores null there; a
            // missing ELSE stores null last, so the parts array always has an even length.
            parts.add(kw("when") ? null : parseExpr());
            while (acceptKw("when")) {
                parts.add(parseExpr());
                expectKw("then");
                parts.add(parseExpr());
            }
            if (parts.size() == 1) {
                throw error("CASE without WHEN");
            }
            parts.add(acceptKw("else") ? parseExpr() : null);
            expectKw("end");
            return new Case(parts.toArray(new Expr[0]));
        }

        private Expr parseFunction(String name) {
            expectOp("(");
            if (name.equals("cast")) {
                Expr arg = parseExpr();
                expectKw("as");
                Tok type = next();
                if (type.type != Tok.IDENT) {
                    throw error("expected a type name in CAST but found " + type.text);
                }
                expectOp(")");
                return new Func("cast", new Expr[] {arg}, type.text.toLowerCase(Locale.ROOT));
            }
            String arity = FUNCS.get(name);
            if (arity == null) {
                throw new IllegalArgumentException("Unknown function " + name + " in expression '" + src + "'");
            }
            List<Expr> args = parseList(new ArrayList<>());
            int comma = arity.indexOf(',');
            if (args.size() < Integer.parseInt(arity.substring(0, comma))
                    || args.size() > Integer.parseInt(arity.substring(comma + 1))) {
                throw error("wrong number of arguments for " + name);
            }
            return new Func(name, args.toArray(new Expr[0]), null);
        }

        private static boolean isNullLit(Expr e) {
            return e instanceof Lit && ((Lit) e).value == null;
        }
    }

    // ---------------------------------------------------------------- nodes

    private static final class Lit extends Expr {
        final Object value;

        Lit(Object value) {
            this.value = value;
        }

        @Override
        public Object eval(Scope scope) {
            return value;
        }
    }

    private static final class Ident extends Expr {
        final String name;

        Ident(String name) {
            this.name = name;
        }

        @Override
        public Object eval(Scope scope) {
            if (!scope.has(name)) {
                throw new IllegalArgumentException("Unknown field or parameter: " + name);
            }
            return scope.get(name);
        }

        @Override
        public String identifierName() {
            return name;
        }

        @Override
        public void collectNames(Set<String> out) {
            out.add(name);
        }
    }

    private static final class Neg extends Expr {
        Neg(Expr operand) {
            super(operand);
        }

        @Override
        public Object eval(Scope scope) {
            Object v = kids[0].eval(scope);
            return v == null ? null : negate(toNumber(v));
        }
    }

    private static final class Arith extends Expr {
        final char op;

        Arith(char op, Expr left, Expr right) {
            super(left, right);
            this.op = op;
        }

        @Override
        public Object eval(Scope scope) {
            return arith(op, kids[0].eval(scope), kids[1].eval(scope));
        }
    }

    private static final class Cmp extends Expr {
        final String op;

        Cmp(String op, Expr left, Expr right) {
            super(left, right);
            this.op = op;
        }

        @Override
        public Object eval(Scope scope) {
            Object a = kids[0].eval(scope);
            Object b = kids[1].eval(scope);
            if (a == null || b == null) {
                return Boolean.FALSE;
            }
            int c = cmp(a, b);
            return op.equals("=") ? c == 0 : op.equals("<") ? c < 0 : op.equals(">") ? c > 0
                    : op.equals("<=") ? c <= 0 : op.equals(">=") ? c >= 0 : c != 0;
        }
    }

    // 'a' = AND, 'o' = OR, 'n' = NOT (one operand)
    private static final class Logic extends Expr {
        final char op;

        Logic(char op, Expr... operands) {
            super(operands);
            this.op = op;
        }

        @Override
        public Object eval(Scope scope) {
            boolean l = isTrue(kids[0].eval(scope));
            if (op == 'n') {
                return !l;
            }
            if (op == 'o' ? l : !l) {
                return l;
            }
            return isTrue(kids[1].eval(scope));
        }
    }

    private static final class IsNull extends Expr {
        final boolean negated;

        IsNull(Expr operand, boolean negated) {
            super(operand);
            this.negated = negated;
        }

        @Override
        public Object eval(Scope scope) {
            return (kids[0].eval(scope) == null) != negated;
        }
    }

    // kids[0] IN (kids[1..]); an item may be a parameter holding a Collection or an array
    private static final class In extends Expr {
        final boolean negated;

        In(Expr[] operandAndItems, boolean negated) {
            super(operandAndItems);
            this.negated = negated;
        }

        @Override
        public Object eval(Scope scope) {
            Object v = kids[0].eval(scope);
            if (v == null) {
                return Boolean.FALSE;
            }
            for (int i = 1; i < kids.length; i++) {
                Object item = kids[i].eval(scope);
                // A Collection is searched element by element, an array is copied into a list
                // first, and anything else is a single value; null elements never match, and NOT
                // IN with a null operand still gives false.
                Iterable<?> values = item instanceof Collection ? (Collection<?>) item : Collections.singletonList(item);
                if (item != null && item.getClass().isArray()) {
                    Object[] arr = new Object[Array.getLength(item)];
                    for (int j = 0; j < arr.length; j++) {
                        arr[j] = Array.get(item, j);
                    }
                    values = Arrays.asList(arr);
                }
                for (Object e : values) {
                    if (e != null && same(v, e)) {
                        return !negated;
                    }
                }
            }
            return negated;
        }
    }

    private static final class Like extends Expr {
        final boolean negated;

        Like(Expr operand, Expr pattern, boolean negated) {
            super(operand, pattern);
            this.negated = negated;
        }

        @Override
        public Object eval(Scope scope) {
            Object v = kids[0].eval(scope);
            Object p = kids[1].eval(scope);
            if (v == null || p == null) {
                return Boolean.FALSE;
            }
            String ps = text(p);
            Pattern re = LIKE_CACHE.get(ps);
            if (re == null) {
                StringBuilder sb = new StringBuilder();
                // % becomes .*, _ becomes ., and other ASCII punctuation is escaped; 'A_1%'
                // compiles to A.1.* and must match the whole text.
                for (char c : ps.toCharArray()) {
                    // a backslash before a non-letter is always a literal in java.util.regex
                    sb.append(c == '%' ? ".*" : c == '_' ? "."
                            : c < 128 && !Character.isLetterOrDigit(c) ? "\\" + c : String.valueOf(c));
                }
                re = Pattern.compile(sb.toString(), Pattern.DOTALL);
                LIKE_CACHE.put(ps, re);
            }
            return re.matcher(text(v)).matches() != negated;
        }
    }

    // kids: subject (may be null), when1, then1, when2, then2, ..., else (may be null)
    private static final class Case extends Expr {
        Case(Expr[] parts) {
            super(parts);
        }

        @Override
        public Object eval(Scope scope) {
            int last = kids.length - 1;
            Object s = kids[0] == null ? null : kids[0].eval(scope);
            for (int i = 1; i < last; i += 2) {
                if (kids[0] == null) {
                    if (isTrue(kids[i].eval(scope))) {
                        return kids[i + 1].eval(scope);
                    }
                } else if (s != null) {
                    Object w = kids[i].eval(scope);
                    // The subject is compared with cmp, so 1 matches '1'; a null subject matches
                    // no WHEN and falls through to ELSE.
                    if (w != null && cmp(s, w) == 0) {
                        return kids[i + 1].eval(scope);
                    }
                }
            }
            return kids[last] == null ? null : kids[last].eval(scope);
        }
    }

    private static final class Func extends Expr {
        final String name;
        final String castType;

        Func(String name, Expr[] args, String castType) {
            super(args);
            this.name = name;
            this.castType = castType;
        }

        @Override
        public Object eval(Scope scope) {
            Object[] a = new Object[kids.length];
            for (int i = 0; i < kids.length; i++) {
                a[i] = kids[i].eval(scope);
            }
            Object v = a[0];
            switch (name) {
                case "concat": {
                    StringBuilder sb = new StringBuilder();
                    for (Object o : a) {
                        sb.append(text(o));
                    }
                    return sb.toString();
                }
                case "cast":
                    return cast(v, castType);
                case "round":
                    if (v == null) {
                        return null;
                    }
                    // The scale defaults to 0 with HALF_UP rounding, so round(2.5) gives 3 and
                    // round(-2.5) gives -3.
                    return toDecimal(toNumber(v)).setScale(a.length > 1 && a[1] != null ? toInt(a[1]) : 0, RoundingMode.HALF_UP);
                case "len":
                    return v == null ? null : (Object) text(v).length();
                case "lower":
                    return v == null ? null : text(v).toLowerCase(Locale.ROOT);
                case "upper":
                    return v == null ? null : text(v).toUpperCase(Locale.ROOT);
                case "trim":
                    return v == null ? null : text(v).trim();
                case "to_date":
                    return toDate(v, a[1]);
                case "to_char":
                    if (v instanceof Date && a[1] != null) {
                        return new SimpleDateFormat(text(a[1])).format((Date) v);
                    }
                    return v == null ? null : text(v);
                case "datedif":
                    return dateDif(v, a[1], a[2]);
                case "substr":
                    return substr(v, a[1], a.length > 2 ? a[2] : null, a.length > 2);
                default: // replace
                    if (v == null) {
                        return null;
                    }
                    String from = a[1] == null ? "" : text(a[1]);
                    return from.isEmpty() ? text(v) : text(v).replace(from, text(a[2]));
            }
        }
    }

    // ---------------------------------------------------------------- functions

    private static Object cast(Object v, String type) {
        if (v == null) {
            return null;
        }
        if (type.matches("string|varchar|char|text")) {
            return text(v);
        } else if (type.matches("long|bigint")) {
            return toNumber(v).longValue();
        } else if (type.matches("integer|int")) {
            return toNumber(v).intValue();
        } else if (type.matches("bigdecimal|decimal|numeric|double")) {
            return toDecimal(toNumber(v));
        }
        return v;
    }

    private static Date toDate(Object v, Object fmtArg) {
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        String fmt = fmtArg == null ? "yyyy-MM-dd" : text(fmtArg);
        String s = text(v).trim();
        // a 4-digit year is read literally by a "yy" field when delimiters separate it
        Date d = parseDate(s, fmt);
        if (d == null && fmt.contains("yy") && !fmt.contains("yyyy")) {
            d = parseDate(s, fmt.replace("yy", "yyyy"));
        }
        return d;
    }

    private static Date parseDate(String s, String fmt) {
        ParsePosition pp = new ParsePosition(0);
        Date d = new SimpleDateFormat(fmt).parse(s, pp);
        // Parsing stops at the first mismatch, and any consumed prefix counts as a date, so
        // trailing text is ignored.
        return pp.getIndex() == 0 ? null : d;
    }

    private static Object dateDif(Object d1, Object d2, Object unit) {
        if (d1 == null || d2 == null) {
            return null;
        }
        if (!(d1 instanceof Date) || !(d2 instanceof Date)) {
            throw new IllegalArgumentException("datedif expects dates: " + d1 + ", " + d2);
        }
        if (unit != null && !"D".equalsIgnoreCase(text(unit).trim())) {
            throw new IllegalArgumentException("datedif unit not supported: " + unit);
        }
        // Counts whole 24-hour days between local date-times: 23:00 on one day to 01:00 on the
        // next gives 0.
        return ChronoUnit.DAYS.between(local((Date) d1), local((Date) d2));
    }

    private static LocalDateTime local(Date d) {
        return LocalDateTime.ofInstant(Instant.ofEpochMilli(d.getTime()), ZoneId.systemDefault());
    }

    private static Object substr(Object v, Object startArg, Object lenArg, boolean hasLen) {
        if (v == null || startArg == null || (hasLen && lenArg == null)) {
            return null;
        }
        String s = text(v);
        // Positions are 1-based, and a start below 1 counts as 1, so substr('abc', 0, 2) gives
        // 'ab'.
        int begin = Math.max(1, toInt(startArg)) - 1;
        if (begin >= s.length()) {
            return "";
        }
        int end = s.length();
        if (hasLen) {
            end = (int) Math.min((long) s.length(), (long) begin + Math.max(0, toInt(lenArg)));
        }
        return s.substring(begin, end);
    }

    // ---------------------------------------------------------------- values

    private static String text(Object v) {
        if (v == null) {
            return "";
        }
        if (v instanceof String) {
            return (String) v;
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        if (v instanceof Double || v instanceof Float) {
            return toDecimal((Number) v).toPlainString();
        }
        if (v instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
        }
        return String.valueOf(v);
    }

    private static int toInt(Object v) {
        return toNumber(v).intValue();
    }

    private static BigDecimal parseDecimal(String s) {
        try {
            return new BigDecimal(s.trim());
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    private static Number toNumber(Object v) {
        if (v instanceof Number) {
            return (Number) v;
        }
        BigDecimal d = v instanceof String ? parseDecimal((String) v) : null;
        if (d == null) {
            throw new IllegalArgumentException("Not a number: " + v);
        }
        return d;
    }

    // 0: Integer-like, 1: Long, 2: decimal
    private static int kind(Number n) {
        if (n instanceof Integer || n instanceof Short || n instanceof Byte) {
            return 0;
        }
        return n instanceof Long ? 1 : 2;
    }

    private static BigDecimal toDecimal(Number n) {
        if (n instanceof BigDecimal) {
            return (BigDecimal) n;
        }
        if (n instanceof BigInteger) {
            return new BigDecimal((BigInteger) n);
        }
        if (n instanceof Double || n instanceof Float) {
            return new BigDecimal(n.toString());
        }
        return BigDecimal.valueOf(n.longValue());
    }

    private static Number negate(Object v) {
        Number n = (Number) v;
        int k = kind(n);
        // Each width is kept while its value can be negated; Integer.MIN_VALUE moves to long and
        // Long.MIN_VALUE moves to BigDecimal.
        if (k == 0 && n.intValue() != Integer.MIN_VALUE) {
            return -n.intValue();
        }
        if (k <= 1 && n.longValue() != Long.MIN_VALUE) {
            return -n.longValue();
        }
        return toDecimal(n).negate();
    }

    private static Object arith(char op, Object a, Object b) {
        if (op == '|') {
            return text(a) + text(b);
        }
        // For example, 5 + null gives 5 and null - 5 gives -5; when both sides are null, or the
        // operator is * or /, the result is null.
        if ((op == '+' || op == '-') && (a == null ^ b == null) && (a instanceof Number || b instanceof Number)) {
            // a missing amount counts as zero in sums and differences: the tree roll-up adds child totals that a left join left empty
            return arith(op, a == null ? 0 : a, b == null ? 0 : b);
        }
        if (a == null || b == null) {
            return null;
        }
        // With text on either side, + concatenates, so '1' + 2 gives '12', while '1' - 2 parses
        // the text and gives -1.
        if (op == '+' && (a instanceof String || b instanceof String)) {
            return text(a) + text(b);
        }
        Number x = toNumber(a);
        Number y = toNumber(b);
        int k = Math.max(kind(x), kind(y));
        if (k <= 1) {
            long p = x.longValue();
            long q = y.longValue();
            // Integer division truncates, so 7 / 2 gives 3, and division by zero gives null
            // instead of throwing.
            if (op == '/' && q == 0) {
                return null;
            }
            long r;
            try {
                r = op == '+' ? Math.addExact(p, q) : op == '-' ? Math.subtractExact(p, q)
                        : op == '*' ? Math.multiplyExact(p, q) : p / q;
            } catch (ArithmeticException overflow) {
                return arith(op, toDecimal(x), toDecimal(y));
            }
            if (k == 0 && r >= Integer.MIN_VALUE && r <= Integer.MAX_VALUE) {
                return (int) r;
            }
            return r;
        }
        BigDecimal p = toDecimal(x);
        BigDecimal q = toDecimal(y);
        if (op == '/') {
            // Keeps at least 10 decimal places, or the dividend's scale if that is larger: 1.0 / 3
            // gives 0.3333333333.
            return q.signum() == 0 ? null : p.divide(q, Math.max(10, p.scale()), RoundingMode.HALF_UP);
        }
        return op == '+' ? p.add(q) : op == '-' ? p.subtract(q) : p.multiply(q);
    }

    // both non-null; result is -1, 0 or 1
    private static int cmp(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            Number x = (Number) a;
            Number y = (Number) b;
            // Integers and longs compare exactly as longs; when a decimal is involved, BigDecimal
            // values are compared, so 2 equals 2.00.
            if (kind(x) <= 1 && kind(y) <= 1) {
                return Long.compare(x.longValue(), y.longValue());
            }
            return Integer.signum(toDecimal(x).compareTo(toDecimal(y)));
        }
        if (a instanceof Number && b instanceof String) {
            BigDecimal d = parseDecimal((String) b);
            if (d != null) {
                return Integer.signum(toDecimal((Number) a).compareTo(d));
            }
            return Integer.signum(text(a).compareTo((String) b));
        }
        if (a instanceof Date && b instanceof Date) {
            return Long.compare(((Date) a).getTime(), ((Date) b).getTime());
        }
        if (a instanceof Date && b instanceof String) {
            String s = (String) b;
            // Compares formatted text: a 10-character string is checked against the yyyy-MM-dd
            // form, and any other string against the full timestamp form.
            String f = s.length() == 10 ? "yyyy-MM-dd" : "yyyy-MM-dd HH:mm:ss";
            return Integer.signum(new SimpleDateFormat(f).format((Date) a).compareTo(s));
        }
        if (a instanceof Boolean && b instanceof Boolean) {
            return Boolean.compare((Boolean) a, (Boolean) b);
        }
        if (a instanceof Boolean && b instanceof String) {
            String s = ((String) b).trim();
            if (s.equalsIgnoreCase("true") || s.equals("1")) {
                return Boolean.compare((Boolean) a, true);
            }
            if (s.equalsIgnoreCase("false") || s.equals("0")) {
                return Boolean.compare((Boolean) a, false);
            }
        }
        if (a instanceof String && (b instanceof Number || b instanceof Date || b instanceof Boolean)) {
            return -cmp(b, a);
        }
        return Integer.signum(text(a).compareTo(text(b)));
    }
}
