/*
 * Builds the table for the comprehensive analysis Qing chart. It reads monthly summary rows per
 * project for an org view and org, and turns them into display rows. getDataSet takes a
 * distributed lock per org view, org and query month. It then either reuses the stored summary
 * rows of the query month, or asks SynthsisSumDataHelper to refresh them and reads them back.
 * loadRptSumDataFromDB picks one month among the loaded months and passes each row of that month
 * to an entry builder chosen by project, which formats amounts, ratios and placeholders. Money
 * amounts go through tranRate and getRate, which convert from the row currency to the chosen
 * currency and amount unit using an exchange rate cache held by the instance.
 */
package kd.tmc.tda.report.synthesis.qing.data;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowMetaFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.entity.qing.QingFieldType;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.sdk.tmc.tda.extpoint.synthesis.ISynthesisLoadDataInterface;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.helper.AmountTransHelper;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tda.common.enums.SynthesisProjectEnum;
import kd.tmc.tda.common.helper.DecisionCommonHelper;
import kd.tmc.tda.common.helper.SynthsisSumDataHelper;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsQingDataPlugin;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;

/**
 * 综合分析Qing 图表-表格取数
 *
 */
public class SynthesisDiagramTableDataPlugin extends AbstractDecisionAnlsQingDataPlugin {

    private static final Log logger = LogFactory.getLog(SynthesisDiagramTableDataPlugin.class);

    //页面显示的字段
    private static String[] newFieldNames = new String[]{
            "project",//项目
            "currmonthtotal",//本月合计
            "lastmonthtotal",//上月合计
            "currmonthdomestic",//本月境内
            "lastmonthdomestic",//上月境内
            "currmonthforeign",//本月境外
            "lastmonthforeign",//上月境外
            "budget",//预算
            "relbudget",//较预算
            "changeamt",//变化额
            "changerate",//变化率
            "bizdate",//日期
    };

    //页面字段类型
    private static DataType[] newDataTypes = new DataType[]{
            DataType.StringType,
            DataType.StringType,
            DataType.StringType,
            DataType.StringType,
            DataType.StringType,
            DataType.StringType,
            DataType.StringType,
            DataType.StringType,
            DataType.StringType,
            DataType.StringType,
            DataType.StringType,
            DataType.DateType
    };

    /**
     * Exchange rates already looked up by getRate, keyed by a string derived from the source
     * currency id, the org view id and the query date. The map lives as long as this plugin
     * instance and nothing here clears it, so repeated amounts within one request look each rate
     * up once.
     */
    private Map<String, BigDecimal> rateCache = new HashMap<>(16);

