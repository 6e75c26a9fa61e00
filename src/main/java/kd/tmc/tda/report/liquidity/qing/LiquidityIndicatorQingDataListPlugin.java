/*
 * Feeds the Qing list of key liquidity indicators over accounting periods. getDataSet stores an
 * adjusted query date in paramMap, fetches rows through
 * LiquidityIndicatorHelper.getLiquidityBillDataSet, and appends two constant warning-line columns.
 * Rows are keyed by the date column, duethreemonthamt is declared as the amount field, and linkage
 * opens the tda_liquidity_indcha report. Unlike the per-unit detail plugin, this plugin applies no
 * org filter of its own and does not override cell display.
 */
package kd.tmc.tda.report.liquidity.qing;

import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.qing.QingFieldType;
import kd.bos.form.IFormView;
import kd.bos.mvc.SessionManager;
import kd.bos.report.ReportShowParameter;
import kd.tmc.tda.common.helper.LiquidityDataCheckHelper;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsQingDataPlugin;
import kd.tmc.tda.report.liquidity.helper.LiquidityIndicatorHelper;

/**
 * <p>描述：重要指标统计表QING数据插件</p>
 */
public class LiquidityIndicatorQingDataListPlugin extends AbstractDecisionAnlsQingDataPlugin {
	
	/**
	 * Each entry holds the field key, a localized caption, the Qing field type number and a flag.
	 * The period column is string typed. The last two entries describe the warning-line columns
	 * that getDataSet adds after the query.
	 */
	protected List<Object[]> getColumnItems() {
        List<Object[]> field = new LinkedList<Object[]>();

        field.add(new Object[] { "date", ResManager.loadKDString("会计期间", "LiquidityIndicatorQingDataListPlugin_0","tmc-tda-report",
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
        field.add(new Object[] { "assetsdebtrateline", ResManager.loadKDString("资产负债率警戒线", "LiquidityIndicatorQingDataListPlugin_9","tmc-tda-report",
        		new Object[0]), QingFieldType.Number.toNumber(), false });
        field.add(new Object[] { "intdebtrateline", ResManager.loadKDString("有息负债率警戒线", "LiquidityIndicatorQingDataListPlugin_10","tmc-tda-report",
        		new Object[0]), QingFieldType.Number.toNumber(), false });
        
        return field;
    }
	
	/** 查询数据 **/
	protected DataSet getDataSet(Map<String, Object> paramMap) {
		// The date comes from LiquidityDataCheckHelper and is written back under querydate,
		// replacing any value the caller put there. This happens before the same map goes to the
		// helper.
		Date realQueryDate = LiquidityDataCheckHelper.getRealQueryDate(paramMap);
		paramMap.put("querydate", realQueryDate);
		DataSet ds = LiquidityIndicatorHelper.getLiquidityBillDataSet(paramMap); 
		// The expressions are the literals 60 and 40, so every row gets assetsdebtrateline 60 and
		// intdebtrateline 40. These are constant reference values beside the asset-liability and
		// interest-bearing debt rates.
		ds = ds.addFields(new String[]{"60", "40"}, new String[]{"assetsdebtrateline", "intdebtrateline"});
		return ds;
	}
	
	@Override
    protected String getFormPrimaryKey(String reportId) {
        return "date";
    }
	
    @Override
    protected List<String> getLinkReport() {
        return Collections.singletonList("tda_liquidity_indcha");
    }	

    @Override
    protected Set<String> getAmountFields() {
        return Collections.singleton("duethreemonthamt");
    }
    
    @Override
    public void fireLinkageInfo(List<String> ids, String pageId, String formId, String appId) {
        // Only the form id is set on the parameter. It matches the report named in getLinkReport,
        // so the two must be changed together.
        final IFormView view = SessionManager.getCurrent().getView(pageId);
        ReportShowParameter parameter=new ReportShowParameter();
        parameter.setFormId("tda_liquidity_indcha");
        fireLinkageShowForm(view, parameter);
    }
}
