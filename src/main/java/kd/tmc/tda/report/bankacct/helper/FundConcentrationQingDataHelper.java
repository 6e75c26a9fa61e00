/*
 * Computes six fund concentration ratios for the subordinate orgs of the selected org in the
 * chosen view and returns them as a six-row data set. Non-offset balances give the full and
 * available bases, each split by domestic flag. The numerator is rows with finorgtype '3', plus
 * group-account rows when the extension point returns ids. Each ratio is the numerator over a
 * base, kept as a fraction rather than a percentage, and a zero base gives 0.
 */
package kd.tmc.tda.report.bankacct.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sdk.tmc.tda.extpoint.bankacct.IParentAcctInterface;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.tda.common.helper.CashFundsDataHelper;
import kd.tmc.tda.report.bankacct.extpoint.ParentAcctDefaultExt;
import kd.tmc.tda.report.common.helper.AbstractDecisionDataHelper;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;

public class FundConcentrationQingDataHelper extends AbstractDecisionDataHelper {

    private static final String TMC_TDA_REPORT = "tmc-tda-report";

    private static final String FUNDCONCENTRATION = "fundConcentration";

    private static final String FUNDTYPE = "fundType";

    private static final String FUND_TYPE_NUM = "fundTypeNum";

    private static final String AREA = "area";

    private static final String AREA_NUM = "area_num";

    private static final String AMOUNT = "amount";

    private static final String REALVALIBALANCE = "realvalibalance";

    private static final String ISDOMESTIC = "isdomestic";

    /**
     * Columns kept from the raw fund data; no company columns are selected because every figure is
     * one total for the whole scope.
     */
    private static final String[] SELECT_FIELDS = { "finorgtype", "accountbank", "fundType", AMOUNT, REALVALIBALANCE,
            "isoffset",
            ISDOMESTIC, "acctproperty", "businessunit" };

    /**
     * Column types for the rows built at the end, matched by position to fields: ratio, category
     * label, category number, area label and area number.
     */
    private static final DataType[] dataTypes = { DataType.BigDecimalType, DataType.StringType, DataType.IntegerType, DataType.StringType, DataType.IntegerType };

    private static final String[] fields = { FUNDCONCENTRATION, FUNDTYPE, FUND_TYPE_NUM, AREA, AREA_NUM };

    private static final Log logger = LogFactory.getLog(FundConcentrationQingDataHelper.class);

