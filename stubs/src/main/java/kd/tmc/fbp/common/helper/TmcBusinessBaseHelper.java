// Replacement of the treasury base library's kd.tmc.fbp.common.helper.TmcBusinessBaseHelper: id lists as text and exchange rates from bd_exrate, written from this project's calls.
package kd.tmc.fbp.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collection;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class TmcBusinessBaseHelper {

    private static final String EXRATE = "bd_exrate";
    private static final String RATE = "rate";
    private static final String EFFECT_DATE = "effectdate";
    private static final int REVERSE_SCALE = 10;

    private TmcBusinessBaseHelper() {
    }

    /** The ids comma-joined without quotes, for "x in (" + ... + ")"; empty for none. */
    public static String idListToString(Collection<?> ids) {
        return listToString(ids);
    }

    /** The items comma-joined; empty for none. */
    public static String listToString(Collection<?> items) {
        StringBuilder text = new StringBuilder();
        if (items != null) {
            for (Object item : items) {
                text.append(text.length() == 0 ? "" : ",").append(item);
            }
        }
        return text.toString();
    }

    /**
     * The rate that converts an amount in currency from into currency to at the date: 1 for the same currency; else the
     * from→to record of bd_exrate with the latest effectdate on or before the date (any date when date is null); else 1
     * over the to→from record's rate; else null. The org does not select a rate table here.
     */
    public static BigDecimal getExchangeRate(Long fromCurrencyId, Long toCurrencyId, Long orgId, Date date) {
        if (fromCurrencyId == null || toCurrencyId == null) {
            return null;
        }
        if (fromCurrencyId.equals(toCurrencyId)) {
            return BigDecimal.ONE;
        }
        BigDecimal rate = latestRate(fromCurrencyId, toCurrencyId, date);
        if (rate != null) {
            return rate;
        }
        BigDecimal reverse = latestRate(toCurrencyId, fromCurrencyId, date);
        return reverse == null ? null : BigDecimal.ONE.divide(reverse, REVERSE_SCALE, RoundingMode.HALF_UP);
    }

    // the non-zero rate of the latest from→to record effective at the date
    private static BigDecimal latestRate(Long fromCurrencyId, Long toCurrencyId, Date date) {
        QFilter filter = new QFilter("fromcurrency.id", "=", fromCurrencyId).and("tocurrency.id", "=", toCurrencyId);
        BigDecimal rate = null;
        Date latest = null;
        for (DynamicObject record : QueryServiceHelper.query(EXRATE, RATE + "," + EFFECT_DATE, filter.toArray())) {
            BigDecimal value = record.getBigDecimal(RATE);
            Date effect = record.getDate(EFFECT_DATE);
            if (value == null || value.signum() == 0 || date != null && effect != null && effect.after(date)) {
                continue;
            }
            if (rate == null || effect != null && (latest == null || effect.after(latest))) {
                rate = value;
                latest = effect;
            }
        }
        return rate;
    }
}
