/*
 * Rebuilds one month of synthesis summary records for one org view, org and currency. The org and
 * its subordinate orgs are passed to SynthesisRptDataHelper.queryRptData, which returns one row
 * per project. Each row is copied into a new record stamped with the first day of the query date's
 * month. Existing records with the same org view, org, currency and month are then deleted and the
 * new ones saved. The constructor only stores its inputs and all work happens in refreshSumData,
 * so repeated calls replace the month's records rather than adding to them.
 */
package kd.tmc.tda.common.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.helper.AmountTransHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.tda.report.synthesis.helper.SynthesisRptDataHelper;

/**
 * 综合分析月度汇总（tda_synthesissumdata）：按组织视图、组织、币种（为空时用本位币）和查询日所在月（bizdate 为月初）重算各指标项目并替换原有记录
 */
public class SynthsisSumDataHelper {

    private static final String ENTITY = "tda_synthesissumdata";

    /**
     * Amount columns are copied one-to-one by name from each report row into the record, so any
     * name added here must exist both in the query result and on the entity.
     */
    private static final String[] AMOUNT_FIELDS = {"currmonthtotal", "lastmonthtotal", "currmonthdomestic", "lastmonthdomestic",
        "currmonthforeign", "lastmonthforeign", "budget", "relbudget", "changeamt", "changerate"};

    private final DynamicObject orgView;

    private final DynamicObject org;

    private final DynamicObject currency;

    private final Date queryDate;

    /**
     * @param currency 为空时用组织视图的本位币
     */
    public SynthsisSumDataHelper(DynamicObject orgView, DynamicObject org, DynamicObject currency, Date queryDate) {
        this.orgView = orgView;
        this.org = org;
        this.currency = currency;
        this.queryDate = queryDate;
    }

    /**
     * 重算查询日所在月的汇总（SynthesisRptDataHelper.queryRptData），替换同组织视图、组织、币种、月份的记录
     */
    public void refreshSumData() {
        Long baseCurrency = AmountTransHelper.getBaseCurrency(orgView.getLong("id"));
        // Offset 0 maps any day of a month to the first day of that same month, so every refresh
        // within one month writes and deletes under the same bizdate key.
        Date bizDate = DateUtils.getFirstDateOfAnyMonth(queryDate, 0);
        Map<String, Object> paramMap = new HashMap<>(8);
        paramMap.put("orgview", orgView);
        paramMap.put("org", org);
        // The base currency is loaded as an object even when a currency was supplied, because it
        // is the fallback written into paramMap, into each record and into the delete filter.
        DynamicObject baseCurrencyObject = BusinessDataServiceHelper.loadSingle("bd_currency", "id", new QFilter("id", "=", baseCurrency).toArray());
        DynamicObject currencyObject = currency != null ? currency : baseCurrencyObject;
        paramMap.put("currency", currencyObject);
        paramMap.put("querydate", queryDate);
        paramMap.put("basecurrency", baseCurrency);
        // Only these org ids, the chosen org with its subordinates in the org view, are summed by
        // the report query.
        List<Long> orgIds = TmcOrgDataHelper.getAllSubordinateOrgsForCache(orgView.getLong("id"), Collections.singletonList(org.getLong("id")), true);
        List<DynamicObject> sumData = new ArrayList<>(16);
        // A row is produced per project returned, and its sort value is kept so the stored records
        // preserve the report's order.
        for (Row row : SynthesisRptDataHelper.queryRptData(SynthsisSumDataHelper.class.getName(), orgIds, paramMap)) {
            DynamicObject data = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            data.set("orgview", orgView);
            data.set("org", org);
            data.set("currency", currencyObject);
            data.set("bizdate", bizDate);
            data.set("project", row.getString("project"));
            for (String field : AMOUNT_FIELDS) {
                data.set(field, row.getBigDecimal(field));
            }
            data.set("sort", row.getInteger("sort"));
            sumData.add(data);
        }
        // The delete runs only after the query loop finishes, so a query that throws leaves the
        // old records in place. The filter uses the same currencyObject as the new records, so a
        // refresh with the default currency replaces only base-currency records.
        DeleteServiceHelper.delete(ENTITY, new QFilter[]{new QFilter("orgview.id", "=", orgView.getLong("id")),
            new QFilter("org.id", "=", org.getLong("id")), new QFilter("currency.id", "=", currencyObject.getLong("id")), new QFilter("bizdate", "=", bizDate)});
        // When the query returns no rows, the month's old records are still deleted and an empty
        // array is saved.
        SaveServiceHelper.save(sumData.toArray(new DynamicObject[0]));
    }
}
