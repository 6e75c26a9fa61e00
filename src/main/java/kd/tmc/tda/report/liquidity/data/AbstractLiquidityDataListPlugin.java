/*
 * Serves a single-indicator liquidity list in which each subclass supplies an indicator key and a
 * group caption. The field initializer builds a LiquidityIndexDataHelper from that key, and
 * queryDataSet and filterResultDataSet both delegate to this helper, each with its own algo key.
 * getColumns relabels the period columns from the same real query date that queryDataSet puts into
 * the parameters. The key is read while the base constructor runs, before any subclass field is
 * assigned, so getAnalysisIndexName overrides must not depend on subclass state.
 */
package kd.tmc.tda.report.liquidity.data;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.tmc.tda.common.helper.LiquidityDataCheckHelper;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsDataPlugin;
import kd.tmc.tda.report.liquidity.helper.LiquidityDateHelper;
import kd.tmc.tda.report.liquidity.helper.LiquidityIndexDataHelper;

/**
 * 流动性监测-列表插件
 *
 */
public class AbstractLiquidityDataListPlugin extends AbstractDecisionAnlsDataPlugin {

    /**
     * 查询所需字段key
     */
    protected static final List<String> ORG_SELECTFIELD = Arrays.asList("orgid", "rowid", "mixorgname", "orgname", "pid", "isgroupnode", "level", "0  as sumlevel");

    /**
     * 资源文件表key
     */
    protected static final String TMC_TDA_REPORT = "tmc-tda-report";

    /**
     * 指标
     */
    private String analySisIndexName = getAnalysisIndexName();

    /**
     * 指标helper
     */
    private LiquidityIndexDataHelper indexDataHelper = new LiquidityIndexDataHelper(analySisIndexName);

    /**
     * Overwrites "querydate" with the date from LiquidityDataCheckHelper before the helper runs,
     * so the data and the captions built in getColumns refer to the same period.
     */
    @Override
    protected DataSet queryDataSet(ReportQueryParam queryParam) {
        Map<String, Object> paramMap = this.transQueryParam(queryParam);
        Date realQueryDate = LiquidityDataCheckHelper.getRealQueryDate(paramMap);
        paramMap.put("querydate", realQueryDate);
        return this.indexDataHelper.queryDataSet(paramMap, this.createAlgoKey("Liquidity"));
    }

    /**
     * Relabels only the first ReportColumnGroup: columns before it are skipped and the break stops
     * after it. For query year Y and month M, decimalfield becomes "Y-M", decimalfield1 becomes
     * the previous period, and decimalfield2 to decimalfield6 become "(Y-1)-12" through
     * "(Y-5)-12". Months are not zero-padded, so March shows as "Y-3".
     */
    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        ReportQueryParam param = getQueryParam();
        Map<String, Object> paramMap = this.transQueryParam(param);
        Date queryDate = LiquidityDataCheckHelper.getRealQueryDate(paramMap);
        Map<String, Integer> periodMap = LiquidityDateHelper.getYearAndMonth(queryDate);
        Integer year = periodMap.get("year");
        Integer lastMonth = periodMap.get("lastmonth");
        Integer month = periodMap.get("month");
        for (AbstractReportColumn column : columns) {
            if (!(column instanceof ReportColumnGroup)) {
                continue;
            }
            // Replaces the group caption with the subclass caption, which is null when a subclass
            // does not override it.
            column.setCaption(getReportGroupCaption());
            ReportColumnGroup rcp = (ReportColumnGroup) column;
            List<AbstractReportColumn> children = rcp.getChildren();
            for (AbstractReportColumn col : children) {
                // Children that are not ReportColumn keep the empty key, fall to default and keep
                // their caption.
                String fieldKey = "";
                if (col instanceof ReportColumn) {
                    fieldKey = ((ReportColumn) col).getFieldKey();
                }
                switch (fieldKey) {
                    case "decimalfield":
                        col.setCaption(new LocaleString(year.toString() + '-' + month.toString()));
                        break;
                    case "decimalfield1":
                        // The year comes from getLastPeriodYear rather than from year, so it is
                        // paired with lastmonth from the same period map.
                        col.setCaption(new LocaleString(LiquidityDateHelper.getLastPeriodYear(periodMap).toString() + '-' + lastMonth.toString()));
                        break;
                    case "decimalfield2":
                        // Evaluation runs left to right, so year - 1 is computed as an int before
                        // "-12" is appended, giving for example "(Y-1)-12" and not a string
                        // concatenation of Y and "-1".
                        col.setCaption(new LocaleString(year - 1 + "-12"));
                        break;
                    case "decimalfield3":
                        col.setCaption(new LocaleString(year - 2 + "-12"));
                        break;
                    case "decimalfield4":
                        col.setCaption(new LocaleString(year - 3 + "-12"));
                        break;
                    case "decimalfield5":
                        col.setCaption(new LocaleString(year - 4 + "-12"));
                        break;
                    case "decimalfield6":
                        col.setCaption(new LocaleString(year - 5 + "-12"));
                        break;
                    default:
                }
            }
            // Stops after the first group, so any later groups keep their configured captions.
            break;
        }
        return columns;
    }

    /**
     * Row filtering is left entirely to the index helper under its own algo key.
     */
    @Override
    protected DataSet filterResultDataSet(DataSet allAcctSet, ReportQueryParam queryParam) {
        return this.indexDataHelper.queryFilterDataSet(allAcctSet, queryParam,
                this.createAlgoKey("LiquidityFilter"));
    }

    /**
     * 动态报表列名称
     *
     * @return LocaleString
     */
    protected LocaleString getReportGroupCaption() {
        // The base caption is null. Subclasses return a localized string loaded from the
        // tmc-tda-report resource table.
        return null;
    }

    /**
     * 子类实现，获取分析指标
     *
     * @return String
     */
    protected String getAnalysisIndexName() {
        // Called from the field initializer during construction. Subclasses return a constant key
        // such as "quickratio".
        return null;
    }
}
