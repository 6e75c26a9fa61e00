package kd.sdk.tmc.tda.extpoint.bankacct;

import java.util.Map;

import kd.bos.algo.DataSet;

/**
 * 银企直联分析扩展点：取通过 RPA 接入的账户
 */
public interface IBankAcctByBankInterfaceRPA {

    /**
     * 取 RPA 接入的账户
     *
     * @param param 查询参数，acctIds 为待统计的账户内码
     * @return 数据集，字段 acct_id（账户内码）、rpa_count（接入数）
     */
    DataSet queryRPADataSet(Map<String, Object> param);
}
