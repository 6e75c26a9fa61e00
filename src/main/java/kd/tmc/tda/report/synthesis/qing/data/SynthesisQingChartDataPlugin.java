/*
 * Qing chart data plugin that declares the columns of the liquidity chart and delegates loading to
 * SynthesisChartDataHelper, passing its own class name as the query key prefix.
 */
package kd.tmc.tda.report.synthesis.qing.data;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.qing.QingFieldType;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsQingDataPlugin;
import kd.tmc.tda.report.synthesis.helper.SynthesisChartDataHelper;

/**
 * @Description: 综合分析_图形取数AlgoX插件
 */
public class SynthesisQingChartDataPlugin extends AbstractDecisionAnlsQingDataPlugin {

    /**
     * 设置Qing报表数据集字段信息
     */
    @Override
    protected List<Object[]> getColumnItems() {
        // Each entry is the column key, a localized caption, the Qing field type as a number and a
        // boolean flag. The keys must match dateCol and the measure aliases the helper returns;
        // orgid is not declared.
        List<Object[]> field = new LinkedList<>();
        field.add(new Object[]{"dateCol", ResManager.loadKDString("统计时间", "SynthesisQingDataPlugin_2", "tmc-tda-report"),
                QingFieldType.String.toNumber(), false});
        field.add(new Object[]{"intdebtamt", ResManager.loadKDString("有息负债金额", "SynthesisQingDataPlugin_3", "tmc-tda-report"), QingFieldType.Number.toNumber(), false});
        field.add(new Object[]{"equityamt", ResManager.loadKDString("权益工具金额", "SynthesisQingDataPlugin_4", "tmc-tda-report"), QingFieldType.Number.toNumber(), false});
        field.add(new Object[]{"assetsdebtrate", ResManager.loadKDString("资产负债率", "SynthesisQingDataPlugin_5", "tmc-tda-report"), QingFieldType.Number.toNumber(), false});
        field.add(new Object[]{"intdebtrate", ResManager.loadKDString("有息负债率", "SynthesisQingDataPlugin_6", "tmc-tda-report"), QingFieldType.Number.toNumber(), false});
        field.add(new Object[]{"intdebtequityrate", ResManager.loadKDString("有息负债率（含权益工具）", "SynthesisQingDataPlugin_7", "tmc-tda-report"), QingFieldType.Number.toNumber(), false});
        field.add(new Object[]{"assetscordon", ResManager.loadKDString("资产负债率警戒线", "SynthesisQingDataPlugin_8", "tmc-tda-report"), QingFieldType.Number.toNumber(), false});
        field.add(new Object[]{"intdebtcordon", ResManager.loadKDString("有息负债率警戒线", "SynthesisQingDataPlugin_9", "tmc-tda-report"), QingFieldType.Number.toNumber(), false});
        return field;
    }

    /**
     * 获取取数据集
     */
    @Override
    protected DataSet getDataSet(Map<String, Object> paramMap) {
        // The class name prefixes the helper's query names. The parameters must carry both orgview
        // and org, or the result is the one-column "empty" set.
        return SynthesisChartDataHelper.queryChartData(this.getClass().getName(), paramMap);
    }

    /**
     * 获取类型是金额类型的字段
     */
    @Override
    protected Set<String> getAmountFields() {
        // Only the two amount columns are listed; the ratio and warning-line columns are
        // percentages produced by the helper, not amounts.
        Set<String> fields = new HashSet<>(8);
        fields.add("intdebtamt");
        fields.add("equityamt");
        return fields;
    }

}
