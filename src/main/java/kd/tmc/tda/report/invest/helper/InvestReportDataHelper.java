/*
 * Static helpers shared by the investment reports. Two of them rewrite DataSet rows through a map
 * that keeps the original row meta: one fills a date column from a datetype index, and the other
 * turns investtype codes into localized names. getCustomType reduces the customtype parameter to
 * one of four date ranges. addChildren appends amount, profit and rate columns to a column group.
 */
package kd.tmc.tda.report.invest.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.report.ColumnStyle;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tda.common.enums.DateRangeEnum;
import kd.tmc.tda.common.helper.FinanceCostDateHelper;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;

public class InvestReportDataHelper {

    public static final String TMC_TDA_REPORT = "tmc-tda-report";
    public static final String CUSTOM_TYPE = "customtype";
    public static final String DATE_TYPE = "datetype";
    public static final String DATE = "date";
    public static final String INVEST_TYPE = "investtype";

    public static DataSet parseDateType(DataSet dataset, Date queryDate) {
        //给数据集增加日期列
        dataset = dataset.addField("'0'", "date");
        // Each row's datetype is used as an index into this array, so datetype must fall within
        // its bounds.
        String[] dateArray = FinanceCostDateHelper.parseNewDateType(queryDate);
        RowMeta rowMetas = dataset.getRowMeta();

        dataset = dataset.map(new MapFunction() {
            @Override
            public RowMeta getResultRowMeta() {
                return rowMetas;
            }

            @Override
            public Object[] map(Row row) {
                List<Object> rowInfo = new ArrayList<>(64);
                for (String fieldName : rowMetas.getFieldNames()) {
                    Integer dateType = row.getInteger(DATE_TYPE);
                    // A row with a null datetype keeps the '0' placeholder in its date column.
                    if (DATE.equals(fieldName) && (dateType != null)) {
                        rowInfo.add(dateArray[dateType]);
                    } else {
                        rowInfo.add(row.get(fieldName));
                    }
                }
                return rowInfo.toArray();
            }
        });
        return dataset;
    }

    public static String getCustomType(Map<String, Object> paramMap) {
        String type = (String) paramMap.get(CUSTOM_TYPE);
        // Any value other than the year, half-year, season or month values, including null or
        // empty, falls back to month.
        if (EmptyUtil.isNoEmpty(type) && (DateRangeEnum.YEAR.getValue().equals(type) || DateRangeEnum.HALF_YEAR.getValue().equals(type)
                || DateRangeEnum.SEASON.getValue().equals(type) || DateRangeEnum.MONTH.getValue().equals(type))) {
            return type;
        } else {
            return DateRangeEnum.MONTH.getValue();
        }
    }
    
    public static DataSet parseInvestType(DataSet dataSet) {
  		// Collectors.toMap throws IllegalStateException if two enum items share a value.
  		List<ValueMapItem> investType = DecisionAnlsHelper.getEnumItemsByProperty("cim_investvarieties", INVEST_TYPE);
  		Map<String, LocaleString> typeMap = investType.stream().collect(Collectors.toMap(ValueMapItem::getValue, ValueMapItem::getName));
  		RowMeta rowMetas = dataSet.getRowMeta();
  		dataSet = dataSet.map(new MapFunction() {
  			public RowMeta getResultRowMeta() {
  				return rowMetas;
  			}
  			public Object[] map(Row row) {
  				List<Object> rowInfo = new ArrayList<>(16);
  				for (String fieldName : rowMetas.getFieldNames()) {
  					String investType = row.getString(INVEST_TYPE);
  					if (INVEST_TYPE.equals(fieldName) && (null != investType)) {
  						// Every non-null investtype must be a key in typeMap, or get returns null
  						// and getLocaleValue throws.
  						rowInfo.add(typeMap.get(investType).getLocaleValue());
  					} else {
  						rowInfo.add(row.get(fieldName));
  					}
  				}
  				return rowInfo.toArray();
  			}
  		});
  		return dataSet;
  	}
    
	public static void addChildren(ReportColumnGroup group, String fieldKeyPrefix) {
		// For the prefix "p" this adds the columns p_amount, p_profit and p_rate, in that order;
		// the rate column is text, not decimal.
		buildReportColumn(group, fieldKeyPrefix + "_amount", ResManager.loadKDString("累计金额", "InvestReportDataHelper_3", TMC_TDA_REPORT), "decimal");
		buildReportColumn(group, fieldKeyPrefix + "_profit", ResManager.loadKDString("收益", "InvestReportDataHelper_1", TMC_TDA_REPORT), "decimal");
		buildReportColumn(group, fieldKeyPrefix + "_rate", ResManager.loadKDString("平均收益率", "InvestReportDataHelper_2", TMC_TDA_REPORT), "text");
	}
	
	/**
	 * Each column is right-aligned, shows two decimals and displays zeros rather than blanks.
	 */
	private static void buildReportColumn(ReportColumnGroup group, String fieldKey, String caption, String fieldType) {
		ReportColumn newCol = new ReportColumn();
		newCol.setHideSingleColumnRow(false);
		newCol.setFieldKey(fieldKey);
		newCol.setFieldType(fieldType);
		newCol.setScale(2);
		newCol.setZeroShow(true);
		ColumnStyle style = new ColumnStyle();
		style.setTextAlign("right");
		newCol.setStyle(style);
		newCol.setCaption(new LocaleString(caption));
		group.getChildren().add(newCol);
	}
}
