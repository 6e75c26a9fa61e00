/*
 * Builds the per-unit liquidity indicator detail list for Qing. getDataSet writes the org ids and
 * an adjusted query date into the shared paramMap and fetches rows through
 * LiquidityIndicatorDetailHelper. It then keeps only rows whose rowid is the selected org or one
 * of the ids from TmcOrgDataHelper.getSecondOrgIdsForCache for the chosen org view. paramMap is
 * changed in place, so its new entries reach the helper and stay in the caller's map. Rows are
 * keyed by orgname, duethreemonthamt is the only amount field, and linkage opens the
 * tda_liquidity_inddet report.
 */
package kd.tmc.tda.report.liquidity.qing;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.qing.QingFieldType;
import kd.bos.form.IFormView;
import kd.bos.mvc.SessionManager;
import kd.bos.report.ReportShowParameter;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.tda.common.helper.LiquidityDataCheckHelper;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsQingDataPlugin;
import kd.tmc.tda.report.liquidity.helper.LiquidityIndicatorDetailHelper;

/**
 * <p>描述：单位指标明细统计表QING数据插件</p>
 */
public class LiquidityIndicatorDetailQingDataListPlugin extends AbstractDecisionAnlsQingDataPlugin {
	
	/**
	 * Each entry holds the field key, a localized caption, the Qing field type number and a flag.
	 * Only the debt amount column among these is declared as an amount field in getAmountFields.
	 */
	protected List<Object[]> getColumnItems() {
        List<Object[]> field = new LinkedList<Object[]>();
        field.add(new Object[] { "orgname", ResManager.loadKDString("单位名称", "LiquidityIndicatorDetailQingDataListPlugin_0","tmc-tda-report",
        		new Object[0]), QingFieldType.String.toNumber(), false });        
        field.add(new Object[] { "assetsdebtrate", ResManager.loadKDString("资产负债率", "LiquidityIndicatorQingDataListPlugin_1","tmc-tda-report",
        		new Object[0]), QingFieldType.Number.toNumber(), false });
        field.add(new Object[] { "intdebtrate", ResManager.loadKDString("有息负债率", "LiquidityIndicatorQingDataListPlugin_2","tmc-tda-report",
        		new Object[0]), QingFieldType.Number.toNumber(), false });
        field.add(new Object[] { "quickratio", ResManager.loadKDString("速动比例", "LiquidityIndicatorQingDataListPlugin_3","tmc-tda-report",
        		new Object[0]), QingFieldType.Number.toNumber(), false });
        field.add(new Object[] { "flowratio", ResManager.loadKDString("流动比例", "LiquidityIndicatorQingDataListPlugin_4","tmc-tda-report",
        		new Object[0]), QingFieldType.Number.toNumber(), false });
        field.add(new Object[] { "intcoverratio", ResManager.loadKDString("利息保障倍数", "LiquidityIndicatorQingDataListPlugin_5","tmc-tda-report",
        		new Object[0]), QingFieldType.Number.toNumber(), false });
        field.add(new Object[] { "duethreemonthamt", ResManager.loadKDString("3个月内到期有息债务", "LiquidityIndicatorQingDataListPlugin_6","tmc-tda-report",
        		new Object[0]), QingFieldType.Number.toNumber(), false });
        field.add(new Object[] { "fundduethreemthratio",ResManager.loadKDString("货币资金对3个月内到期债务覆盖倍数", "LiquidityIndicatorQingDataListPlugin_7","tmc-tda-report",
        		new Object[0]),QingFieldType.Number.toNumber(), false });
        field.add(new Object[] { "duethreemonthratio", ResManager.loadKDString("3个月内到期债务占比", "LiquidityIndicatorQingDataListPlugin_8","tmc-tda-report",
        		new Object[0]), QingFieldType.Number.toNumber(), false });
        return field;
    }
	
	@Override
	protected Object translateCellDisplay(String Field, Object value, Row rs) {
        // Only the debt amount is rounded here, to six decimals with HALF_UP, so 2.0000005 becomes
        // 2.000001. Other fields, including all ratios, are returned as stored.
        if("duethreemonthamt".equals(Field)) {
        	return ((BigDecimal) value).setScale(6,BigDecimal.ROUND_HALF_UP);
        } 
        
        return value;
    }
	
	@Override
    protected Set<String> getAmountFields() {
        return Collections.singleton("duethreemonthamt");
    }
	
	/** 查询数据 **/
	protected DataSet getDataSet(Map<String, Object> paramMap) {
		// Both entries go into the same map that is handed to LiquidityIndicatorDetailHelper, so
		// they must be set before that call.
		paramMap.put("allorgids", getOrgIds(paramMap));
		Date realQueryDate = LiquidityDataCheckHelper.getRealQueryDate(paramMap);
		paramMap.put("querydate", realQueryDate);
		DataSet ds = LiquidityIndicatorDetailHelper.getDataSet(paramMap); 
		
		// 过滤出当前所选公司及其下级公司
		ds = filterDataSet(ds, paramMap);
		
		return ds;
	}
	
	/** 过滤本级公司和下级公司 **/
	private DataSet filterDataSet(DataSet ds, Map<String, Object> paramMap) {
		// paramMap must hold DynamicObject values under orgview and org. A missing key ends in a
		// NullPointerException and a value of another type in a ClassCastException.
		long orgViewId = ((DynamicObject)paramMap.get("orgview")).getLong("id");
		long orgId = ((DynamicObject)paramMap.get("org")).getLong("id");
		List<Long> secondOrgIds = TmcOrgDataHelper.getSecondOrgIdsForCache(orgViewId, orgId, true);
		
		// With no subordinate list, the filter falls back to the selected org alone. Otherwise the
		// org is appended, so org 10 with subordinates [11, 12] filters on [11, 12, 10].
		if(secondOrgIds == null) {
			secondOrgIds = Collections.singletonList(orgId);
		} else {
			secondOrgIds.add(orgId);
		}
		
		// The expression names the variable secondOrgIds, which is bound from the map passed with
		// it. A row is kept only when its rowid is one of those ids.
		return ds.filter("rowid in secondOrgIds", 
				Collections.singletonMap("secondOrgIds", secondOrgIds));
	}
	
	@Override
    protected String getFormPrimaryKey(String reportId) {
        return "orgname";
    }
	
    @Override
    protected List<String> getLinkReport() {
        return Collections.singletonList("tda_liquidity_inddet");
    }
    
    @Override
    public void fireLinkageInfo(List<String> ids, String pageId, String formId, String appId) {
        // The view is looked up by pageId in the current session. The report parameter carries
        // only the linked form id, which matches the report named in getLinkReport.
        final IFormView view = SessionManager.getCurrent().getView(pageId);
        ReportShowParameter parameter=new ReportShowParameter();
        parameter.setFormId("tda_liquidity_inddet");
        fireLinkageShowForm(view, parameter);
    }
	
}