    /**
     * Declares twelve Qing columns in the same order as newFieldNames. Each entry holds the field
     * key, its localized caption, the Qing field type number and a false flag. Every column except
     * bizdate is a string column, since cells may carry numbers, percent strings such as 45.67% or
     * the placeholder -- built by the entry methods.
     */
    @Override
    protected List<Object[]> getColumnItems() {
        List<Object[]> fied = new LinkedList<>();
        //项目
        fied.add(new Object[]{"project",
                ResManager.loadKDString("项目", "SynthesisDiagramTableDataPlugin_0", "tmc-tda-report", new Object[0]), QingFieldType.String.toNumber(), false});
        //本月合计
        fied.add(new Object[]{"currmonthtotal",
                ResManager.loadKDString("本月合计", "SynthesisDiagramTableDataPlugin_1", "tmc-tda-report", new Object[0]), QingFieldType.String.toNumber(), false});
        //上月合计
        fied.add(new Object[]{"lastmonthtotal",
                ResManager.loadKDString("上月合计", "SynthesisDiagramTableDataPlugin_2", "tmc-tda-report", new Object[0]), QingFieldType.String.toNumber(), false});
        //本月境内
        fied.add(new Object[]{"currmonthdomestic",
                ResManager.loadKDString("本月境内", "SynthesisDiagramTableDataPlugin_3", "tmc-tda-report", new Object[0]), QingFieldType.String.toNumber(), false});
        //上月境内
        fied.add(new Object[]{"lastmonthdomestic",
                ResManager.loadKDString("上月境内", "SynthesisDiagramTableDataPlugin_4", "tmc-tda-report", new Object[0]), QingFieldType.String.toNumber(), false});
        //本月境外
        fied.add(new Object[]{"currmonthforeign",
                ResManager.loadKDString("本月境外", "SynthesisDiagramTableDataPlugin_5", "tmc-tda-report", new Object[0]), QingFieldType.String.toNumber(), false});
        //上月境外
        fied.add(new Object[]{"lastmonthforeign",
                ResManager.loadKDString("上月境外", "SynthesisDiagramTableDataPlugin_6", "tmc-tda-report", new Object[0]), QingFieldType.String.toNumber(), false});
        //预算
        fied.add(new Object[]{"budget",
                ResManager.loadKDString("预算", "SynthesisDiagramTableDataPlugin_7", "tmc-tda-report", new Object[0]), QingFieldType.String.toNumber(), false});
        //较预算
        fied.add(new Object[]{"relbudget",
                ResManager.loadKDString("较预算", "SynthesisDiagramTableDataPlugin_8", "tmc-tda-report", new Object[0]), QingFieldType.String.toNumber(), false});
        //变化额
        fied.add(new Object[]{"changeamt",
                ResManager.loadKDString("变化额", "SynthesisDiagramTableDataPlugin_9", "tmc-tda-report", new Object[0]), QingFieldType.String.toNumber(), false});
        //变化率
        fied.add(new Object[]{"changerate",
                ResManager.loadKDString("变化率", "SynthesisDiagramTableDataPlugin_10", "tmc-tda-report", new Object[0]), QingFieldType.String.toNumber(), false});
        //日期
        fied.add(new Object[]{"bizdate",
                ResManager.loadKDString("日期", "SynthesisDiagramTableDataPlugin_11", "tmc-tda-report", new Object[0]), QingFieldType.Date.toNumber(), false});
        return fied;
    }

