/*
 * Base for financing-debt distribution list reports: it loads financing records for an
 * organization and its subordinates, and can build merge-offset rows. queryDataSet resolves the
 * org view, organization, base currency and query date from the report parameters, then gathers
 * the subordinate org ids. It loads the finance data with a fixed column list and hands it to the
 * subclass through getFinanceQueryDataset. offsetMerge totals the offset columns of a summarised
 * set's sumlevel-0 rows per list currency, and returns rows in that set's column layout, labelled
 * as the merge offset. setMergeFieldValue fills each debt column of those rows from the matching
 * total.
 */
package kd.tmc.tda.report.finance.data;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.ReportQueryParam;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tda.common.helper.FinanceDataHelper;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsDataPlugin;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;

/**
 * Subclasses implement getFinanceQueryDataset and may call offsetMerge on their result.
 */
public  abstract class AbstractFinDebtDistDataListPlugin extends AbstractDecisionAnlsDataPlugin {

    protected static final String ORG = "org";
    protected static final String ORGNAME = "orgname";
    protected static final String LIST_CURRENCY = "listcurrency";
    protected static final String REPAY_AMOUNT = "repayamount";
    protected static final String SOURCE_TYPE = "sourcetype";
    protected static final String FINANCE_TYPE = "financetype";
    protected static final String BANK_DEBT = "bankdebt";
    protected static final String BOND_DEBT = "bonddebt";
    protected static final String ENTER_DEBT = "enterdebt";
    protected static final String OTHER_DEBT = "otherdebt";
    protected static final String FINORG_DEBT = "finorgdebt";
    protected static final String SETTLE_DEBT = "settledebt";
    protected static final String LEASE_DEBT = "leasedebt";
    protected static final String TOTAL_DEBT = "totaldebt";
    protected static final String TOTAL_EQUITY = "totalequity";
    protected static final String TOTAL_DEBT_WITH_EQUITY = "totaldebtwithequity";
    protected static final String ROW_OFFSET_DEBT = "rowoffset";
    protected static final String COL_OFFSET_DEBT = "coloffset";
    public static final String CREDITORTYPE = "creditortype";
    /**
     * These are the offset columns offsetMerge sums; setMergeFieldValue maps each debt column to
     * one of them, and COL_OFFSET_DEBT serves any column it does not list.
     */
    protected static final String FINORG_OFFSET = "coloffsetfinorg";
    protected static final String SETTLE_OFFSET = "coloffsetsettle";
    protected static final String LEASE_OFFSET = "coloffsetlease";
    protected static final String ENTER_OFFSET = "coloffsetenter";
    protected static final String OTHER_OFFSET = "coloffsetother";
    protected static final String FOREIGN_ENTER_OFFSET = "coloffsetforeignenter";
    protected static final String CNY_OFFSET = "coloffsetcny";
    protected static final String HKD_OFFSET = "coloffsethkd";
    protected static final String USD_OFFSET = "coloffsetusd";
    protected static final String ISEQUITY = "isequity";
    protected static final String REGION = "region";
    protected static final String CURRENCY = "currency";
    protected static final String ISOUTGROUP = "isoutgroup";
    protected static final String CREDITOR_TYPE = "creditortype";
    protected static final String STARTINTDATE = "startintdate";
    protected static final String CREDITOR = "creditor";
    /**
     * Organization-tree columns for subclass selects; the "0  as sumlevel" expression gives every
     * row sumlevel 0, the level offsetMerge filters on.
     */
    protected static final List<String> ORG_SELECTFIELD = Arrays.asList(ORG, "rowid", "mixorgname", "pid", "isgroupnode", "level", "0  as sumlevel", "sortcode");

    @Override
    protected DataSet queryDataSet(ReportQueryParam queryParam) {
        Map<String, Object> paramMap = this.transQueryParam(queryParam);
        Long orgViewId = ((DynamicObject) paramMap.get("orgview")).getLong("id");
        Long orgId = ((DynamicObject) paramMap.get(ORG)).getLong("id");
        Long currencyId = (Long) paramMap.get("basecurrency");
        // The selected org is passed as a one-element list, and the returned ids bound the finance
        // query.
        List<Long> orgIdSet = TmcOrgDataHelper.getAllSubordinateOrgsForCache(orgViewId, Collections.singletonList(orgId), true);
        Date queryDate = DecisionAnlsHelper.getQueryDate(paramMap);
        // Only these columns reach the subclass, so any field it reads must be listed here.
        DataSet allDs = FinanceDataHelper.getFinanceDataSet(this.getClass().getName(), orgIdSet, queryDate,currencyId, orgViewId, orgId)
                .select(new String[]{ORG, FINANCE_TYPE, SOURCE_TYPE, REPAY_AMOUNT, ROW_OFFSET_DEBT, COL_OFFSET_DEBT, ISEQUITY, REGION, CURRENCY, ISOUTGROUP, CREDITOR_TYPE, STARTINTDATE, CREDITOR});
        return getFinanceQueryDataset(allDs, paramMap);
    }

    protected abstract DataSet getFinanceQueryDataset(DataSet allDs, Map<String, Object> paramMap);