    /**
     * 资金余额集中度
     */
    @Override
    protected DataSet queryDataSetFromDb(Map<String, Object> paramMap, String algoKey) {
        List<Object[]> list = new ArrayList<>();
        Date queryDate = DecisionAnlsHelper.getQueryDate(paramMap);
        Long orgviewId = ((DynamicObject) paramMap.get("orgview")).getLong("id");
        Long orgId = ((DynamicObject) paramMap.get("org")).getLong("id");
        // Org scope for the fund query is the subordinate org list of the selected org under the
        // chosen view, read through TmcOrgDataHelper's cached lookup.
        List<Long> orgIds = TmcOrgDataHelper.getAllSubordinateOrgsForCache(orgviewId, Collections.singletonList(orgId), true);
        DataSet fundBalance = null;
        DataSet parentBalance = null;
        try {
            parentBalance = CashFundsDataHelper.getFundDataSet(algoKey, orgIds, queryDate, paramMap, false, false);
            parentBalance = parentBalance.select(SELECT_FIELDS);
            // getFundConcentrateDs gets a copy so parentBalance can still be filtered for
            // group-account rows later; both are closed in finally.
            fundBalance = CashFundsDataHelper.getFundConcentrateDs(parentBalance.copy(), orgIds);
            //资金余额
            DataSet sumDs = fundBalance.copy().filter("isoffset = '0'").groupBy(new String[]{ISDOMESTIC}).sum(AMOUNT).sum(REALVALIBALANCE).finish();
            BigDecimal domesticAmount = new BigDecimal(0);
            BigDecimal overseasAmount = new BigDecimal(0);
            BigDecimal cDomesticAmount = new BigDecimal(0);
            BigDecimal cOverseasAmount = new BigDecimal(0);
            // A row with isdomestic '1' fills the domestic totals and any other value fills the
            // overseas ones. An area with no row keeps its zero totals, and null sums count as
            // zero.
            Iterator<Row> iterator = sumDs.iterator();
            while (iterator.hasNext()) {
                Row next = iterator.next();
                BigDecimal subAmount = next.getBigDecimal(AMOUNT) == null ? BigDecimal.ZERO : next.getBigDecimal(AMOUNT);
                BigDecimal subCollectAmount = next.getBigDecimal(REALVALIBALANCE) == null ? BigDecimal.ZERO : next.getBigDecimal(REALVALIBALANCE);
                if ("1".equals(next.getString(ISDOMESTIC))) {
                    domesticAmount = subAmount;
                    cDomesticAmount = subCollectAmount;
                    continue;
                }
                overseasAmount = subAmount;
                cOverseasAmount = subCollectAmount;
            }
            // Each base is domestic plus overseas, e.g. 800 domestic and 200 overseas give 1000.
            BigDecimal amount = domesticAmount.add(overseasAmount);
            BigDecimal collectAmount = cDomesticAmount.add(cOverseasAmount);
            logger.info("资金余额：{}, 资金余额-境内：{}, 资金余额-境外：{},", amount, domesticAmount, overseasAmount);
            logger.info("可用余额：{}, 可用余额-境内：{}, 可用余额-境外：{},", collectAmount, cDomesticAmount, cOverseasAmount);
            // 金融机构账户
            DataSet financialDs =
                    fundBalance.filter("finorgtype = '3'");
            // 集团账户
            List<Long> acctIds = getParentAcctIdsByExtPoint(paramMap);
            // With no group-account ids only the finorgtype '3' rows form the numerator. Otherwise
            // parentBalance rows with finorgtype not '3', fundtype 0 and an accountbank among the
            // ids are added to them.
            DataSet subTotalDs;
            if (!acctIds.isEmpty()) {
                DataSet acctDs = parentBalance.filter("finorgtype != '3' and fundtype = 0 and accountbank in acctIds",
                        Collections.singletonMap("acctIds", acctIds));
                subTotalDs = financialDs.union(acctDs);
            } else {
                subTotalDs = financialDs;
            }
            // Grouped and split by isdomestic like the bases, so domesticTotal and overseasTotal
            // pair with the base of the same area.
            DataSet sumDs1 = subTotalDs.groupBy(new String[]{ISDOMESTIC}).sum(AMOUNT).finish();
            BigDecimal domesticTotal = new BigDecimal(0);
            BigDecimal overseasTotal = new BigDecimal(0);
            Iterator<Row> iterator1 = sumDs1.iterator();
            while (iterator1.hasNext()) {
                Row next = iterator1.next();
                BigDecimal subTotal = next.getBigDecimal(AMOUNT) == null ? BigDecimal.ZERO : next.getBigDecimal(AMOUNT);
                if ("1".equals(next.getString(ISDOMESTIC))) {
                    domesticTotal = subTotal;
                    continue;
                }
                overseasTotal = subTotal;
            }
            BigDecimal subTotal = domesticTotal.add(overseasTotal);
            logger.info("账户小计:{}, 账户-境内小计:{}, 账户-境外小计:{} ", subTotal, domesticTotal, overseasTotal);
            // 全口径
            BigDecimal amountRate = amount.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : subTotal.divide(amount, 4);
            BigDecimal domesticRate = domesticAmount.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : domesticTotal.divide(domesticAmount, 4);
            BigDecimal overseasRate = overseasAmount.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : overseasTotal.divide(overseasAmount, 4);
            // 可归集
            BigDecimal valibalanceRate = collectAmount.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : subTotal.divide(collectAmount, 4);
            BigDecimal valiDomesticRate = cDomesticAmount.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : domesticTotal.divide(cDomesticAmount, 4);
            BigDecimal valiOverseasRate = cOverseasAmount.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : overseasTotal.divide(cOverseasAmount, 4);
            logger.info("全口径:{}, 全口径-境内:{}, 全口径-境外:{}", amountRate, domesticRate, overseasRate);
            logger.info("可归集:{}, 可归集-境内:{}, 可归集-境外:{}", valibalanceRate, valiDomesticRate, valiOverseasRate);
            // 组装数据
            String full = ResManager.loadKDString("全口径", "FundConcentrationQingPlugin_3", TMC_TDA_REPORT, new Object[0]);
            String coll = ResManager.loadKDString("可归集", "FundConcentrationQingPlugin_4", TMC_TDA_REPORT, new Object[0]);
            // Each row holds rate, category label, category number (0 full, 1 available), area
            // label and area number (0 all, 1 domestic, 2 overseas), in the order of fields.
            list.add(new Object[]{amountRate, full, 0, ResManager.loadKDString("全部", "FundConcentrationQingPlugin_6", TMC_TDA_REPORT, new Object[0]), 0});
            list.add(new Object[]{domesticRate, full, 0, ResManager.loadKDString("境内", "FundConcentrationQingPlugin_7", TMC_TDA_REPORT, new Object[0]), 1});
            list.add(new Object[]{overseasRate, full, 0, ResManager.loadKDString("境外", "FundConcentrationQingPlugin_8", TMC_TDA_REPORT, new Object[0]), 2});
            list.add(new Object[]{valibalanceRate, coll, 1, ResManager.loadKDString("全部", "FundConcentrationQingPlugin_6", TMC_TDA_REPORT, new Object[0]), 0});
            list.add(new Object[]{valiDomesticRate, coll, 1, ResManager.loadKDString("境内", "FundConcentrationQingPlugin_7", TMC_TDA_REPORT, new Object[0]), 1});
            list.add(new Object[]{valiOverseasRate, coll, 1, ResManager.loadKDString("境外", "FundConcentrationQingPlugin_8", TMC_TDA_REPORT, new Object[0]), 2});
            return  DecisionAnlsHelper.createRow(algoKey, fields, dataTypes, list);
        } finally {
            // The two source sets are closed whether or not the ratios were built.
            if (fundBalance != null) {
                fundBalance.close();
            }
            if (parentBalance != null) {
                parentBalance.close();
            }
        }
    }

    /**
     * Same lookup as in FundConcentrationDataHelper: ParentAcctDefaultExt is the default
     * implementation and only the first returned list is used. That list must be non-null because
     * the caller calls isEmpty on it.
     */
    private static List<Long> getParentAcctIdsByExtPoint(Map<String, Object> param) {
        IParentAcctInterface interfaceAcct = new ParentAcctDefaultExt();
        PluginProxy<IParentAcctInterface> pluginProxy = PluginProxy.create(interfaceAcct, IParentAcctInterface.class,
                "kd.sdk.tmc.tda.extpoint.bankacct.parentAcct",
                null);
        List<List<Long>> result = pluginProxy.callReplaceIfPresent(impl -> impl.getParentAcct(param));
        return result.get(0);
    }
}
