// Replacement of the treasury base library's kd.tmc.fbp.common.helper.AmountTransHelper: currency conversion and amount unit of DataSet columns, written from this project's calls.
package kd.tmc.fbp.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import host.EntityStore;
import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;

public class AmountTransHelper {

    private static final String VIEW_ENTITY = "fbd_companysysviewsch";
    private static final String RATE = "rate";
    private static final int DIVIDE_SCALE = 10;

    private AmountTransHelper() {
    }

    /** The base currency id of the org view (its basecurrency reference), or null. */
    public static Long getBaseCurrency(Long orgViewId) {
        DynamicObject view = orgViewId == null ? null : EntityStore.find(VIEW_ENTITY, orgViewId);
        return view == null ? null : toLong(view.get("basecurrency"));
    }

    /**
     * Each row's fields × the rate from the row's currency to toCurrencyId at the date (1 when none is found); the rate
     * is added as column "rate" when the data set has none (the guarantee detail reads it).
     */
    public static DataSet tranDataSetRate(DataSet ds, Long orgViewId, Long toCurrencyId, String currencyField,
            Set<String> amountFields, Date date) {
        Map<Long, BigDecimal> rates = new HashMap<>();
        Long rootOrgId = rootOrgId(orgViewId);
        boolean addRate = !Arrays.asList(ds.getRowMeta().getFieldNames()).contains(RATE);
        return convert(ds, amountFields, addRate, row -> rates.computeIfAbsent(toLong(row.get(currencyField)),
            from -> rateOrOne(from, toCurrencyId, rootOrgId, date)), (value, rate) -> value.multiply(rate));
    }

    /** Each row's fields ÷ the rate from the row's currency to baseCurrencyId; the rate is added as column "rate". */
    public static DataSet reverseTranDataSetRate(DataSet ds, Long orgViewId, Long baseCurrencyId, String currencyField,
            Set<String> fields, Date date) {
        Map<Long, BigDecimal> rates = new HashMap<>();
        Long rootOrgId = rootOrgId(orgViewId);
        return convert(ds, fields, true, row -> rates.computeIfAbsent(toLong(row.get(currencyField)),
            from -> rateOrOne(from, baseCurrencyId, rootOrgId, date)), AmountTransHelper::divide);
    }

    /** The fields × the rate from paramMap's basecurrency to its report currency at querydate. */
    public static DataSet dealAmountConvert(DataSet ds, Map<String, Object> paramMap, Set<String> fields) {
        Long orgViewId = toLong(paramMap.get("orgview"));
        Long from = paramMap.get("basecurrency") != null ? toLong(paramMap.get("basecurrency")) : getBaseCurrency(orgViewId);
        Long to = toLong(paramMap.get("currency"));
        if (from == null || to == null || from.equals(to)) {
            return ds;
        }
        BigDecimal rate = rateOrOne(from, to, rootOrgId(orgViewId), toDate(paramMap.get("querydate")));
        if (rate.compareTo(BigDecimal.ONE) == 0) {
            return ds;
        }
        return convert(ds, fields, false, row -> rate, (value, r) -> value.multiply(r));
    }

    /** The fields ÷ paramMap's amountunit. */
    public static DataSet dealAmountUnit(DataSet ds, Map<String, Object> paramMap, Set<String> fields) {
        Object unitValue = paramMap.get("amountunit");
        String text = unitValue == null ? "" : unitValue instanceof BigDecimal ? ((BigDecimal) unitValue).toPlainString()
                : unitValue.toString().trim();
        if (text.isEmpty()) {
            return ds;
        }
        BigDecimal unit = new BigDecimal(text);
        if (unit.compareTo(BigDecimal.ONE) == 0 || unit.signum() == 0) {
            return ds;
        }
        return convert(ds, fields, false, row -> unit, AmountTransHelper::divide);
    }

    public static DataSet dealRowOtherValue(DataSet ds, Map<String, Object> paramMap, Set<String> fields) {
        return dealAmountUnit(dealAmountConvert(ds, paramMap, fields), paramMap, fields);
    }

    private interface Op {
        BigDecimal apply(BigDecimal value, BigDecimal factor);
    }

    /**
     * The DataSet with each present field replaced by op(value, factor of the row); names and order kept, converted
     * columns typed BigDecimal; with addRate the factor is appended as column "rate".
     */
    private static DataSet convert(DataSet ds, Set<String> fields, boolean addRate, Function<Row, BigDecimal> factor, Op op) {
        RowMeta meta = ds.getRowMeta();
        String[] names = meta.getFieldNames();
        DataType[] types = meta.getDataTypes();
        List<Integer> columns = new ArrayList<>();
        for (int i = 0; fields != null && i < names.length; i++) {
            if (fields.contains(names[i])) {
                columns.add(i);
                types[i] = DataType.BigDecimalType;
            }
        }
        if (columns.isEmpty() && !addRate) {
            return ds;
        }
        int width = names.length + (addRate ? 1 : 0);
        String[] outNames = Arrays.copyOf(names, width);
        DataType[] outTypes = Arrays.copyOf(types, width);
        if (addRate) {
            outNames[width - 1] = RATE;
            outTypes[width - 1] = DataType.BigDecimalType;
        }
        DataSetBuilder builder = Algo.create(AmountTransHelper.class.getName()).createDataSetBuilder(new RowMeta(outNames, outTypes));
        for (Row row : ds.copy()) {
            Object[] values = new Object[width];
            for (int i = 0; i < names.length; i++) {
                values[i] = row.get(names[i]);
            }
            BigDecimal f = factor.apply(row);
            for (int i : columns) {
                BigDecimal value = toDecimal(values[i]);
                values[i] = value == null ? null : f.compareTo(BigDecimal.ONE) == 0 ? value : op.apply(value, f);
            }
            if (addRate) {
                values[width - 1] = f;
            }
            builder.append(values);
        }
        return builder.build();
    }

    private static BigDecimal divide(BigDecimal value, BigDecimal divisor) {
        return divisor.signum() == 0 ? null : value.divide(divisor, Math.max(DIVIDE_SCALE, value.scale()), RoundingMode.HALF_UP);
    }

    private static BigDecimal rateOrOne(Long from, Long to, Long orgId, Date date) {
        if (from == null || to == null || from.equals(to)) {
            return BigDecimal.ONE;
        }
        BigDecimal rate = TmcBusinessBaseHelper.getExchangeRate(from, to, orgId, date);
        return rate == null ? BigDecimal.ONE : rate;
    }

    private static Long rootOrgId(Long orgViewId) {
        String root = orgViewId == null ? null : TmcOrgDataHelper.getOrgRootId(orgViewId);
        return root == null ? null : Long.valueOf(root);
    }

    /** An id from a number, a numeric text or a data object (its id). */
    private static Long toLong(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof String && !((String) value).trim().isEmpty()) {
            try {
                return new BigDecimal(((String) value).trim()).longValue();
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    private static BigDecimal toDecimal(Object value) {
        if (value == null || value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Long || value instanceof Integer) {
            return BigDecimal.valueOf(((Number) value).longValue());
        }
        return new BigDecimal(value.toString().trim());
    }

    private static Date toDate(Object value) {
        if (value instanceof Date || value == null) {
            return (Date) value;
        }
        String text = value.toString().trim();
        try {
            return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            return null;
        }
    }
}