    /**
     * Reads the paramMap keys orgview, org, currency and amountunit plus the query date, and
     * returns one row per project. The read and any refresh run under a lock whose key is the org
     * view id, the org id and the first day of the query month as yyyy-MM-dd. Requests for the
     * same org view, org and month are therefore serialized while the summary may be rebuilt.
     */
    @Override
    protected DataSet getDataSet(Map<String, Object> paramMap) {
        long startTime = System.currentTimeMillis();
        DynamicObject orgView = (DynamicObject) paramMap.get("orgview");
        DynamicObject org = (DynamicObject) paramMap.get("org");
        DynamicObject currency = (DynamicObject) paramMap.get("currency");
        String amoutUnit = (String) paramMap.get("amountunit");
        //获取qing上筛选的查询日期
        Date queryDate = DecisionAnlsHelper.getQueryDate(paramMap);
        // The fixed date is the one used for the lock key, the month window and every rate lookup
        // below.
        queryDate = DecisionCommonHelper.fixQueryDate(queryDate);
        List<Map<String, Object>> list = Collections.EMPTY_LIST;
        Date bizDate = null;
        //按组织视图、组织和所选日期对应月加锁
        String lockKey = orgView.getLong("id") + "-" + org.getLong("id") + "-" + DateUtils.formatString(DateUtils.getFirstDayOfMonth(queryDate), "yyyy-MM-dd");
        DLock dLock = DLock.create(lockKey);
        // tryLock is given 60000 ms. A request that does not obtain the lock gets an empty table
        // rather than any summary rows.
        if (dLock.tryLock(60000L)) {
            logger.info("【综合分析】获取分布式锁成功 lock key :" + lockKey);
            try {
                //从表单取出之前查询月份的汇总数据
                DynamicObject[] existSumData = getExistSumData(orgView, org, queryDate);
                // First day of the query month. It is compared with the bizdate of the first
                // stored row to decide whether the stored data already covers this month.
                Date curyyMM = DateUtils.getFirstDateOfAnyMonth(queryDate, 0);
                if (EmptyUtil.isNoEmpty(existSumData)) {
                    //查询日期的当前月份之前已经执行过汇总任务，取出最新那月份的数据
                    bizDate = existSumData[0].getDate("bizdate"); // existSumData按sort、月份倒序排序，取第一个bizDate
                    // Rows are ordered by sort ascending, then bizdate descending, so the first
                    // row carries the latest loaded month among the rows with the lowest sort
                    // value. Only when that month is the query month are the stored rows used as
                    // they are; otherwise the query month is summarised again.
                    if (curyyMM.equals(bizDate)) {
                        //取当前月的数据
                        list = loadRptSumDataFromDB(orgView, org, queryDate, currency, amoutUnit, existSumData);
                    } else {
                        //汇总数据不是当前月的统计数据，重新统计当前月并取出
                        list = loadRptSumDataFromPlugin(orgView, org, queryDate, currency, amoutUnit, curyyMM);
                    }
                } else {
                    //查询日期的当前月和之前都没有统计任务执行过，重新统计当前月并取出
                    long createStartTime = System.currentTimeMillis();
                    bizDate = queryDate;
                    // No stored row exists for the query month or the three months before it, so
                    // the summary is built from scratch and then read back.
                    list = loadRptSumDataFromPlugin(orgView, org, queryDate, currency, amoutUnit, curyyMM);
                    logger.info("综合分析创建数据总耗时：" + (System.currentTimeMillis() - createStartTime));
                }
            } catch (Exception e) {
                // Any failure while loading, refreshing or formatting ends here. list is still the
                // empty list, because it is assigned only after a load method has returned.
                logger.error("【综合分析】取数时错误 lock key: " + lockKey + " 错误信息：" + e);
            } finally {
                // Released in finally, so a failing load does not keep the month locked for other
                // requests.
                dLock.unlock();
            }
        } else {
            logger.info("【综合分析】获取分布式锁失败 lock key :" + lockKey);
            list = Collections.EMPTY_LIST;
        }

        // Row layout comes from the parallel arrays newFieldNames and newDataTypes. Index i of one
        // must describe index i of the other, and the values appended below follow the same order.
        RowMeta builderMeta = RowMetaFactory.createRowMeta(newFieldNames, newDataTypes);
        DataSetBuilder builder = Algo.create("SynthesisDiagramTableDataPlugin.createDataSet").createDataSetBuilder(builderMeta);

        // Each entry map from loadRptSumDataFromDB holds all twelve keys, so every row is
        // complete. An empty list yields a data set with columns but no rows.
        for (Map<String, Object> stringObjectMap : list) {
            List<Object> appendRow = new ArrayList<>(newFieldNames.length);
            appendRow.add(stringObjectMap.get("project"));
            appendRow.add(stringObjectMap.get("currmonthtotal"));
            appendRow.add(stringObjectMap.get("lastmonthtotal"));
            appendRow.add(stringObjectMap.get("currmonthdomestic"));
            appendRow.add(stringObjectMap.get("lastmonthdomestic"));
            appendRow.add(stringObjectMap.get("currmonthforeign"));
            appendRow.add(stringObjectMap.get("lastmonthforeign"));
            appendRow.add(stringObjectMap.get("budget"));
            appendRow.add(stringObjectMap.get("relbudget"));
            appendRow.add(stringObjectMap.get("changeamt"));
            appendRow.add(stringObjectMap.get("changerate"));
            appendRow.add(stringObjectMap.get("bizdate"));
            builder.append(appendRow.toArray());
        }
        DataSet result = builder.build();
        if (result == null) {
            logger.info("综合分析取数为空");
        }
        logger.info("综合分析取数总耗时：" + (System.currentTimeMillis() - startTime));
        return result;
    }

