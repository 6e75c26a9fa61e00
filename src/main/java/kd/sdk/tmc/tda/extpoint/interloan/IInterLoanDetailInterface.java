package kd.sdk.tmc.tda.extpoint.interloan;

import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;

/**
 * 企业间借贷明细表扩展点：明细列与明细数据
 */
public interface IInterLoanDetailInterface {

    /**
     * @param cols 原始明细列（fieldKey, caption, fieldType, zeroShow[, comboItems]）
     * @return 扩展后的明细列；null 或空表示不扩展
     */
    default List<Object[]> detailColumnItemsExt(List<Object[]> cols) {
        return null;
    }

    /**
     * @param result   查询后的明细数据
     * @param paramMap 查询参数
     * @return 扩展后的明细数据；null 表示不扩展
     */
    default DataSet detailDataSetExt(DataSet result, Map<String, Object> paramMap) {
        return null;
    }
}
