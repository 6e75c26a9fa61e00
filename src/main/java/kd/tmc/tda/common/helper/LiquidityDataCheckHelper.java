/*
 * Decides which monthly tda_liquiditybill period a liquidity report should read, and tells whether
 * a bill row carries any indicator value.
 */
package kd.tmc.tda.common.helper;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;

/**
 * 流动性指标（tda_liquiditybill：orgview, org, accountyear, accountperiod 及各指标）的期间与空行判断
 */
public class LiquidityDataCheckHelper {

    /** 资产负债率、带息负债率、速动比率、流动比率、利息保障倍数、3 个月内到期债务、资金对其覆盖率、其占比 */
    public static final String[] INDICATOR_FIELDS = {"assetsdebtrate", "intdebtrate", "quickratio", "flowratio", "intcoverratio",
        "duethreemonthamt", "fundduethreemthratio", "duethreemonthratio"};

    /**
     * Months searched back from the query month when the previous month has no data.
     */
    private static final int LOOK_BACK_MONTHS = 4;

    private LiquidityDataCheckHelper() {
    }

    /**
     * 报表取查询日的上一个月；上一个月没有数据时，往前最多 4 个月找有数据的最近期间
     *
     * @return 该期间下一个月的第一天，都没有时为原查询日
     */
    public static Date getRealQueryDate(Map<String, Object> paramMap) {
        Date queryDate = (Date) paramMap.get("querydate");
        Long orgViewId = ((DynamicObject) paramMap.get("orgview")).getLong("id");
        Object orgIds = paramMap.get("allorgids");
        // allorgids is used when it is a List; otherwise only the single selected org is searched.
        List<?> orgs = orgIds instanceof List ? (List<?>) orgIds
                : Collections.singletonList(((DynamicObject) paramMap.get("org")).getLong("id"));
        Date earliest = DateUtils.getFirstDateOfAnyMonth(queryDate, -LOOK_BACK_MONTHS);
        QFilter filter = new QFilter("orgview.id", "=", orgViewId).and("org.id", "in", orgs);
        DataSet periods = QueryServiceHelper.queryDataSet("LiquidityDataCheckHelper", "tda_liquiditybill", "accountyear, accountperiod",
            filter.toArray(), "accountyear desc, accountperiod desc");
        // Rows arrive newest first, so the first period inside the window wins. Example: for a
        // query in June, if May has data the query date is returned unchanged. If the newest row
        // is March, April 1 is returned.
        for (Row row : periods) {
            Date period = DateUtils.stringToDate(row.getInteger("accountyear") + "-" + row.getInteger("accountperiod"), "yyyy-M");
            // Periods in or after the query month are skipped, as are those older than the window.
            if (!period.before(earliest) && period.before(DateUtils.getFirstDayOfMonth(queryDate))) {
                Date next = DateUtils.getFirstDateOfAnyMonth(period, 1);
                return next.equals(DateUtils.getFirstDayOfMonth(queryDate)) ? queryDate : next;
            }
        }
        return queryDate;
    }

    /**
     * @return 各指标均为空或 0
     */
    public static boolean isEmptyRow(Row row) {
        for (String field : INDICATOR_FIELDS) {
            Object value = row.get(field);
            // A non-numeric non-null value counts as data. Numbers are compared through their
            // string form, so 0.00 counts as empty.
            if (value != null && (!(value instanceof Number) || new BigDecimal(value.toString()).signum() != 0)) {
                return false;
            }
        }
        return true;
    }
}
