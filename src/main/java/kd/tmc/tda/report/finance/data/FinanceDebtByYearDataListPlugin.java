/*
 * Builds the loan-by-term-year report: non-equity financing rows for the selected organizations
 * are bucketed into term years 1 to 6, split into in-group and out-of-group amounts, and rolled up
 * along the organization view. queryDataSet drives the flow. groupby pivots the per-term rows into
 * the 21 sum fields listed by getSumField, unionOrgInfo attaches org-tree columns, and dealDayNum
 * computes amount-weighted average terms in years. Negative column-offset amounts become a
 * separate elimination row. A final subtotal row receives the grand-total average terms from
 * dealDayNum.
 */
package kd.tmc.tda.report.finance.data;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.ReportQueryParam;
import kd.tmc.fbp.common.helper.DataSetHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tda.common.helper.FinanceDataHelper;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsDataPlugin;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;
import kd.tmc.tda.report.finance.helper.FinanceTermDateHelper;

/**
 * 贷款按年(含债券)
 */
public class FinanceDebtByYearDataListPlugin extends AbstractDecisionAnlsDataPlugin {


    @Override
    protected DataSet queryDataSet(ReportQueryParam param) {
        Map<String, Object> paramMap = transQueryParam(param);
        List<Long> orgIds = (List<Long>) paramMap.get("allorgids");
        Date queryDate = DecisionAnlsHelper.getQueryDate(paramMap);
        long orgViewId = ((DynamicObject) paramMap.get("orgview")).getLong("id");
        long orgId = ((DynamicObject) paramMap.get("org")).getLong("id");
        Long baseCurrency = (Long) paramMap.get("basecurrency");
        DataSet orgDs = TmcOrgDataHelper.getOrgDateSet(orgViewId);
        DataSet ds = FinanceDataHelper.getFinanceDataSet(this.getClass().getName(), orgIds,
                queryDate, baseCurrency, orgViewId, orgId);
         //排除权益类融资
        ds = ds.filter("isequity=false");

        // dealDayNum receives copies so that ds and orgDs stay readable by the steps below.
        // Element 0 holds average terms per org-tree row; element 1 holds the single grand-total
        // row.
        DataSet[] avgTermDs = dealDayNum(ds.copy(), orgDs.copy());
        // termyearnumber starts at 0 as a placeholder that FinanceTermDateHelper.parseTerm works
        // on with term. repayamount is renamed drawamount, so the later steps treat balances as
        // drawn amounts.
        ds = ds.select("isoutgroup,org orgid,term,repayamount drawamount,rowoffset,coloffset,0 termyearnumber");

        // Row offsets are folded into the amount here, so an amount of 500 with rowoffset -200
        // counts as 300.
        ds = ds.updateField("drawamount", "drawamount + rowoffset");
        ds = FinanceTermDateHelper.parseTerm(ds);
        // Collapses rows to one per org, in/out-group flag and term year, keeping the coloffset
        // sum so elimination amounts can be taken out below.
        DataSet yearDs = ds.groupBy(new String[]{"orgid", "isoutgroup", "termyearnumber"})
                .sum("drawamount").sum("coloffset").finish();

        // Two copies are made: one feeds the per-org pivot, the other the column-offset rows.
        DataSet[] dataSets = DataSetHelper.copy(yearDs);
        yearDs = dataSets[0];
        DataSet allDs = groupby(dataSets[1]);
        //列抵消
        DynamicObjectCollection parentOrgs = (DynamicObjectCollection)param.getFilter().getFilterItem("filter_company").getValue();
        // Only negative column offsets become elimination rows. Their offset replaces drawamount,
        // and they are booked on the first company in the filter_company selection, so parentOrgs
        // must not be empty.
        DataSet colOffsetDs = yearDs.filter("coloffset < 0").updateFields(new String[]{"drawamount", "orgid"},
                new String[]{"coloffset", parentOrgs.get(0).getString("id")});
        colOffsetDs = groupby(colOffsetDs);


        List<String> sumFields = getSumField();

        // The RIGHT join keeps every org from the view even when it has no amounts, so the level
        // roll-up sees the whole tree. The LEFT join keeps only elimination rows that carry
        // amounts.
        allDs = unionOrgInfo(allDs, orgDs.copy(), sumFields, JoinType.RIGHT);
        colOffsetDs = unionOrgInfo(colOffsetDs, orgDs, sumFields, JoinType.LEFT);
        // The elimination row gets orgid -1 and is marked as a non-group node, so it shows under
        // its own label rather than inside the org hierarchy.
        colOffsetDs = colOffsetDs.updateFields(new String[]{"orgid", "isgroupnode", "mixorgname"},
                new String[]{"-1", "'0'", ResManager.loadKDString("'合并抵消'", "CashCateDataListPlugin_0", "tmc-tda-report", new Object[0])});

        // Zero average terms give the elimination row the columns that sumDataSet has, which the
        // union below relies on.
        colOffsetDs=colOffsetDs.addFields(new String[]{"0","0","0"},
                new String[]{"avgterm","inavgterm","outavgterm"});
        // Rolls amounts up the org levels and drops rows with no total balance. It then replaces
        // orgid with rowid so the rows can match the average-term rows from dealDayNum.
        DataSet sumDataSet = getSumDataSetByLevel(allDs, sumFields, "mixorgname,orgid,sortcode")
                .filter("stat > 0")
                .updateField("orgid", "rowid");

        String[] sumDataSetFields = sumDataSet.getRowMeta().getFieldNames();
        // The left join keeps every summary row; orgs without weighted rows get null average
        // terms.
        sumDataSet = sumDataSet.leftJoin(avgTermDs[0]).on("rowid","rowid").select(sumDataSetFields,
                new String[]{"avgterm","inavgterm","outavgterm"}).finish();

        List<Long> subOrgIds = (List<Long>)paramMap.get("suborgids");
        // Without subordinate orgs, only the selected company's row remains; otherwise only the
        // listed subordinates are kept.
        if(EmptyUtil.isEmpty(subOrgIds)){
            sumDataSet = sumDataSet.filter("orgid="+parentOrgs.get(0).getString("id"))
                    .filter("stat > 0");
        }else{
            sumDataSet = sumDataSet.filter("orgid in subOrgIds", Collections.singletonMap("subOrgIds", subOrgIds))
                    .filter("stat > 0");
        }
        // Rows are sorted by sortcode before the elimination row is appended. The constant
        // groupcol puts every row in one group, so addSubTotalDataSet yields one total over both.
        sumDataSet = sumDataSet.orderBy(new String[]{"sortcode"})
                .union(colOffsetDs.select(sumDataSet.getRowMeta().getFieldNames()))
                .addField("'groupcol'","groupcol");
        DataSet totalSet = addSubTotalDataSet(sumDataSet, Collections.singletonList("groupcol"), sumFields, "mixorgname");

        BigDecimal totalAvgTerm = BigDecimal.ZERO;
        BigDecimal totalInAvgTerm = BigDecimal.ZERO;
        BigDecimal totalOuntAvgTerm = BigDecimal.ZERO;
        DataSet otalAvgDs = avgTermDs[1];
        // avgTermDs[1] comes from a key-less groupBy, so it holds one row and the loop simply
        // reads it. With no row, the totals stay zero.
        while (otalAvgDs.hasNext()){
            Row totalRow = otalAvgDs.next();
            totalAvgTerm = totalRow.getBigDecimal("avgterm");
            totalInAvgTerm = totalRow.getBigDecimal("inavgterm");
            totalOuntAvgTerm = totalRow.getBigDecimal("outavgterm");
        }
        // Average terms are not additive, so the subtotal's values are replaced by the weighted
        // grand-total terms, passed as plain-string numeric expressions.
        totalSet = totalSet.updateFields(new String[]{"avgterm", "inavgterm", "outavgterm"},
                new String[]{totalAvgTerm.toPlainString(), totalInAvgTerm.toPlainString(), totalOuntAvgTerm.toPlainString()});
        return sumDataSet.union(totalSet);
    }

