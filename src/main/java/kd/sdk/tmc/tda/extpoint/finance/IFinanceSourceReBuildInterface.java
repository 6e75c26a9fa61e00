package kd.sdk.tmc.tda.extpoint.finance;

import kd.bos.algo.DataSet;

/**
 * 带息负债汇总扩展点：重组集团内财务公司借款与融资租赁的数据
 */
public interface IFinanceSourceReBuildInterface {

    /**
     * @param dataSets 依次为财务公司借款、融资租赁的数据（org, repayamount, sourcetype, rowoffset, coloffset）
     * @return 同样顺序和字段的数据；null 表示不重组
     */
    default DataSet[] rebuildDataSet(DataSet[] dataSets) {
        return null;
    }
}
