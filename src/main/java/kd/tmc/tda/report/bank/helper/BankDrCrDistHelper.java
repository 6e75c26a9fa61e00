/*
 * Builds per-bank datasets that set deposit balances (valibalance) beside bank financing repayment
 * amounts (named drawamount). getQingDataSet keeps only the biggest banks by deposit, full-joins
 * them with financing per bank category, and returns the top 10 by balance and then by drawamount.
 * getCommonDataSet does the same per company, with no top cut and with offset columns kept, and
 * turns null amounts into 0. Both narrow the rows by display type: the fund side filters on
 * isdomestic and the finance side on region. fullJoin merges two datasets on shared keys and takes
 * each key from whichever side holds it.
 */
package kd.tmc.tda.report.bank.helper;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.olap.util.Pair;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.enums.FinOrgTypeEnum;
import kd.tmc.tda.common.enums.AcctDisplayByBankTypeEnum;
import kd.tmc.tda.common.helper.CashFundsDataHelper;
import kd.tmc.tda.common.helper.FinanceDataHelper;
import kd.tmc.tda.common.helper.MergeOffsetHandler;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;

import org.apache.commons.lang3.StringUtils;

public class BankDrCrDistHelper {
    private static final Log LOGGER = LogFactory.getLog(BankDrCrDistHelper.class);
    /**
     * Class name used as the prefix of the algo keys passed to the data helpers.
     */
    private static final String ALGOKEY = BankDrCrDistHelper.class.getName();
    public static final String TMC_TDA_REPORT = "tmc-tda-report";
    public static final String DISPLAY_TYPE = "displayType";
    public static final String BANKCATE = "bankcate";
    public static final String ISOFFSET = "isoffset";
    public static final String COMPANY = "company";
    public static final String ISDOMESTIC = "isdomestic";
    public static final String BANKNAME = "bankname";
    public static final String VALIBALANCE = "valibalance";
    public static final String DRAWAMOUNT = "drawamount";
    public static final String CURRENCY = "currency";
    public static final String MIXORGNAME = "mixorgname";
    public static final String FINORGTYPE = "finorgtype";
    public static final char BLANKCHAR = ' ';
    /**
     * Used both as the split size for splitTopBank and as the final row limit.
     */
    public static final int TOP = 10;

    public static DataSet getQingDataSet(Map<String, Object> paramMap, List<Long> orgIds, AcctDisplayByBankTypeEnum dataRangeType) {
        Date queryDate = DecisionAnlsHelper.getQueryDate(paramMap);

        DataSet drDs = CashFundsDataHelper.getFundDataSet(ALGOKEY + "_getFundDataSet", orgIds, queryDate, paramMap, false, true);
        // Available balance is redefined as realvalibalance + realrestrictedamt, so restricted
        // funds count too; for example, 800 available plus 200 restricted gives 1000.
        drDs = drDs.select("bankcatename bankname", "bankcateid bankcate", "isdomestic", "finorgtype",
                        "valibalance", "realvalibalance", "realrestrictedamt")
                .filter("finorgtype = '" + FinOrgTypeEnum.BANK.getValue() + "'" + getDomesticFilter(dataRangeType))
                .updateField("valibalance", "realvalibalance + realrestrictedamt")
                .select("bankname", "bankcate", VALIBALANCE);
        drDs = drDs.groupBy("bankname", BANKCATE).sum(VALIBALANCE).finish();

        // Only getValue0, the top-bank part of the pair, is carried forward.
        Pair<DataSet, DataSet> splitBankDataSet = DecisionAnlsHelper.splitTopBank(drDs, VALIBALANCE, TOP);
        DataSet topBankDrDs = splitBankDataSet.getValue0();

        // paramMap must hold DynamicObjects under orgview and org; a missing entry fails with a
        // NullPointerException here.
        long orgViewId = ((DynamicObject) paramMap.get("orgview")).getLong("id");
        long orgId = ((DynamicObject) paramMap.get("org")).getLong("id");
        Long baseCurrency = (Long) paramMap.get("basecurrency");
        DataSet crDs = FinanceDataHelper.getFinanceDataSet(ALGOKEY + "_getFinanceDataSet", orgIds, queryDate, baseCurrency, orgViewId, orgId);

        // Keeps non-equity bank financing that has a bank category; on this side region plays the
        // role of isdomestic.
        crDs = crDs.select("creditortype,bankcatename bankname,bankcate,repayamount drawamount,region,isequity")
                .filter("isequity=false and creditortype='bank' and bankcate > 0" + getRegionFilter(dataRangeType))
                .groupBy("bankname", BANKCATE).sum(DRAWAMOUNT).finish();

        // A full join keeps banks found on only one side. For example, a bank with financing that
        // is outside the deposit top list still appears, with a null valibalance.
        DataSet unionDs = fullJoin(topBankDrDs, crDs,
                new String[]{BANKCATE, BANKNAME},
                new String[]{VALIBALANCE},
                new String[]{DRAWAMOUNT});

        // Regrouping by name alone merges categories that share a bank name. The result is then
        // sorted by balance desc and drawamount desc and cut to at most 10 rows.
        unionDs = unionDs.groupBy(BANKNAME).sum(VALIBALANCE).sum(DRAWAMOUNT).finish()
                .orderBy(new String[]{VALIBALANCE + " desc", DRAWAMOUNT + " desc"}).top(TOP);
        return unionDs;
    }

