/*
 * Supplies chart data on used and remaining credit, split into domestic and overseas, for one
 * selected org. getQueryParam fills allorgids and suborgids in the parameter map.
 * CreditLimitHelper.query and processDataSet then build the summed org tree. getDataSet takes the
 * selected org's row and turns it into four rows (domestic and overseas, each used and remaining),
 * tagged with type and typename. Drill-through opens the tda_creditlimitbyarearpt report from both
 * fireLinkageInfo and updateShowParam.
 */
package kd.tmc.tda.report.credit.qing.data;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.qing.QingFieldType;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.mvc.SessionManager;
import kd.bos.report.ReportShowParameter;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsQingDataPlugin;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;
import kd.tmc.tda.report.credit.helper.CreditLimitHelper;

public class CreditLimitByAreaDataPlugin extends AbstractDecisionAnlsQingDataPlugin {
	private static final String DOMESTIC = "domestic";
	private static final String OVERSEAS = "overseas";
	private static final String AREAS = "areas";
	private static final String TYPE = "type";
    private static final String USEAMT_DOMESTIC = "useamt_domestic";
	private static final String AVARAMT_DOMESTIC = "avaramt_domestic";
	private static final String USEAMT_OVERSEAS = "useamt_overseas";
	private static final String AVARAMT_OVERSEAS = "avaramt_overseas";

	@Override
	protected List<Object[]> getColumnItems() {
		// Each entry holds a column id, a localized title, a Qing field type and a boolean flag;
		// useamt and avaramt are numbers, while areas, type and typename are strings.
		List<Object[]> fields = new LinkedList<>();
		fields.add(new Object[] { "useamt",
				ResManager.loadKDString("已用额度", "CreditLimitByAreaDataPlugin_1", "tmc-tda-report", new Object[0]),
				Integer.valueOf(QingFieldType.Number.toNumber()), Boolean.valueOf(false) });
		fields.add(new Object[] { "avaramt",
				ResManager.loadKDString("剩余额度", "CreditLimitByAreaDataPlugin_2", "tmc-tda-report", new Object[0]),
				Integer.valueOf(QingFieldType.Number.toNumber()), Boolean.valueOf(false) });
		fields.add(new Object[] { AREAS,
				ResManager.loadKDString("区域", "CreditLimitByAreaDataPlugin_3", "tmc-tda-report",
						new Object[0]),
				Integer.valueOf(QingFieldType.String.toNumber()), Boolean.valueOf(false) });
		fields.add(new Object[] {TYPE,
				ResManager.loadKDString("额度类型", "CreditTotalDataPlugin_5", "tmc-tda-report",
						new Object[0]),
				Integer.valueOf(QingFieldType.String.toNumber()), Boolean.valueOf(false) });
		fields.add(new Object[] {  "typename",
				ResManager.loadKDString("额度类型名称", "CreditTotalDataPlugin_6", "tmc-tda-report",
						new Object[0]),
				Integer.valueOf(QingFieldType.String.toNumber()), Boolean.valueOf(false) });
		return fields;
	}

	@Override
	protected DataSet getDataSet(Map<String, Object> paramMap) {
		// 获取查询参数
		getQueryParam(paramMap);

		DataSet query = CreditLimitHelper.query(paramMap);
		
		// Emptiness is tested on a copy, so query itself is what gets passed on. An empty result
		// comes back with null avaramt, areas and type columns added instead of the four rows.
		if (query.copy().isEmpty()) {
			return query.addNullField("avaramt", "areas", "type");
		}
		//汇总数据
		DataSet processDataSet = CreditLimitHelper.processDataSet(query,paramMap);

		if (processDataSet.copy().isEmpty()) {
			return processDataSet.addNullField("avaramt", "areas", "type");
		}

		// suborgids holds only the selected org, so filterSet is that org's row of the summed
		// tree, and only its first row is read.
		List<Long> ids = (List<Long>) paramMap.get("suborgids");
		DataSet filterSet = processDataSet.where("org in ids", Collections.singletonMap("ids", ids));
		Row row = filterSet.iterator().next();
		Collection<Object[]> collection = new ArrayList<>();
		collection.add(new Object[]{row.getBigDecimal(USEAMT_DOMESTIC), row.getBigDecimal(AVARAMT_DOMESTIC), 
				ResManager.loadKDString("境内", "SecCompBankAcctDataPlugin_2", 
						"tmc-tda-report", new Object[0])});
		collection.add(new Object[]{row.getBigDecimal(USEAMT_OVERSEAS), row.getBigDecimal(AVARAMT_OVERSEAS), 
				ResManager.loadKDString("境外", "SecCompBankAcctDataPlugin_3", 
						"tmc-tda-report", new Object[0])});
		// The columns are named avaramt, useamt, areas in that order, while each value array
		// starts with the used amount. Used therefore lands under avaramt and remaining under
		// useamt, and handleDataSet reads them back by these names.
		DataSet resultDataSet = DecisionAnlsHelper.createRow(getClass().getName(),
				new String[]{"avaramt", "useamt", AREAS},
				new DataType[]{DataType.BigDecimalType, DataType.BigDecimalType, DataType.StringType},
				collection);
		
		resultDataSet = handleDataSet(resultDataSet);
		// 3 is the position of type among avaramt, useamt, areas and type; the default row gives
		// zeros and empty strings for those four columns, and type values 1 and 0 are passed.
		resultDataSet = DecisionAnlsHelper.creatAbsentRow(resultDataSet, TYPE, Arrays.asList("1","0"), 3, () -> new Object[] {0.0,0.0, "", ""});
		// Type 0 is labelled used credit, 1 remaining credit, and any other value a blank.
		String typeName = String.format("case when type = 0 then '%1$s' when type = 1 then '%2$s' else ' ' end", 
				ResManager.loadKDString("已用额度", "CreditTotalDataPlugin_2", 
						"tmc-tda-report", new Object[0]),
				ResManager.loadKDString("剩余额度", "CreditTotalDataPlugin_3", 
						"tmc-tda-report", new Object[0]));
		return resultDataSet.addFields(new String[]{typeName}, new String[]{"typename"});
	}
	
