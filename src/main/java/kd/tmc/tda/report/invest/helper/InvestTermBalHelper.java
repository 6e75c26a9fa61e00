/*
 * Computes the investment balance by maturity term. Each row's term text is converted to a numeric
 * termnumber, and rows whose text matches no term are dropped. For Qing analysis, balances are
 * then summed per termnumber, zero-balance rows are added for missing terms, and a term text
 * column is rebuilt from the number. The case expression pairs termnumber n with TERM_ENUMS
 * element n-1, so the list order must match the enums' numbers.
 */
package kd.tmc.tda.report.invest.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.tmc.tda.common.enums.InvestTermEnum;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;

/**
 * <p>@Description 投资理财到期期限余额计算</p>
 * 
 */
public class InvestTermBalHelper {

	private static final String TERM = "term";
	private static final String BALANCE = "balance";
	private static final String TERM_NUMBER = "termnumber";
	public static final List<InvestTermEnum> TERM_ENUMS = Arrays.asList(InvestTermEnum.WITHIN_ONE_MONTH, 
			InvestTermEnum.ONE_TWO_MONTH, InvestTermEnum.TWO_THREE_MONTH, InvestTermEnum.THREE_SIX_MONTH, 
			InvestTermEnum.SIX_MONTH_ONE_YEAR, InvestTermEnum.MORE_THEN_ONE_YEAR, InvestTermEnum.DATELESS);
	public static final List<String> TERM_SECTION = Arrays.asList(InvestTermEnum.WITHIN_ONE_MONTH.getText(), 
			InvestTermEnum.ONE_TWO_MONTH.getText(), InvestTermEnum.TWO_THREE_MONTH.getText(), 
			InvestTermEnum.THREE_SIX_MONTH.getText(), 
			InvestTermEnum.SIX_MONTH_ONE_YEAR.getText(), 
			InvestTermEnum.MORE_THEN_ONE_YEAR.getText(), 
			InvestTermEnum.DATELESS.getText());

	public static DataSet handleDataSet(DataSet ds, boolean qingAnls) {
		// The placeholder 0 marks unmatched rows, and the filter below removes them.
		ds = ds.addField("0", TERM_NUMBER);
		RowMeta rowMetas = ds.getRowMeta();
		ds = ds.map(new MapFunction() {
			public RowMeta getResultRowMeta() {
				return rowMetas;
			}
			public Object[] map(Row row) {
				List<Object> rowInfo = new ArrayList<>(10);
				for (String fieldName : rowMetas.getFieldNames()) {
					if (TERM_NUMBER.equals(fieldName)) {
						String term = row.getString(TERM);
						InvestTermEnum termEnum = InvestTermEnum.getInvestTermEnum(term);
						if (termEnum != null) {
							// getNumber returns a String, so it must parse as an integer or
							// NumberFormatException is thrown.
							rowInfo.add(Integer.parseInt(termEnum.getNumber()));
						} else {
							rowInfo.add(row.get(fieldName));
						}
					} else {
						rowInfo.add(row.get(fieldName));
					}
				}
				return rowInfo.toArray();
			}
		});
		ds = ds.filter(TERM_NUMBER + " != 0");

		if (qingAnls) {
			// 轻分析时按期限汇总余额
			ds = ds.groupBy(new String[] { TERM_NUMBER }).sum(BALANCE).finish();
			// 补齐缺失期限的空行
			ds = dealEmptyRow(ds);

			String term = "case when termnumber=1 then '%1$s' when termnumber=2 then '%2$s' when termnumber=3 then '%3$s' when termnumber=4 then '%4$s' when termnumber=5 then '%5$s'"
					+ " when termnumber=6 then '%6$s' when termnumber=7 then '%7$s' end";
			
			// For example, termnumber 3 gets the text of TWO_THREE_MONTH; a number outside 1 to 7
			// gives null.
			String termCase = String.format(term, TERM_ENUMS.get(0).getText(), TERM_ENUMS.get(1).getText(), TERM_ENUMS.get(2).getText() , TERM_ENUMS.get(3).getText() , TERM_ENUMS.get(4).getText() , TERM_ENUMS.get(5).getText() , TERM_ENUMS.get(6).getText());
					
			ds = ds.addField(termCase, TERM);
		}

		return ds;
	}

	private static DataSet dealEmptyRow(DataSet ds) {
		// 判空操作
		if (DecisionAnlsHelper.checkEmptyAndClose(ds.copy())) {
			return ds;
		}
		RowMeta rowMeta = ds.getRowMeta();
		for (InvestTermEnum termEnum : TERM_ENUMS) {
			if (DecisionAnlsHelper.checkEmptyAndClose(ds.copy().filter(TERM_NUMBER + "=" + termEnum.getNumber()))) {
				// The filler row holds the term number and a zero balance, matching the termnumber
				// and balance fields.
				DataSet bizDs = DecisionAnlsHelper.createRow(InvestTermBalHelper.class.getName(), rowMeta.getFieldNames(),
						rowMeta.getDataTypes(),
						Collections.singletonList(new Object[] { termEnum.getNumber() , 0}));
				ds = ds.union(bizDs);
			}
		}
		return ds;
	}
}