    /**
     * Pivots term-year rows into one row per org. A row with isoutgroup=0, termyearnumber=3 and
     * drawamount 100 yields threein=100, instat=100, threestat=100 and stat=100, with every other
     * field 0. A term year outside 1 to 6 reaches only instat or outstat and stat. An isoutgroup
     * other than 0 or 1 reaches only the per-year stat fields and stat.
     */
    private DataSet groupby(DataSet ds) {
        String sic = "orgid, isoutgroup,termyearnumber,drawamount," +
                "case when isoutgroup=0 and termyearnumber=1 then drawamount else 0 end as onein," +
                "case when isoutgroup=0 and termyearnumber=2 then drawamount else 0 end as twoin," +
                "case when isoutgroup=0 and termyearnumber=3 then drawamount else 0 end as threein," +
                "case when isoutgroup=0 and termyearnumber=4 then drawamount else 0 end as fourin," +
                "case when isoutgroup=0 and termyearnumber=5 then drawamount else 0 end as fivein," +
                "case when isoutgroup=0 and termyearnumber=6 then drawamount else 0 end as sixin," +
                "case when isoutgroup=0 then drawamount else 0 end as instat," +

                "case when isoutgroup=1 and termyearnumber=1 then drawamount else 0 end as oneout," +
                "case when isoutgroup=1 and termyearnumber=2 then drawamount else 0 end as twoout," +
                "case when isoutgroup=1 and termyearnumber=3 then drawamount else 0 end as threeout," +
                "case when isoutgroup=1 and termyearnumber=4 then drawamount else 0 end as fourout," +
                "case when isoutgroup=1 and termyearnumber=5 then drawamount else 0 end as fiveout," +
                "case when isoutgroup=1 and termyearnumber=6 then drawamount else 0 end as sixout," +
                "case when isoutgroup=1 then drawamount else 0 end as outstat," +

                "case when termyearnumber=1 then drawamount else 0 end as onestat," +
                "case when termyearnumber=2 then drawamount else 0 end as twostat," +
                "case when termyearnumber=3 then drawamount else 0 end as threestat," +
                "case when termyearnumber=4 then drawamount else 0 end as fourstat," +
                "case when termyearnumber=5 then drawamount else 0 end as fivestat," +
                "case when termyearnumber=6 then drawamount else 0 end as sixstat," +
                "drawamount as stat";
        ds = ds.select(sic);
        GroupbyDataSet groupbyDataSet = ds.groupBy(new String[]{"orgid"});
        List<String> sumFields = getSumField();
        for (String sumField : sumFields) {
            groupbyDataSet = groupbyDataSet.sum(sumField);
        }
        return groupbyDataSet.finish();
    }

