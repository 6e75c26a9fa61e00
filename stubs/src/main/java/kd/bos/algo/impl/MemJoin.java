// Stand-in for the platform's join behind kd.bos.algo.JoinDataSet: conditions and selections recorded on the builder, rows joined on finish.
package kd.bos.algo.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.RowMeta;

public class MemJoin extends MemDataSet implements JoinDataSet {

    private final MemDataSet left;
    private final MemDataSet right;
    private final JoinType type;
    private final List<String[]> conditions = new ArrayList<>();
    private final List<Expr.Item> items = new ArrayList<>();
    /** For each selected item: true when it resolves against the right side first. */
    private final List<Boolean> rightFirst = new ArrayList<>();
    private MemDataSet result;

    public MemJoin(MemDataSet left, MemDataSet right, JoinType type) {
        this.left = left;
        this.right = right;
        this.type = type;
    }

    @Override
    public JoinDataSet on(String leftField, String rightField) {
        conditions.add(new String[]{leftField, rightField});
        return this;
    }

    @Override
    public JoinDataSet select(String[] leftItems, String[] rightItems) {
        for (Expr.Item item : items(leftItems)) {
            items.add(item);
            rightFirst.add(false);
        }
        for (Expr.Item item : items(rightItems)) {
            items.add(item);
            rightFirst.add(true);
        }
        return this;
    }

    @Override
    public JoinDataSet select(String... selected) {
        RowMeta leftMeta = left.getRowMeta();
        for (Expr.Item item : items(selected)) {
            String name = item.expr.identifierName();
            items.add(item);
            rightFirst.add(name != null && leftMeta.getFieldIndex(name, false) < 0);
        }
        return this;
    }

    @Override
    protected RowMeta meta() {
        return finish().getRowMeta();
    }

    @Override
    protected List<Object[]> rows() {
        return ((MemDataSet) finish()).rows();
    }

    @Override
    public DataSet finish() {
        if (result == null) {
            result = compute();
        }
        return result;
    }

    private MemDataSet compute() {
        RowMeta leftMeta = left.getRowMeta();
        RowMeta rightMeta = right.getRowMeta();
        if (items.isEmpty()) {
            select(leftMeta.getFieldNames());
            List<String> rest = new ArrayList<>();
            for (String name : rightMeta.getFieldNames()) {
                if (leftMeta.getFieldIndex(name, false) < 0) {
                    rest.add(name);
                }
            }
            select(new String[0], rest.toArray(new String[0]));
        }
        int[] leftIndex = new int[conditions.size()];
        int[] rightIndex = new int[conditions.size()];
        for (int i = 0; i < leftIndex.length; i++) {
            leftIndex[i] = leftMeta.getFieldIndex(conditions.get(i)[0]);
            rightIndex[i] = rightMeta.getFieldIndex(conditions.get(i)[1]);
        }
        List<Object[]> leftRows = left.rows();
        List<Object[]> rightRows = right.rows();
        boolean[] rightMatched = new boolean[rightRows.size()];
        List<Object[]> out = new ArrayList<>();
        for (Object[] l : leftRows) {
            boolean matched = false;
            for (int r = 0; r < rightRows.size(); r++) {
                if (matches(l, rightRows.get(r), leftIndex, rightIndex)) {
                    matched = true;
                    rightMatched[r] = true;
                    out.add(project(l, rightRows.get(r), leftMeta, rightMeta));
                }
            }
            if (!matched && (type == JoinType.LEFT || type == JoinType.FULL)) {
                out.add(project(l, null, leftMeta, rightMeta));
            }
        }
        if (type == JoinType.RIGHT || type == JoinType.FULL) {
            for (int r = 0; r < rightRows.size(); r++) {
                if (!rightMatched[r]) {
                    out.add(project(null, rightRows.get(r), leftMeta, rightMeta));
                }
            }
        }
        String[] names = new String[items.size()];
        DataType[] fallback = new DataType[items.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = items.get(i).name();
            fallback[i] = rightFirst.get(i) ? sourceType(items.get(i).expr, rightMeta, leftMeta)
                    : sourceType(items.get(i).expr, leftMeta, rightMeta);
        }
        return new MemDataSet(new RowMeta(names, inferTypes(names.length, out, fallback)), out);
    }

    private static boolean matches(Object[] l, Object[] r, int[] leftIndex, int[] rightIndex) {
        for (int i = 0; i < leftIndex.length; i++) {
            Object a = l[leftIndex[i]];
            Object b = r[rightIndex[i]];
            if (a == null || b == null || !Expr.same(a, b)) {
                return false;
            }
        }
        return true;
    }

    private Object[] project(Object[] l, Object[] r, RowMeta leftMeta, RowMeta rightMeta) {
        Object[] leftValues = l == null ? new Object[leftMeta.getFieldNames().length] : l;
        Object[] rightValues = r == null ? new Object[rightMeta.getFieldNames().length] : r;
        Expr.Scope leftScope = scope(leftMeta, leftValues, null);
        Expr.Scope rightScope = scope(rightMeta, rightValues, null);
        Expr.Scope leftFirst = both(leftScope, rightScope);
        Expr.Scope rightFirstScope = both(rightScope, leftScope);
        Object[] values = new Object[items.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = items.get(i).expr.eval(rightFirst.get(i) ? rightFirstScope : leftFirst);
        }
        return values;
    }

    private static Expr.Scope both(Expr.Scope first, Expr.Scope second) {
        return new Expr.Scope() {
            @Override
            public boolean has(String name) {
                return first.has(name) || second.has(name);
            }

            @Override
            public Object get(String name) {
                return first.has(name) ? first.get(name) : second.get(name);
            }
        };
    }

    @Override
    public String toString() {
        return "join " + type + " on " + Arrays.deepToString(conditions.toArray());
    }
}
