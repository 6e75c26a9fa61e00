/*
 * Qing table data plugin for the synthesis report that declares eleven columns: the project label,
 * total, domestic and foreign figures for the current and previous month, then budget, comparison
 * to budget, change amount and change rate. Loading is delegated to
 * SynthesisRptDataHelper.queryRptData, which receives the org ids from the inherited getOrgIds
 * together with the raw parameters.
 */
package kd.tmc.tda.report.synthesis.qing.data;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.qing.QingFieldType;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsQingDataPlugin;
import kd.tmc.tda.report.synthesis.helper.SynthesisRptDataHelper;

/**
 * @Description: 综合分析_表格内容取数AlgoX插件
 */
public class SynthesisQingRptDataPlugin extends AbstractDecisionAnlsQingDataPlugin {

    public Date queryDate;

    /**
     * 设置Qing报表数据集字段信息
     */
    @Override
    protected List<Object[]> getColumnItems() {
        // The keys must match the column names of the set returned by queryRptData. Only project
        // is a string; the other ten are declared as numbers.
        List<Object[]> field = new LinkedList<>();
        field.add(new Object[]{"project", ResManager.loadKDString("项目", "SynthesisQingRptDataPlugin_1", "tmc-tda-report"),
                QingFieldType.String.toNumber(), false});
        field.add(new Object[]{"currmonthtotal", ResManager.loadKDString("本月合计", "SynthesisQingRptDataPlugin_2", "tmc-tda-report"), QingFieldType.Number.toNumber(), false});
        field.add(new Object[]{"lastmonthtotal", ResManager.loadKDString("上月合计", "SynthesisQingRptDataPlugin_3", "tmc-tda-report"), QingFieldType.Number.toNumber(), false});
        field.add(new Object[]{"currmonthdomestic", ResManager.loadKDString("本月境内", "SynthesisQingRptDataPlugin_4", "tmc-tda-report"), QingFieldType.Number.toNumber(), false});
        field.add(new Object[]{"lastmonthdomestic", ResManager.loadKDString("上月境内", "SynthesisQingRptDataPlugin_5", "tmc-tda-report"), QingFieldType.Number.toNumber(), false});
        field.add(new Object[]{"currmonthforeign", ResManager.loadKDString("本月境外", "SynthesisQingRptDataPlugin_6", "tmc-tda-report"), QingFieldType.Number.toNumber(), false});
        field.add(new Object[]{"lastmonthforeign", ResManager.loadKDString("上月境外", "SynthesisQingRptDataPlugin_7", "tmc-tda-report"), QingFieldType.Number.toNumber(), false});
        field.add(new Object[]{"budget", ResManager.loadKDString("预算", "SynthesisQingRptDataPlugin_8", "tmc-tda-report"), QingFieldType.Number.toNumber(), false});
        field.add(new Object[]{"relbudget", ResManager.loadKDString("较预算", "SynthesisQingRptDataPlugin_9", "tmc-tda-report"), QingFieldType.Number.toNumber(), false});
        field.add(new Object[]{"changeamt", ResManager.loadKDString("变化额", "SynthesisQingRptDataPlugin_10", "tmc-tda-report"), QingFieldType.Number.toNumber(), false});
        field.add(new Object[]{"changerate", ResManager.loadKDString("变化率", "SynthesisQingRptDataPlugin_11", "tmc-tda-report"), QingFieldType.Number.toNumber(), false});
        return field;
    }

    /**
     * 获取取数据集
     */
    @Override
    protected DataSet getDataSet(Map<String, Object> paramMap) {
        // Unlike the chart plugin, the org ids are resolved here through the inherited getOrgIds
        // rather than taken from the org selection inside the helper; the class name again serves
        // as the query key.
        return SynthesisRptDataHelper.queryRptData(this.getClass().getName(), getOrgIds(paramMap), paramMap);
    }

}