    /**
     * Attaches org-tree columns by orgid with the caller's join type, keeping the columns that
     * DecisionAnlsHelper.getSelectField derives from sumFields.
     */
    private DataSet unionOrgInfo(DataSet ds, DataSet orgDs, List<String> sumFields, JoinType joinType) {
        return ds.join(orgDs, joinType)
                .on("orgid", "orgid")
                .select(DecisionAnlsHelper.getSelectField(sumFields))
                .finish();
    }

    /**
     * The amount fields are exactly the 21 pivot sum fields.
     */
    @Override
    protected Set<String> getAmountFields() {
        Set<String> fields = new HashSet<>(32);
        fields.addAll(getSumField());
        return fields;
    }

    /**
     * Single source of the pivot field names, used by groupby, the level roll-up, the subtotal and
     * getAmountFields. The names must match the aliases in groupby's select.
     */
    private List<String> getSumField() {
        List<String> fields = new ArrayList<>(22);
        fields.add("onein");
        fields.add("twoin");
        fields.add("threein");
        fields.add("fourin");
        fields.add("fivein");
        fields.add("sixin");
        fields.add("instat");
        fields.add("oneout");
        fields.add("twoout");
        fields.add("threeout");
        fields.add("fourout");
        fields.add("fiveout");
        fields.add("sixout");
        fields.add("outstat");
        fields.add("onestat");
        fields.add("twostat");
        fields.add("threestat");
        fields.add("fourstat");
        fields.add("fivestat");
        fields.add("sixstat");
        fields.add("stat");
        return fields;
    }


