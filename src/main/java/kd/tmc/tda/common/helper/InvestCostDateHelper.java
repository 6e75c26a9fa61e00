/*
 * Narrows a period-based investment data set to one period type, and optionally to a single period
 * of that type, using parameterised filter expressions on customtype, datetype and date.
 */
package kd.tmc.tda.common.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tda.common.enums.DateRangeEnum;

/**
 * 投资理财期间筛选
 */
public class InvestCostDateHelper {

    private InvestCostDateHelper() {
    }

    /**
     * @param ds           含 customtype、datetype、date（期间名称）
     * @param customType   期间类型，空时为月
     * @param filterByDate 是否只取一个期间
     * @param date         期间名称，空时为最近一期
     * @param filterParam  卡片的筛选参数（未使用）
     * @return 所选期间类型（及期间）的数据
     */
    public static DataSet getAfterFilterDataSet(DataSet ds, String customType, boolean filterByDate, String date, Map<String, Object> filterParam) {
        // An empty customType is looked up as null, so the enum's handling of null decides the
        // period type.
        DateRangeEnum range = DateRangeEnum.getEnumByValue(EmptyUtil.isEmpty(customType) ? null : customType);
        Map<String, Object> params = new HashMap<>(4);
        params.put("customTypeParam", range.getValue());
        // Without date filtering, every period of the chosen type is returned.
        if (!filterByDate) {
            return ds.filter("customtype = customTypeParam", params);
        }
        if (EmptyUtil.isEmpty(date)) {
            // No period name given: the period is picked by datetype, using the range's end value.
            params.put("dateTypeParam", range.getEnd());
            return ds.filter("customtype = customTypeParam and datetype = dateTypeParam", params);
        }
        // An explicit period name is matched against the date column as given.
        params.put("dateParam", date);
        return ds.filter("customtype = customTypeParam and date = dateParam", params);
    }
}