    public static DataSet getCommonDataSet(Map<String, Object> paramMap, List<Long> orgIds, Date queryDate) {
        AcctDisplayByBankTypeEnum dataRangeType = getAcctDisplayByBankTypeEnum(paramMap);
        DataSet drDs = CashFundsDataHelper.getFundDataSet(ALGOKEY + "_getFundDataSet", orgIds, queryDate, paramMap, false, true);
        drDs = drDs.select(COMPANY, "bankcatename bankname", "bankcateid bankcate", "isdomestic", "finorgtype",
                        "valibalance", "realvalibalance", "realrestrictedamt", ISOFFSET)
                .filter("finorgtype = '" + FinOrgTypeEnum.BANK.getValue() + "'" + getDomesticFilter(dataRangeType))
                .updateField(VALIBALANCE, "realvalibalance + realrestrictedamt");
        // Groups keep company, domestic flag, org type and offset flag apart; groups whose total
        // balance is zero or negative are dropped.
        drDs = drDs.groupBy(COMPANY, BANKNAME, BANKCATE, "isdomestic", FINORGTYPE, ISOFFSET).sum(VALIBALANCE).finish()
                .filter(VALIBALANCE + " > 0");

        long orgViewId = ((DynamicObject) paramMap.get("orgview")).getLong("id");
        long orgId = ((DynamicObject) paramMap.get("org")).getLong("id");
        Long baseCurrency = (Long) paramMap.get("basecurrency");
        DataSet crDs = FinanceDataHelper.getFinanceDataSet(ALGOKEY + "_getFinanceDataSet", orgIds, queryDate, baseCurrency, orgViewId, orgId);

        crDs = crDs.select("creditortype,bankcatename bankname,bankcate,repayamount drawamount,region,isequity,org company,rowoffset,coloffset")
                .filter("isequity=false and creditortype='bank' and bankcate > 0" + getRegionFilter(dataRangeType))
                .groupBy(COMPANY, BANKNAME, BANKCATE).sum(MergeOffsetHandler.COL_OFFSETFILENAME).sum(DRAWAMOUNT).finish();

        // Matching includes company, and only the deposit side supplies the isdomestic, finorgtype
        // and isoffset flags.
        DataSet unionDs = fullJoin(drDs, crDs,
                new String[]{BANKCATE, BANKNAME, COMPANY},
                new String[]{ISDOMESTIC, FINORGTYPE, ISOFFSET, VALIBALANCE},
                new String[]{MergeOffsetHandler.COL_OFFSETFILENAME, DRAWAMOUNT});

        // Either side of the full join may be absent, so null amounts become 0.0; for example, a
        // company with financing but no deposit gets valibalance 0.0.
        return unionDs.updateFields(new String[]{VALIBALANCE, DRAWAMOUNT},
                new String[]{"case when valibalance is null then 0.0 else valibalance end",
                        "case when drawamount is null then 0.0 else drawamount end"});
    }

    public static AcctDisplayByBankTypeEnum getAcctDisplayByBankTypeEnum(Map<String, Object> paramMap) {
        String displayType = (String) paramMap.get(DISPLAY_TYPE);
        LOGGER.info("BankDrCrDistDataListPlugin.getAcctDisplayByBankTypeEnum displayType:" + displayType);
        return AcctDisplayByBankTypeEnum.getEnumByValue(displayType);
    }