    /**
     * 根据查询日期，从已存在的汇总数据中取这个月、前三个月的汇总数据
     *
     * @param orgView
     * @param org
     * @param queryDate
     * @return
     */
    private DynamicObject[] getExistSumData(DynamicObject orgView, DynamicObject org, Date queryDate) {

        //查询组织视图
        QFilter orgViewFilter = new QFilter("orgview.id", "=", orgView.getPkValue());
        //查询组织
        QFilter orgFilter = new QFilter("org.id", "=", org.getPkValue());
        //查询本位币
        Long baseCurrencyId = AmountTransHelper.getBaseCurrency(orgView.getLong("id"));
        // Summary rows are looked up only in the base currency of the org view. Conversion to the
        // requested currency happens later in tranRate, using each row's own currency.
        QFilter currencyFilter = new QFilter("currency.id", "=", baseCurrencyId);
        // 查询日期的月份 ~ 查询日期的月份之前3个月
        List<Date> firstDayOfMonthList = getfirstDayOfMonthsByQueryDate(queryDate);
        // Matches rows whose bizdate equals one of the four month-first dates exactly, so a row
        // stored under any other day of a month is not found.
        QFilter dateFilter = new QFilter("bizdate", "in", firstDayOfMonthList);

        // Sorted by sort ascending, then bizdate descending. getDataSet relies on the first
        // element for the latest month, and loadRptSumDataFromDB scans in this order, so within
        // one sort value newer months come before older ones.
        DynamicObject[] existSumData = TmcDataServiceHelper.load(
                "tda_synthesissumdata",
                "bizdate,currency,project,"
                        + "currmonthtotal,lastmonthtotal,"
                        + "currmonthdomestic,lastmonthdomestic,currmonthforeign,lastmonthforeign,"
                        + "budget,relbudget,changeamt,changerate,"
                        + "sort",
                new QFilter[]{orgViewFilter, orgFilter, currencyFilter, dateFilter},
                "sort,bizdate desc"
        );

        return existSumData;
    }

    /**
     * 返回查询日期的月份 ~ 查询日期的月份之前3个月 的每月首日
     *
     * @param queryDate
     * @return
     */
    private List<Date> getfirstDayOfMonthsByQueryDate(Date queryDate) {
        //查询日期与前三个月
        List<Date> firstDayOfMonthList = new ArrayList<>(4);
        // Offsets 0, -1, -2 and -3 give the first day of the query month and of each of the three
        // months before it, newest first.
        for (int i = 0; i <= 3; i++) {
            firstDayOfMonthList.add(DateUtils.getFirstDateOfAnyMonth(queryDate, -i));
        }
        return firstDayOfMonthList;
    }

    /**
     * 重新执行汇总任务后，获取表格数据
     *
     * @param orgView
     * @param org
     * @param queryDate
     * @param currency
     * @param amountUnit
     * @param curyyMM
     * @return
     */
    private List<Map<String, Object>> loadRptSumDataFromPlugin(DynamicObject orgView, DynamicObject org, Date queryDate,
                                                               DynamicObject currency, String amountUnit, Date curyyMM) {
        //查询日期所在月的月头晚于当前时间时，不重新执行汇总任务
        if (curyyMM.before(new Date())) {// 本月月头小于当前时间（curyyMM.before(new Date())）
            // The summary job runs only when the first day of the query month lies before the
            // current time. A query for a month that has not begun reads existing rows without any
            // refresh. The results are read back from storage afterwards rather than taken from
            // the helper.
            SynthsisSumDataHelper sumDataHelper = new SynthsisSumDataHelper(orgView, org, null, queryDate);
            sumDataHelper.refreshSumData();
        }
        //取之前查询月份的汇总数据
        DynamicObject[] existSumData = getExistSumData(orgView, org, queryDate);
        // Reloads the four-month window after the refresh. The month actually shown is chosen in
        // loadRptSumDataFromDB, so it may be an earlier month of the window.
        return loadRptSumDataFromDB(orgView, org, queryDate, currency, amountUnit, existSumData);
    }

