/*
 * Chart variant of the original-term data: it drops the ismortgagetype column and, when the page
 * selects ensuretype, keeps only non-mortgage rows before totalling per term.
 */
package kd.tmc.tda.report.gm.qing.data;

import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.tmc.tda.common.helper.TdaCommonHelper;

/**
 * @description 担保期限筛选以原始期限
 */
public class GuaranteeByOriginalTermDiagramDataPlugin extends GuaranteeByOriginalTermQingDataPlugin {
    @Override
    protected List<Object[]> getColumnItems() {
        List<Object[]> columnItems = super.getColumnItems();
        // Index 3 is ismortgagetype in the parent's column list.
        columnItems.remove(3);

        return columnItems;
    }

    @Override
    protected DataSet getDataSet(Map<String, Object> paramMap) {
        DataSet originDs = super.getDataSet(paramMap);

        // 只显示不含抵质押
        String ensureType = TdaCommonHelper.getSelectValue(getPageCache(), paramMap, "ensuretype");
        if ("ensuretype".equals(ensureType)) {
            originDs = originDs.filter("ismortgagetype = 'ensuretype'");
        }

        // Regrouping without the type merges mortgage and ensure amounts per bucket; the parent's
        // zero rows keep empty buckets present.
        return originDs.groupBy(new String[]{"term", "termsort"}).sum("dutyamount").finish();
    }
}
