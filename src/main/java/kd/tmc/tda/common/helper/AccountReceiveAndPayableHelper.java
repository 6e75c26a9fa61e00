/*
 * Narrows receivable and payable card data to one customer or supplier type and one month by
 * matching its param column against "type_yyyy-MM".
 */
package kd.tmc.tda.common.helper;

import java.util.Date;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 应收应付分析卡片的筛选：按客商类型和账期取数
 */
public class AccountReceiveAndPayableHelper {

    private static final String ALL_SIDE = "allside";

    private AccountReceiveAndPayableHelper() {
    }

    /**
     * 取所选客商类型、账期的数据
     *
     * @param ds           卡片数据（查询日期前 period 个月），param 为“客商类型_账期”
     * @param custsupptype 客商类型 inside/outside/allside，未选择时为全部
     * @param paymentday   账期 yyyy-MM，未选择时为最近一期，即查询日期的上月
     * @param period       卡片数据的月数
     * @param paramMap     查询参数（querydate）
     * @return 所选客商类型、账期的数据
     */
    public static DataSet getAfterFilterDataSet(DataSet ds, String custsupptype, String paymentday, int period,
            Map<String, Object> paramMap) {
        // With nothing chosen, the key starts with "allside", so the rows for all counterparty
        // types are selected.
        String custSuppType = EmptyUtil.isEmpty(custsupptype) ? ALL_SIDE : custsupptype;
        String paymentDay = paymentday;
        if (EmptyUtil.isEmpty(paymentDay)) {
            Object queryDate = paramMap.get("querydate");
            // A querydate that is absent or not a Date falls back to the current date before the
            // step back of one month.
            paymentDay = DateUtils.formatString(DateUtils.getLastMonth(queryDate instanceof Date ? (Date) queryDate
                    : DateUtils.getCurrentDate(), 1), "yyyy-MM");
        }
        // This is an exact string match, so a type or month missing from the card data gives an
        // empty result, not an error.
        return ds.filter("param = '" + custSuppType + "_" + paymentDay + "'");
    }
}