    /**
     * 根据已存在的汇总数据组装表格数据
     *
     * @param orgView
     * @param org
     * @param queryDate
     * @param currency
     * @param amountUnit
     * @return
     */
    private List<Map<String, Object>> loadRptSumDataFromDB(DynamicObject orgView, DynamicObject org, Date queryDate,
                                                           DynamicObject currency, String amountUnit, DynamicObject[] existSumData) {
        //如果当前bizDate上没有数据就取最近的之前的数据
        Date bizDate = queryDate;
        // The first pass picks the month to show from the ADR rows. The first ADR row, in load
        // order, whose current-month total is non-zero after multiplying by Constants.ONE_HUNDRED
        // and rounding to two places fixes bizDate and ends the scan. Example: 0.00004 becomes
        // 0.004, then 0.00, so it counts as zero, while 0.4567 becomes 45.67 and its bizdate is
        // chosen.
        for (DynamicObject sumData : existSumData) {
            String project = sumData.getString("project");
            SynthesisProjectEnum projectEnum = SynthesisProjectEnum.getEnumByValue(project);
            if (SynthesisProjectEnum.ADR == projectEnum) {
                BigDecimal adrBigDecimal = sumData.getBigDecimal("currmonthtotal").multiply(Constants.ONE_HUNDRED).setScale(2, RoundingMode.HALF_UP);
                //资产负债率不是0就用当前bizdate，如果是0就看是不是下一次循环
                if (adrBigDecimal.compareTo(BigDecimal.ZERO) != 0) {
                    bizDate = sumData.getDate("bizdate");
                    break;
                } else {
                    // A zero ADR clears bizDate. If every ADR row is zero, the second pass adopts
                    // the bizdate of the first loaded row; if no ADR row exists at all, bizDate
                    // stays the query date.
                    bizDate = null;
                }
            }
        }

        //返回给页面的表格数据
        List<Map<String, Object>> synthesisEntryList = new ArrayList<>(10);

        //根据当前queryDate对应bizDate去抽取数据
        for (DynamicObject sumData : existSumData) {
            // Set at most once, from the first row, and then held for the rest of the loop.
            if (bizDate == null) {
                bizDate = sumData.getDate("bizdate");
            }
            //根据bizDate取当前月份的数据填充表格
            if (bizDate.compareTo(sumData.getDate("bizdate")) == 0) {
                //项目
                String project = sumData.getString("project");
                //币别
                Long sumCurrencyId = sumData.getDynamicObject("currency").getLong("id");

                // Only rows whose bizdate equals the chosen month reach here, and the project code
                // selects the entry builder.
                SynthesisProjectEnum projectEnum = SynthesisProjectEnum.getEnumByValue(project);
                switch (projectEnum) {
                    case FD://资金
                        // Fund rows convert their amounts, but the budget and relbudget cells show
                        // --.
                        synthesisEntryList.add(createFundEntry(sumData, sumCurrencyId, false, orgView, queryDate, currency, amountUnit));
                        break;
                    case PR://销售利润率
                    case FC://费用占比
                        synthesisEntryList.add(createProfitRateEntry(sumData));
                        break;
                    case IDA://投资活动
                        // Investment activity rows use the same builder but also convert budget
                        // and relbudget.
                        synthesisEntryList.add(createFundEntry(sumData, sumCurrencyId, true, orgView, queryDate, currency, amountUnit));
                        break;
                    case NA://净资产
                    case EA://经营活动
                        // Net assets and operating activity rows carry totals, change amount and
                        // budget, while their domestic and foreign cells show --.
                        synthesisEntryList.add(createNetAssetsEntry(sumData, sumCurrencyId, orgView, queryDate, currency, amountUnit));
                        break;
                    case ADR://资产负债率
                    case IDR://有息负债率
                    case IDER://有息资产负债率
                        // Ratio rows are stored as fractions and shown as percent strings. A
                        // project code not listed in this switch adds no entry.
                        synthesisEntryList.add(createAssetsDebtRateEntry(sumData));
                    default:
                        break;
                }
            }
        }

        // Every entry gets the chosen month rather than the query date, so the bizdate column
        // reports which month's figures the table holds.
        for (Map<String, Object> entry : synthesisEntryList) {
            entry.put("bizdate", bizDate);
        }
        return synthesisEntryList;
    }