    protected DataSet offsetMerge(DataSet bizSet, List<String> mergeFields, List<String> sumFields) {
        // Working on a copy keeps bizSet readable for its row metadata below.
        DataSet dsTemp = bizSet.copy();
        // Only rows at sumlevel 0 are counted, giving one row per list currency with each
        // mergeField summed.
        GroupbyDataSet merTemp = dsTemp.filter("sumlevel = 0").groupBy(new String[]{LIST_CURRENCY});
        for (String mergeField : mergeFields) {
            merTemp.sum(mergeField);
        }
        DataSet mergeSet = merTemp.finish();
        // Iterating a copy leaves mergeSet unread for the final select. The map is keyed by field
        // name only, so with several currencies the values of the last row read remain, and null
        // sums become zero.
        Iterator<Row> rowIterator = mergeSet.copy().iterator();
        Map<String, BigDecimal> mergeFieldMap = new HashMap<>(8);
        while (rowIterator.hasNext()) {
            Row row = rowIterator.next();
            for (String mergeField : mergeFields) {
                mergeFieldMap.put(mergeField, EmptyUtil.isNoEmpty(row.getBigDecimal(mergeField)) ? row.getBigDecimal(mergeField) : BigDecimal.ZERO);
            }
        }

        List<String> selectFields = new LinkedList<>();
        // The output keeps bizSet's column names and order. Columns not handled here become NULL
        // because mergeSet carries only the currency and the sums.
        Field[] fields = bizSet.getRowMeta().getFields();
        for (Field field : fields) {
            if ("mixorgname".equals(field.getName())) {
                selectFields.add(getLoadKDString().concat(" as ").concat(ORGNAME));
            } else if ("sumlevel".equals(field.getName())) {
                selectFields.add("0 as sumlevel");
            } else if (LIST_CURRENCY.equals(field.getName())) {
                selectFields.add(field.getName());
            } else if (sumFields.contains(field.getName())) {
                setMergeFieldValue(mergeFieldMap, selectFields, field.getName());
            } else {
                selectFields.add("NULL as " + field.getName());
            }
        }
        // Every column other than listcurrency is a constant expression, so the result has one row
        // per currency group.
        return mergeSet.select(String.join(",", selectFields));
    }

    private static String getLoadKDString() {
        return ResManager.loadKDString("'合并抵消'", "AbstractFinDebtDistDataListPlugin_0", "tmc-tda-report", new Object[0]);
    }

    /**
     * Appends a literal "value as field" expression, and toPlainString keeps plain digits, so 1E+3
     * is written as 1000. If the needed offset key is absent from the map, because mergeFields
     * omits it or no row reached the sum, get returns null and a NullPointerException is thrown.
     */
    private void setMergeFieldValue(Map<String, BigDecimal> mergeFieldMap, List<String> selectFields, String fieldName) {
        switch (fieldName) {
            case FINORG_DEBT:
                selectFields.add(mergeFieldMap.get(FINORG_OFFSET).toPlainString() + " as " + fieldName);
                break;
            case SETTLE_DEBT:
                selectFields.add(mergeFieldMap.get(SETTLE_OFFSET).toPlainString() + " as " + fieldName);
                break;
            case LEASE_DEBT:
                selectFields.add(mergeFieldMap.get(LEASE_OFFSET).toPlainString() + " as " + fieldName);
                break;
            case ENTER_DEBT:
            case "ingroupenterdebt":
                selectFields.add(mergeFieldMap.get(ENTER_OFFSET).toPlainString() + " as " + fieldName);
                break;
            case "foreignsubtotal":
            case "foreignenterdebt":
                selectFields.add(mergeFieldMap.get(FOREIGN_ENTER_OFFSET).toPlainString() + " as " + fieldName);
                break;
            case "totaldebtcny":
            case "ingroupdebtcny":
                selectFields.add(mergeFieldMap.get(CNY_OFFSET).toPlainString() + " as " + fieldName);
                break;
            case "totaldebthkd":
            case "ingroupdebthkd":
                selectFields.add(mergeFieldMap.get(HKD_OFFSET).toPlainString() + " as " + fieldName);
                break;
            case "totaldebtusd":
            case "ingroupdebtusd":
                selectFields.add(mergeFieldMap.get(USD_OFFSET).toPlainString() + " as " + fieldName);
                break;
            case OTHER_DEBT:
            case "totaldebtother":
            case "ingroupdebtother":
                selectFields.add(mergeFieldMap.get(OTHER_OFFSET).toPlainString() + " as " + fieldName);
                break;
            // The domestic subtotal adds three offsets: enter 10, other 5 and finorg 2 give "17 as
            // domesticsubtotal".
            case "domesticsubtotal":
                selectFields.add(mergeFieldMap.get(ENTER_OFFSET).add(mergeFieldMap.get(OTHER_OFFSET)).add(mergeFieldMap.get(FINORG_OFFSET)).toPlainString() + " as " + fieldName);
                break;
            // Any sum field not named above, such as totaldebt, takes the general column offset.
            default:
                selectFields.add(mergeFieldMap.get(COL_OFFSET_DEBT).toPlainString() + " as " + fieldName);
                break;
        }
    }

}
