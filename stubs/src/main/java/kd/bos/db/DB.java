// Stand-in for the platform's kd.bos.db.DB: plain SELECTs answered from the host's entity store, written from this project's calls.
package kd.bos.db;

import java.math.BigDecimal;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetMetaDataImpl;
import javax.sql.rowset.RowSetProvider;

import host.EntityStore;
import kd.bos.algo.impl.Expr;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.splittingread.ThreadReadWriteContext;
import kd.bos.orm.query.QFilter;

public class DB {

    private static final Pattern SELECT = Pattern.compile(
            "\\s*select\\s+(.+?)\\s+from\\s+([\\w$]+)\\s*(?:where\\s+(.+?))?\\s*;?\\s*", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    public static ThreadReadWriteContext beginThreadRead(String routeKey) {
        return new ThreadReadWriteContext();
    }

    /**
     * Answers "SELECT col, ... FROM name [WHERE expr with ? placeholders]" over the store's records of that name
     * (names matched case-insensitively; a column FXXX also reads a field xxx) and hands the rows to the handler.
     */
    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        // Unlike the platform's DB, which sends the SQL and params to the database behind the
        // route, this stub ignores route and accepts only a SELECT from one table name with an
        // optional WHERE, throwing UnsupportedOperationException for joins or any other shape.
        Matcher m = SELECT.matcher(sql);
        if (!m.matches()) {
            throw new UnsupportedOperationException("Only a plain SELECT ... FROM table is supported: " + sql);
        }
        String table = tableName(m.group(2));
        List<DynamicObject> records;
        synchronized (EntityStore.class) {
            records = new ArrayList<>(EntityStore.records(table));
        }
        QFilter where = m.group(3) == null ? null : QFilter.of(m.group(3), params == null ? new Object[0] : params);
        List<String> columns = new ArrayList<>();
        for (String column : Expr.splitTopLevel(m.group(1))) {
            if ("*".equals(column)) {
                for (IDataEntityProperty p : EntityStore.type(table).getProperties()) {
                    columns.add(p.getName());
                }
            } else {
                columns.add(column);
            }
        }
        List<Object[]> rows = new ArrayList<>();
        for (DynamicObject record : records) {
            if (where != null && !where.test(scope(record))) {
                continue;
            }
            Object[] row = new Object[columns.size()];
            for (int c = 0; c < row.length; c++) {
                row[c] = column(record, columns.get(c));
            }
            rows.add(row);
        }
        try (CachedRowSet rs = toRowSet(columns, rows)) {
            return handler.handle(rs);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException("Query failed: " + sql, e);
        }
    }

    private static String tableName(String name) {
        for (String entity : EntityStore.entityNames()) {
            if (entity.equals(name)) {
                return entity;
            }
        }
        for (String entity : EntityStore.entityNames()) {
            if (entity.equalsIgnoreCase(name)) {
                return entity;
            }
        }
        return name;
    }

    private static Expr.Scope scope(DynamicObject record) {
        return new Expr.Scope() {
            @Override
            public boolean has(String name) {
                return true;
            }

            @Override
            public Object get(String name) {
                return column(record, name);
            }
        };
    }

    private static Object column(DynamicObject record, String column) {
        String name = column.trim();
        int dot = name.lastIndexOf('.');
        if (dot >= 0) {
            name = name.substring(dot + 1);
        }
        String alt = name.length() > 1 && (name.charAt(0) == 'F' || name.charAt(0) == 'f') ? name.substring(1) : null;
        String found = null;
        for (IDataEntityProperty p : record.getDataEntityType().getProperties()) {
            if (p.getName().equalsIgnoreCase(name)) {
                found = p.getName();
                break;
            }
            if (found == null && alt != null && p.getName().equalsIgnoreCase(alt)) {
                found = p.getName();
            }
        }
        Object value = found == null ? null : record.get(found);
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    private static CachedRowSet toRowSet(List<String> columns, List<Object[]> rows) throws SQLException {
        RowSetMetaDataImpl meta = new RowSetMetaDataImpl();
        meta.setColumnCount(columns.size());
        for (int c = 0; c < columns.size(); c++) {
            Object sample = null;
            for (Object[] row : rows) {
                if (row[c] != null) {
                    sample = row[c];
                    break;
                }
            }
            meta.setColumnName(c + 1, columns.get(c).trim().toUpperCase(Locale.ROOT));
            meta.setColumnLabel(c + 1, columns.get(c).trim().toUpperCase(Locale.ROOT));
            // Each column's type comes from its first non-null value, or VARCHAR when all values
            // are null or of another class, whereas the platform reports the types the database
            // declares.
            meta.setColumnType(c + 1, sqlType(sample));
            meta.setNullable(c + 1, ResultSetMetaData.columnNullable);
        }
        CachedRowSet rs = RowSetProvider.newFactory().createCachedRowSet();
        rs.setMetaData(meta);
        for (Object[] row : rows) {
            // a row is inserted after the current one: stay on the last to keep the records' order
            if (rs.size() > 0) {
                rs.last();
            }
            rs.moveToInsertRow();
            for (int c = 0; c < row.length; c++) {
                Object v = row[c];
                if (v == null) {
                    rs.updateNull(c + 1);
                } else {
                    rs.updateObject(c + 1, v instanceof Date && !(v instanceof Timestamp) ? new Timestamp(((Date) v).getTime()) : v);
                }
            }
            rs.insertRow();
            rs.moveToCurrentRow();
        }
        rs.beforeFirst();
        return rs;
    }

    private static int sqlType(Object sample) {
        if (sample instanceof Long) {
            return Types.BIGINT;
        } else if (sample instanceof Integer) {
            return Types.INTEGER;
        } else if (sample instanceof BigDecimal) {
            return Types.DECIMAL;
        } else if (sample instanceof Date) {
            return Types.TIMESTAMP;
        } else if (sample instanceof Boolean) {
            return Types.BOOLEAN;
        }
        return Types.VARCHAR;
    }
}