    /**
     * 封装 资金、投资活动 数据
     *
     * @param sumData
     * @param containsBudget
     * @return
     */
    private Map<String, Object> createFundEntry(DynamicObject sumData, Long sumCurrencyId, boolean containsBudget, DynamicObject orgView, Date queryDate,
                                                DynamicObject currency, String amountUnit) {
        // Builds a fund or investment activity row. Each amount goes through tranRate and is
        // rounded HALF_UP to two places, so 1234.565 becomes 1234.57. changerate is not converted,
        // only rounded and suffixed with %, so 12.345 shows as 12.35%. With containsBudget false,
        // the budget and relbudget cells hold -- instead of numbers.
        Map<String, Object> fundEntry = new HashMap<>(16);
        String project = getExtendProjectName(sumData.getString("project"));
        fundEntry.put("project", project);
        if (containsBudget) {
            fundEntry.put("budget", tranRate(sumData.getBigDecimal("budget"), sumCurrencyId, orgView, queryDate, currency, amountUnit).setScale(2, RoundingMode.HALF_UP));
            fundEntry.put("relbudget", tranRate(sumData.getBigDecimal("relbudget"), sumCurrencyId, orgView, queryDate, currency, amountUnit).setScale(2, RoundingMode.HALF_UP));
        } else {
            fundEntry.put("budget", "--");
            fundEntry.put("relbudget", "--");
        }
        fundEntry.put("changerate", sumData.getBigDecimal("changerate").setScale(2, RoundingMode.HALF_UP) + "%");
        fundEntry.put("currmonthtotal", tranRate(sumData.getBigDecimal("currmonthtotal"), sumCurrencyId, orgView, queryDate, currency, amountUnit).setScale(2, RoundingMode.HALF_UP));
        fundEntry.put("lastmonthtotal", tranRate(sumData.getBigDecimal("lastmonthtotal"), sumCurrencyId, orgView, queryDate, currency, amountUnit).setScale(2, RoundingMode.HALF_UP));
        fundEntry.put("currmonthdomestic", tranRate(sumData.getBigDecimal("currmonthdomestic"), sumCurrencyId, orgView, queryDate, currency, amountUnit).setScale(2, RoundingMode.HALF_UP));
        fundEntry.put("lastmonthdomestic", tranRate(sumData.getBigDecimal("lastmonthdomestic"), sumCurrencyId, orgView, queryDate, currency, amountUnit).setScale(2, RoundingMode.HALF_UP));
        fundEntry.put("currmonthforeign", tranRate(sumData.getBigDecimal("currmonthforeign"), sumCurrencyId, orgView, queryDate, currency, amountUnit).setScale(2, RoundingMode.HALF_UP));
        fundEntry.put("lastmonthforeign", tranRate(sumData.getBigDecimal("lastmonthforeign"), sumCurrencyId, orgView, queryDate, currency, amountUnit).setScale(2, RoundingMode.HALF_UP));
        fundEntry.put("changeamt", tranRate(sumData.getBigDecimal("changeamt"), sumCurrencyId, orgView, queryDate, currency, amountUnit).setScale(2, RoundingMode.HALF_UP));
        return fundEntry;
    }

    /**
     * 封装 销售利润率、费用占比 数据
     *
     * @param sumData
     * @return
     */
    private Map<String, Object> createProfitRateEntry(DynamicObject sumData) {
        // Builds a sales profit rate or expense share row. Every value, including changeamt, is
        // treated as already being a percentage: it is rounded to two places and suffixed with %,
        // with no currency or unit conversion. Both budget cells show --.
        Map<String, Object> profitRateEntry = new HashMap<>(16);
        String project = getExtendProjectName(sumData.getString("project"));
        profitRateEntry.put("project", project);
        profitRateEntry.put("budget", "--");
        profitRateEntry.put("relbudget", "--");
        profitRateEntry.put("changerate", sumData.getBigDecimal("changerate").setScale(2, RoundingMode.HALF_UP) + "%");
        profitRateEntry.put("currmonthtotal", sumData.getBigDecimal("currmonthtotal").setScale(2, RoundingMode.HALF_UP) + "%");
        profitRateEntry.put("lastmonthtotal", sumData.getBigDecimal("lastmonthtotal").setScale(2, RoundingMode.HALF_UP) + "%");
        profitRateEntry.put("currmonthdomestic", sumData.getBigDecimal("currmonthdomestic").setScale(2, RoundingMode.HALF_UP) + "%");
        profitRateEntry.put("lastmonthdomestic", sumData.getBigDecimal("lastmonthdomestic").setScale(2, RoundingMode.HALF_UP) + "%");
        profitRateEntry.put("currmonthforeign", sumData.getBigDecimal("currmonthforeign").setScale(2, RoundingMode.HALF_UP) + "%");
        profitRateEntry.put("lastmonthforeign", sumData.getBigDecimal("lastmonthforeign").setScale(2, RoundingMode.HALF_UP) + "%");
        profitRateEntry.put("changeamt", sumData.getBigDecimal("changeamt").setScale(2, RoundingMode.HALF_UP) + "%");
        return profitRateEntry;
    }