    /**
     * 按天数加权计算平均期限（年），返回按组织汇总的结果和总计结果
     */
    private DataSet[] dealDayNum(DataSet detailData, DataSet orgDataSet) {
        // days starts at 0 and is filled per row below; avgrepayamout copies repayamount and
        // serves as the weight.
        detailData = detailData.addFields(new String[]{"0","repayamount"}, new String[]{"days", "avgrepayamout"});
        RowMeta rowMeta = detailData.getRowMeta();
        // The function reuses rowMeta from before the map, so the output keeps the same columns
        // and only the days slot changes.
        detailData = detailData.map(new MapFunction() {

            @Override
            public Object[] map(Row row) {
                Object[] data = RowUtil.toArray(row);
                int days = 0;
                int daysIndex = rowMeta.getFieldIndex("days",false);
                Date startIntDate = row.getDate("startintdate");
                Date expiredDate = row.getDate("expiredate");
                if(EmptyUtil.isEmpty(startIntDate) || EmptyUtil.isEmpty(expiredDate)){
                    days = 0;
                }else{
                   days = DateUtils.getDiffDays(startIntDate,expiredDate);
                }
                // Missing dates or a non-positive span count as one day, so such rows still carry
                // a small positive weight instead of zero or a negative value.
                if(days <= 0){
                    days = 1;
                }
                data[daysIndex] = days;
                return data;
            }

            @Override
            public RowMeta getResultRowMeta() {
                return rowMeta;
            }

        });

        // Amount times days is the numerator of the weighted term.
        detailData = detailData.addField("days * avgrepayamout","dmavgrepayamout");
        detailData = detailData.select("org,rowoffset,coloffset,perpetualbond,isoutgroup,dmavgrepayamout,avgrepayamout");
        // Copies the weights into in-group and out-of-group columns so all three averages come
        // from the same sums.
        detailData = detailData.select("org,rowoffset,coloffset,perpetualbond,dmavgrepayamout,avgrepayamout," +
                "case when isoutgroup=0 then dmavgrepayamout else 0 end as indmavgrepayamout," +
                "case when isoutgroup=0 then avgrepayamout else 0 end as inavgrepayamout," +
                "case when isoutgroup=1 then dmavgrepayamout else 0 end as outdmavgrepayamout," +
                "case when isoutgroup=1 then avgrepayamout else 0 end as outavgrepayamout");

        // The first filter, rows with no row offset that are not perpetual bonds, feeds the
        // per-org averages. The second filter also requires no column offset and feeds the grand
        // total.
        DataSet[] splitDataSet = detailData.splitByFilter(new String[]{"rowoffset = 0 and perpetualbond = false",
                "rowoffset = 0 and coloffset = 0 and perpetualbond = false"},false);
        DataSet sumData = splitDataSet[0].groupBy(new String[]{"org"}).sum("dmavgrepayamout")
                .sum("avgrepayamout")
                .sum("indmavgrepayamout")
                .sum("inavgrepayamout")
                .sum("outdmavgrepayamout")
                .sum("outavgrepayamout")
                .finish();
        // The left join from the org data puts every org-tree node in the result, with null sums
        // where an org has no rows, before the level roll-up.
        DataSet leftJoinSet = orgDataSet.leftJoin(sumData).on("org", "org")
                .select(new String[]{"rowid", "pid", "isgroupnode", "level", "mixorgname as org_name","sortcode"},
                        sumData.getRowMeta().getFieldNames())
                .finish()
                .addField("0","sumlevel");
        // Average term in years is sum(days × amount) / (sum(amount) × 365), or 0 when the amount
        // sum is zero or null. For example, 100 over 730 days and 300 over 365 days give (73000 +
        // 109500) / (400 × 365) = 1.25.
        DataSet sumDataSet = DecisionAnlsHelper.getSumDataSetByLevel(leftJoinSet,
                Arrays.asList(new String[]{"dmavgrepayamout","avgrepayamout","indmavgrepayamout","inavgrepayamout","outdmavgrepayamout","outavgrepayamout"}), "")
                .select("rowid,case when avgrepayamout = 0 or avgrepayamout is null then 0 " +
                        "else dmavgrepayamout/(avgrepayamout*365) end as avgterm,"+
                        "case when inavgrepayamout = 0 or inavgrepayamout is null then 0 " +
                        "else indmavgrepayamout/(inavgrepayamout*365) end as inavgterm,"+
                        "case when outavgrepayamout = 0 or outavgrepayamout is null then 0 " +
                        "else outdmavgrepayamout/(outavgrepayamout*365) end as outavgterm ");

        // The key-less groupBy gives one grand-total row, computed with the same formula from the
        // second split.
        DataSet total = splitDataSet[1].groupBy().sum("dmavgrepayamout").sum("avgrepayamout")
                .sum("indmavgrepayamout")
                .sum("inavgrepayamout")
                .sum("outdmavgrepayamout")
                .sum("outavgrepayamout")
                .finish().select("case when avgrepayamout = 0 or avgrepayamout is null then 0 " +
                "else dmavgrepayamout/(avgrepayamout*365) end as avgterm,"+
                "case when inavgrepayamout = 0 or inavgrepayamout is null then 0 " +
                "else indmavgrepayamout/(inavgrepayamout*365) end as inavgterm,"+
                "case when outavgrepayamout = 0 or outavgrepayamout is null then 0 " +
                "else outdmavgrepayamout/(outavgrepayamout*365) end as outavgterm ");
        return new DataSet[]{sumDataSet,total};
    }
}
