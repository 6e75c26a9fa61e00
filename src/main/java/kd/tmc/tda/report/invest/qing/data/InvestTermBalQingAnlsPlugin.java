/*
 * Builds a chart of investment balance by term, shown twice: once by the original term and once by
 * the remaining term. Both are taken from the same filtered balance rows and put into one set. A
 * param column ('original' or 'residue') tells the two halves apart and serves as the click key.
 * fireLinkageInfo and updateShowParam both turn that key into the linked report's caption and its
 * termType custom parameter.
 */
package kd.tmc.tda.report.invest.qing.data;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.qing.QingFieldType;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.mvc.SessionManager;
import kd.bos.report.ReportShowParameter;
import kd.tmc.tda.common.helper.InvestDataHelper;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsQingDataPlugin;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;
import kd.tmc.tda.report.invest.helper.InvestTermBalHelper;

public class InvestTermBalQingAnlsPlugin extends AbstractDecisionAnlsQingDataPlugin {

    private static final String TERM = "term";
    private static final String BALANCE = "balance";
    private static final String TERM_NUMBER = "termnumber";
    private static final String PARAM = "param";
    private static final String PARAM_NAME = "paramname";
    private static final String TERM_TYPE = "termType";

    @Override
    protected List<Object[]> getColumnItems() {
        List<Object[]> fields = new LinkedList<>();
        fields.add(new Object[]{"term", ResManager.loadKDString("期限", "InvestTermBalQingAnlsPlugin_0", "tmc-tda-report", new Object[0]), QingFieldType.String.toNumber(), false});
        fields.add(new Object[]{"balance", ResManager.loadKDString("余额", "InvestTermBalQingAnlsPlugin_1", "tmc-tda-report", new Object[0]), QingFieldType.Number.toNumber(), false});
        fields.add(new Object[]{"termnumber", ResManager.loadKDString("期限编号", "InvestTermBalQingAnlsPlugin_2", "tmc-tda-report", new Object[0]), QingFieldType.Number.toNumber(), false});
        fields.add(new Object[]{"param", ResManager.loadKDString("参数", "InvestTermBalQingAnlsPlugin_3", "tmc-tda-report", new Object[0]), QingFieldType.String.toNumber(), false});
        fields.add(new Object[]{"paramname", ResManager.loadKDString("参数名称", "InvestTermBalQingAnlsPlugin_4", "tmc-tda-report", new Object[0]), QingFieldType.String.toNumber(), false});
        return fields;
    }

    @Override
    protected DataSet getDataSet(Map<String, Object> paramMap) {
        List<Long> orgIds = getOrgIds(paramMap);
        Date queryDate = DecisionAnlsHelper.getQueryDate(paramMap);
        Long orgViewId = ((DynamicObject)paramMap.get("orgview")).getLong("id");
        Long baseCurrency = (Long)paramMap.get("basecurrency");
        DataSet allDS = InvestDataHelper.getInvestBalanceDataSet(createAlgoKey(""), orgIds, queryDate, baseCurrency, orgViewId);
        // Keeps rows with isoffset '0' and drops those whose residueterm is '-1d'. amount is
        // renamed to balance for both branches.
        allDS = allDS.filter("isoffset='0' and residueterm != '-1d'").select("amount as balance, residueterm, term");

        // 1、原始期限
        DataSet originalDS = allDS.copy().select("balance, term");
        // 处理期限字段
        originalDS = InvestTermBalHelper.handleDataSet(originalDS, true);
        // The original branch works on a copy of allDS, so the residue branch can still select
        // from the same filtered rows afterwards.
        String originalName = ResManager.loadKDString("原始期限", "InvestTermBalQingAnlsPlugin_5", "tmc-tda-report", new Object[0]);
        // The localized name is wrapped in single quotes so it is added as a string constant;
        // every row in this half gets param 'original'.
        originalDS = originalDS.addFields(new String[]{"'original'", '\''+ originalName + '\''}, new String[]{PARAM, PARAM_NAME});

        // 2、剩余期限
        DataSet residueDS = allDS.select("balance, residueterm as term");
        // 处理期限字段
        residueDS = InvestTermBalHelper.handleDataSet(residueDS, true);
        String residueName = ResManager.loadKDString("剩余期限", "InvestTermBalQingAnlsPlugin_6", "tmc-tda-report", new Object[0]);
        // Same tagging as the original branch, with 'residue'.
        residueDS = residueDS.addFields(new String[]{"'residue'", '\''+ residueName + '\''}, new String[]{PARAM, PARAM_NAME});

        // The union needs both halves to have the same columns, which holds because each goes
        // through handleDataSet with the same flag and gets the same two added fields.
        return originalDS.union(residueDS);
    }

    @Override
    protected Set<String> getAmountFields() {
        return Collections.singleton(BALANCE);
    }

    @Override
    protected List<String> getLinkReport() {
        return Collections.singletonList("tda_investtermbalrpt");
    }

    @Override
    protected String getFormPrimaryKey(String reportId) {
        // Using param as the key means a click yields 'original' or 'residue' as the id.
        return PARAM;
    }

    /**
     * 联动设置
     */
    @Override
    public void fireLinkageInfo(List<String> ids, String pageId, String formId, String appId) {
        super.fireLinkageInfo(ids, pageId, formId, appId);
        IFormView view = SessionManager.getCurrent().getView(pageId);
        ReportShowParameter param = new ReportShowParameter();
        // Any value other than 'residue' gets the original-term caption. The raw id is still
        // stored under termType for the linked report.
        String termType = ids.get(0);
        param.getCustomParams().put(TERM_TYPE, ids.get(0));
        param.setFormId("tda_investtermbalrpt");
        String caption;
        if("residue".equals(termType)){
            caption = ResManager.loadKDString("投资理财剩余期限余额分布表", "InvestTermBalQingAnlsPlugin_8", "tmc-tda-report", new Object[0]);
        } else {
            caption =ResManager.loadKDString("投资理财原始期限余额分布表", "InvestTermBalQingAnlsPlugin_7", "tmc-tda-report", new Object[0]);
        }
        param.setCaption(caption);
        this.fireLinkageShowForm(view, param);
    }

    /**
     * 根据点击行的值更新报表标题和自定义参数
     */
    @Override
    public void updateShowParam(ReportShowParameter param, JSONObject clickArgs, IPageCache pageCache, Map<String, Object> paramMap) {
        param.setFormId("tda_investtermbalrpt");
        JSONArray jsonArray = (JSONArray)clickArgs.get("data");
        // Reads the fourth value of the clicked row, which matches the fourth column declared in
        // getColumnItems (term, balance, termnumber, param). Reordering those columns would make
        // this read a different field.
        String termType = (String)jsonArray.get(3);
        String caption;
        if("residue".equals(termType)){
            caption = ResManager.loadKDString("投资理财剩余期限余额分布表", "InvestTermBalQingAnlsPlugin_8", "tmc-tda-report", new Object[0]);
        } else {
            caption =ResManager.loadKDString("投资理财原始期限余额分布表", "InvestTermBalQingAnlsPlugin_7", "tmc-tda-report", new Object[0]);
        }
        param.setCaption(caption);

        Map<String, Object> customParams = new HashMap<>(4);
        customParams.put(TERM_TYPE, termType);
        // The custom parameter map is replaced as a whole, so any custom parameters already on
        // param are discarded and only termType remains.
        param.setCustomParams(customParams);
    }
}