    /**
     * 封装 净资产、经营活动 数据
     *
     * @param sumData
     * @return
     */
    private Map<String, Object> createNetAssetsEntry(DynamicObject sumData, Long sumCurrencyId, DynamicObject orgView, Date queryDate,
                                                     DynamicObject currency, String amountUnit) {
        // Converts budget, relbudget, both totals and changeamt through tranRate with the same
        // two-place HALF_UP rounding as fund rows. changerate is only rounded and given a %
        // suffix.
        Map<String, Object> entry = new HashMap<>(16);
        String project = getExtendProjectName(sumData.getString("project"));
        entry.put("project", project);
        //净资产和 经营活动的境内境外没有数据，显示--
        entry.put("currmonthdomestic", "--");
        entry.put("lastmonthdomestic", "--");
        entry.put("currmonthforeign", "--");
        entry.put("lastmonthforeign", "--");
        entry.put("budget", tranRate(sumData.getBigDecimal("budget"), sumCurrencyId, orgView, queryDate, currency, amountUnit).setScale(2, RoundingMode.HALF_UP));
        entry.put("relbudget", tranRate(sumData.getBigDecimal("relbudget"), sumCurrencyId, orgView, queryDate, currency, amountUnit).setScale(2, RoundingMode.HALF_UP));
        entry.put("changerate", sumData.getBigDecimal("changerate").setScale(2, RoundingMode.HALF_UP) + "%");
        entry.put("currmonthtotal", tranRate(sumData.getBigDecimal("currmonthtotal"), sumCurrencyId, orgView, queryDate, currency, amountUnit).setScale(2, RoundingMode.HALF_UP));
        entry.put("lastmonthtotal", tranRate(sumData.getBigDecimal("lastmonthtotal"), sumCurrencyId, orgView, queryDate, currency, amountUnit).setScale(2, RoundingMode.HALF_UP));
        entry.put("changeamt", tranRate(sumData.getBigDecimal("changeamt"), sumCurrencyId, orgView, queryDate, currency, amountUnit).setScale(2, RoundingMode.HALF_UP));
        return entry;
    }

    /**
     * 获取扩展后的项目名
     *
     * @param projectValue 项目名代码
     * @return 扩展后的项目名
     */
    private String getExtendProjectName(String projectValue) {
        // Asks the ISynthesisLoadDataInterface extension point to replace the project name,
        // creating a new proxy on each call. The first result is used when the result list and
        // that element are non-empty; otherwise the name comes from SynthesisProjectEnum for the
        // project code.
        PluginProxy<ISynthesisLoadDataInterface> pluginProxy = PluginProxy.create(ISynthesisLoadDataInterface.class,
                "kd.sdk.tmc.tda.extpoint.synthesis.ISynthesisLoadDataInterface");
        List<Object> lists = pluginProxy.callReplace(loadData -> loadData.getExtendProjectName(projectValue));
        if (EmptyUtil.isNoEmpty(lists) && EmptyUtil.isNoEmpty(lists.get(0))) {
            return (String) lists.get(0);
        }
        return SynthesisProjectEnum.getName(projectValue);
    }

    /**
     * 按汇率将金额换算为目标币别，再按金额单位换算
     *
     * @param amt
     * @param fromCurrencyId
     * @param orgView
     * @param queryDate
     * @param currency
     * @param amountUnit
     * @return
     */
    private BigDecimal tranRate(BigDecimal amt, Long fromCurrencyId, DynamicObject orgView, Date queryDate, DynamicObject currency, String amountUnit) {
        // Multiplies by the rate from getRate, then divides by amountUnit parsed as a decimal.
        // Example: 1,500,000 at rate 0.14 gives 210,000, and with amountUnit 10000 the result is
        // 21. amountUnit must be a numeric string, because new BigDecimal throws
        // NumberFormatException on anything else.
        BigDecimal rate = getRate(fromCurrencyId, orgView, queryDate, currency);
        BigDecimal tranRateAmt = amt.multiply(rate);
        BigDecimal tranUnitAmt = tranRateAmt.divide(new BigDecimal(amountUnit));
        return tranUnitAmt;
    }