    /**
     * DOMESTIC adds isdomestic = '1' and OVERSEAS adds '0'; any other value, null included, adds
     * nothing, so all rows pass.
     */
    private static String getDomesticFilter(AcctDisplayByBankTypeEnum dataRangeType) {
        String isDomesticFilter = "";
        if (AcctDisplayByBankTypeEnum.DOMESTIC == dataRangeType){
            isDomesticFilter = " and isdomestic = '1'";
        } else if (AcctDisplayByBankTypeEnum.OVERSEAS == dataRangeType){
            isDomesticFilter = " and isdomestic = '0'";
        }
        return isDomesticFilter;
    }

    /**
     * Same choice as getDomesticFilter, but written against the numeric region column of the
     * finance data.
     */
    private static String getRegionFilter(AcctDisplayByBankTypeEnum dataRangeType) {
        String isDomesticFilter = "";
        if(dataRangeType == AcctDisplayByBankTypeEnum.DOMESTIC) {
            isDomesticFilter = " and region = 1 ";
        }else if(dataRangeType == AcctDisplayByBankTypeEnum.OVERSEAS) {
            isDomesticFilter =  " and region = 0 ";
        }
        return isDomesticFilter;
    }

    private static DataSet fullJoin(DataSet left,
                                    DataSet right,
                                    String[] commonColumns,
                                    String[] leftOwnColumns,
                                    String[] rightOwnColumns) {
        // Each key is aliased per side, e.g. bankcate as leftbankcate, so both copies survive the
        // join.
        String[] leftCommonColumns = Arrays.stream(commonColumns)
                .map(o -> o + " as left" + o)
                .toArray(String[]::new);

        String[] rightCommonColumns = Arrays.stream(commonColumns)
                .map(o -> o + " as right" + o)
                .toArray(String[]::new);

        String[] selectedColumns = new String[commonColumns.length + leftOwnColumns.length + rightOwnColumns.length];
        String[] leftColumns = new String[leftCommonColumns.length + leftOwnColumns.length];
        String[] rightColumns = new String[rightCommonColumns.length + rightOwnColumns.length];

        int count = 0, leftCount = 0, rightCount = 0;

        // 以左侧第一个公共列是否有值决定取左侧还是右侧的公共列
        String bankCateId = StringUtils.split(leftCommonColumns[0], BLANKCHAR)[2];
        // Each key comes from the left side when the left copy of the first key is positive,
        // otherwise from the right. For example: (case when leftbankcate > 0 then leftbankname
        // else rightbankname end) as bankname. So the first common column must be a numeric id
        // that is positive on left rows.
        for (int i = 0; i < commonColumns.length; i++)
            selectedColumns[count++] = "(case when " + bankCateId + " > 0 then "
                    + StringUtils.split(leftCommonColumns[i], BLANKCHAR)[2] + " else "
                    + StringUtils.split(rightCommonColumns[i], BLANKCHAR)[2] + " end) as "
                    + commonColumns[i];

        for (String leftCommonColumn : leftCommonColumns)
            leftColumns[leftCount++] = leftCommonColumn;
        // Own columns may be written plain or as 'x as y'; only the output name, ss[0] or ss[2],
        // goes into the final select.
        for (String leftOwnColumn : leftOwnColumns) {
            String[] ss = StringUtils.split(leftOwnColumn, BLANKCHAR);
            selectedColumns[count++] = ss.length == 1 ? ss[0] : ss[2];
            leftColumns[leftCount++] = leftOwnColumn;
        }

        for (String rightCommonColumn : rightCommonColumns)
            rightColumns[rightCount++] = rightCommonColumn;
        for (String rightOwnColumn : rightOwnColumns) {
            String[] ss = StringUtils.split(rightOwnColumn, BLANKCHAR);
            selectedColumns[count++] = ss.length == 1 ? ss[0] : ss[2];
            rightColumns[rightCount++] = rightOwnColumn;
        }

        // Every common column is joined to the same-named column on the other side.
        JoinDataSet joinDataSet = left.join(right, JoinType.FULL);
        for (String commonColumn : commonColumns)
            joinDataSet = joinDataSet.on(commonColumn, commonColumn);

        // Each side is projected with its aliased keys first. The last select drops the left and
        // right prefixes and outputs the common columns, then the left's own columns, then the
        // right's.
        return joinDataSet.select(leftColumns, rightColumns).finish().select(selectedColumns);
    }

}