	/**
	 * 将境内、境外行拆分为已用额度行和剩余额度行
	 * @param ds 境内、境外两行数据
	 * @return 带额度类型的拆分结果
	 */
	private DataSet handleDataSet(DataSet ds) { 
		String useamt;
		String avaramt;
		// Empty input is returned with type 0 only; otherwise two rows are read, domestic first
		// and overseas second, in the order getDataSet built them.
		if (DecisionAnlsHelper.checkEmptyAndClose(ds.copy())) {
			return ds.addField("0", TYPE);
		}
		try {
			Iterator<Row> iterator = ds.iterator();
			Row row = iterator.next();
			useamt = row.getString("useamt");
			avaramt = row.getString("avaramt");
			// 境内
			ds = ds.addField("0", TYPE);
			RowMeta rowMeta = ds.getRowMeta();
			// Given how getDataSet placed the values, useamt here holds the remaining amount, so
			// this row puts it under avaramt with type 1. The next row puts the used amount under
			// useamt with type 0, leaving one nonzero amount per row.
			DataSet useDsDomestic = DecisionAnlsHelper.createRow(getClass().getName(), 
				rowMeta.getFieldNames(),
				rowMeta.getDataTypes(), Collections.singletonList(new Object[] {useamt,0.0, 
						ResManager.loadKDString("境内", "SecCompBankAcctDataPlugin_2", 
								"tmc-tda-report", new Object[0]),
						1}));
			DataSet avaDsDomestic = DecisionAnlsHelper.createRow(getClass().getName(), 
					rowMeta.getFieldNames(),
					rowMeta.getDataTypes(), Collections.singletonList(new Object[] {0.0,avaramt, 
							ResManager.loadKDString("境内", "SecCompBankAcctDataPlugin_2", 
									"tmc-tda-report", new Object[0]),
							0}));

			// 境外
			row = iterator.next();
			useamt = row.getString("useamt");
			avaramt = row.getString("avaramt");
			DataSet useDsForeign = DecisionAnlsHelper.createRow(getClass().getName(), 
					rowMeta.getFieldNames(),
					rowMeta.getDataTypes(), Collections.singletonList(new Object[] {useamt,0.0, 
							ResManager.loadKDString("境外", "SecCompBankAcctDataPlugin_3", 
									"tmc-tda-report", new Object[0]),
							1}));
			DataSet avaDsForeign = DecisionAnlsHelper.createRow(getClass().getName(), 
					rowMeta.getFieldNames(),
					rowMeta.getDataTypes(), Collections.singletonList(new Object[] {0.0,avaramt, 
							ResManager.loadKDString("境外", "SecCompBankAcctDataPlugin_3", 
									"tmc-tda-report", new Object[0]),
							0}));
			// Rows come out in the order domestic remaining, domestic used, overseas remaining,
			// overseas used.
			DataSet resultDataSet = useDsDomestic.union(avaDsDomestic, useDsForeign, avaDsForeign);
			return resultDataSet;
		} finally {
			// By this point ds refers to the set with the type field added, so that set is the one
			// closed.
			ds.close();
		}
	}

	/**
	 * 获取查询参数
	 * 
	 * @param paramMap
	 */
	private void getQueryParam(Map<String, Object> paramMap) {

		Long orgViewId = ((DynamicObject) paramMap.get("orgview")).getLong("id");
		Long orgId = ((DynamicObject) paramMap.get("org")).getLong("id");
		// allorgids holds the subordinates looked up for the selected org in the chosen view, and
		// suborgids holds the selected org alone.
		List<Long> allorgids = TmcOrgDataHelper.getAllSubordinateOrgsForCache(orgViewId, Collections.singletonList(orgId),
				true);
		paramMap.put("allorgids", allorgids);
		paramMap.put("suborgids", Collections.singletonList(orgId));
	}

	
	@Override
	protected List<String> getLinkReport() {
		ArrayList<String> objects = new ArrayList<>();
		objects.add("tda_creditlimitbyarearpt");
		return objects;
	}

	@Override
	protected String getFormPrimaryKey(String reportId) {
		// Every report id maps to the areas field.
		return AREAS;
	}

	@Override
	public void fireLinkageInfo(List<String> ids, String pageId, String formId, String appId) {
		// After the base handling, this opens the area analysis report with its caption in the
		// given page's view.
		super.fireLinkageInfo(ids, pageId, formId, appId);
		IFormView view = SessionManager.getCurrent().getView(pageId);
		ReportShowParameter showParameter = new ReportShowParameter();
		showParameter.setFormId("tda_creditlimitbyarearpt");
		showParameter.setCaption(ResManager.loadKDString("授信额度境内外分析表","CreditLimitByAreaDataPlugin_0", 
				"tmc-tda-report", new Object[0]));
		fireLinkageShowForm(view, showParameter);
	}

	@Override
	protected Set<String> getAmountFields() {
		return new HashSet<>(Arrays.asList(new String[]{"useamt","avaramt"}));
	}
	
	@Override
	public void updateShowParam(ReportShowParameter param, JSONObject clickArgs, IPageCache pageCache,	Map<String, Object> paramMap){
		param.setFormId("tda_creditlimitbyarearpt");
		param.setCaption(ResManager.loadKDString("授信额度境内外分析表", "CreditLimitByAreaDataPlugin_0", 
				"tmc-tda-report", new Object[0]));
	}

}