    /**
     * 获取汇率，先到缓存中取，取不到再调接口查询并缓存
     *
     * @param fromCurrencyId
     * @param orgView
     * @param queryDate
     * @param currency
     * @return
     */
    private BigDecimal getRate(Long fromCurrencyId, DynamicObject orgView, Date queryDate, DynamicObject currency) {
        // The rate is 1 when the org view has no root org, when source and target currency are the
        // same, or when the exchange rate lookup returns null. Otherwise it is the rate for the
        // root org on the query date.
        Long orgViewId = orgView.getLong("id");
        String key = fromCurrencyId.longValue() + orgViewId.longValue() + DateUtils.formatString(queryDate, "yyyy-MM-dd");
        // A hit returns the stored rate, which may be a fallback 1 cached earlier.
        if (rateCache.containsKey(key)) {
            // 在缓存中命中直接返回， 反之获取并缓存，都查不到用1 兜底
            return rateCache.get(key);
        }
        String orgRootId = TmcOrgDataHelper.getOrgRootId(orgViewId);
        BigDecimal rate = BigDecimal.ONE;
        if (EmptyUtil.isNoEmpty(orgRootId)) {
            // The root org id arrives as a string and is parsed here, so a non-numeric value would
            // throw NumberFormatException.
            long rootOrgId = Long.parseLong(orgRootId);
            // 目标币别
            Long tarCurrencyId = currency.getLong("id");
            if (fromCurrencyId.equals(tarCurrencyId)) {
                rate = BigDecimal.ONE;
            } else {
                // 按根组织获取汇率
                rate = TmcBusinessBaseHelper.getExchangeRate(fromCurrencyId,
                        tarCurrencyId,
                        rootOrgId,
                        queryDate);
                if (rate == null) {
                    rate = BigDecimal.ONE;
                }
            }
        }
        // Fallback rates are cached as well, so a lookup that returned null is not repeated for
        // the same key within this instance.
        rateCache.put(key, rate);
        return rate;
    }

    /**
     * 封装 资产负债率、有息负债率、有息资产负债率 数据
     *
     * @param sumData
     * @return
     */
    private Map<String, Object> createAssetsDebtRateEntry(DynamicObject sumData) {
        // Builds ADR, IDR and IDER rows. All six values are stored as fractions and multiplied by
        // Constants.ONE_HUNDRED before two-place HALF_UP rounding, so 0.4567 shows as 45.67%. The
        // domestic and foreign cells show --, and no currency or unit conversion is applied.
        Map<String, Object> profitRateEntry = new HashMap<>(16);
        String project = getExtendProjectName(sumData.getString("project"));
        profitRateEntry.put("project", project);
        profitRateEntry.put("currmonthdomestic", "--");
        profitRateEntry.put("lastmonthdomestic", "--");
        profitRateEntry.put("currmonthforeign", "--");
        profitRateEntry.put("lastmonthforeign", "--");
        profitRateEntry.put("changerate", sumData.getBigDecimal("changerate").multiply(Constants.ONE_HUNDRED).setScale(2, RoundingMode.HALF_UP) + "%");
        profitRateEntry.put("currmonthtotal", sumData.getBigDecimal("currmonthtotal").multiply(Constants.ONE_HUNDRED).setScale(2, RoundingMode.HALF_UP) + "%");
        profitRateEntry.put("lastmonthtotal", sumData.getBigDecimal("lastmonthtotal").multiply(Constants.ONE_HUNDRED).setScale(2, RoundingMode.HALF_UP) + "%");
        profitRateEntry.put("budget", sumData.getBigDecimal("budget").multiply(Constants.ONE_HUNDRED).setScale(2, RoundingMode.HALF_UP) + "%");
        profitRateEntry.put("relbudget", sumData.getBigDecimal("relbudget").multiply(Constants.ONE_HUNDRED).setScale(2, RoundingMode.HALF_UP) + "%");
        profitRateEntry.put("changeamt", sumData.getBigDecimal("changeamt").multiply(Constants.ONE_HUNDRED).setScale(2, RoundingMode.HALF_UP) + "%");
        return profitRateEntry;
    }

}
