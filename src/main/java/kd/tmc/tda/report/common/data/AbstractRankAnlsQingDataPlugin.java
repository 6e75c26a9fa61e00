/*
 * Collapses a ranked summary into its top entries plus one catch-all row. getDataSet takes the
 * data sets from the subclass's getDetailData and sums the amount per type in the first one. It
 * keeps the largest sums up to topNum() and folds everything else into a single row named by
 * otherRowName(). The later data sets are summed per type and appended unranked. getSplitDataSet
 * can produce that array by splitting one detail set with filter/label pairs.
 */
package kd.tmc.tda.report.common.data;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.Row;
import kd.bos.algo.olap.util.Pair;
import kd.bos.dataentity.resource.ResManager;
import kd.tmc.fbp.common.util.EmptyUtil;

public abstract class AbstractRankAnlsQingDataPlugin extends AbstractDecisionAnlsQingDataPlugin {

    /**
     * 取数据前多少
     */
    protected abstract int topNum();

    /**
     * 按哪个字段分组排名
     */
    protected abstract String rankTypeField();

    /**
     * 使用哪个字段求和
     */
    protected abstract String rankSumField();

    /**
     * 其他行的行名
     */
    protected abstract String otherRowName();

    /**
     * Each pair's first value is a filter and its second value is a type label. Every slice from
     * index 1 on has its rank type field overwritten with its label, while slice 0 keeps its own
     * values and is the one that gets ranked.
     */
    protected DataSet[] getSplitDataSet(DataSet detail, List<Pair<String, String>> splitDataFilter) {
        DataSet[] splitData = detail.splitByFilter(splitDataFilter.stream().map(Pair::getValue0).toArray(String[]::new), false);
        for (int i = 1; i < splitDataFilter.size(); i++) {
            splitData[i] = splitData[i].updateField(rankTypeField(), splitDataFilter.get(i).getValue1());
        }
        return splitData;
    }
    
    protected abstract DataSet[] getDetailData(Map<String, Object> params);
    
    protected DataSet getDataSet(Map<String, Object> map) {
        DataSet[] detailData = getDetailData(map);
        DataSet rankData = detailData[0];
        // Type and total are the only columns, so the row meta reused below and the two-value
        // catch-all row both have exactly these two fields.
        rankData = rankData.select(new String[]{rankTypeField(), rankSumField()})
                .groupBy(new String[]{rankTypeField()})
                .sum(rankSumField())
                .finish()
                .orderBy(new String[]{rankSumField() + " desc"});
        DataSetBuilder builder = Algo.create("AbstractRankAnlsQingDataPlugin.rebuildRankData").createDataSetBuilder(rankData.getRowMeta());
        int topnum = this.topNum();
        int i = 0;
        BigDecimal otherSum = new BigDecimal(0);
        for (Row row : rankData) {
            // Rows whose type is empty, or whose text contains the localized other-word or
            // "other", never take a top slot. For example, with topNum 3 and sorted sums A 50, B
            // 30, Other 20, C 10, D 5, the rows kept are A, B and C, and 20 + 5 = 25 becomes the
            // catch-all.
            if (!EmptyUtil.isEmpty(row.getString(this.rankTypeField()))
                    && !row.getString(this.rankTypeField()).contains(ResManager.loadKDString("其他", "AbstractRankAnlsQingDataPlugin_0", "tmc-tda-report", new Object[0]))
                    && !row.getString(this.rankTypeField()).contains("other")) {
                if (i < topnum) {
                    builder.append(row);
                    i++;
                } else {
                    otherSum = otherSum.add(row.getBigDecimal(this.rankSumField()));
                }
            } else {
                otherSum = otherSum.add(row.getBigDecimal(this.rankSumField()));
            }
        }
        // No catch-all row is added when the folded total is exactly zero, including when nothing
        // was folded.
        if (BigDecimal.ZERO.compareTo(otherSum) != 0) {
            builder.append(new Object[] {otherRowName(), otherSum});
        }
        // These sets are appended after the catch-all row with no ordering or top-N cut.
        if (detailData.length > 1) {
            for (int j = 1; j < detailData.length; j++) {
                DataSet tempData = detailData[j]
                        .select(new String[]{rankTypeField(), rankSumField()})
                        .groupBy(new String[]{rankTypeField()})
                        .sum(rankSumField())
                        .finish();
                for (Row tempDatum : tempData) {
                    builder.append(tempDatum);
                }
            }
        }
        return builder.build();
    }
}
