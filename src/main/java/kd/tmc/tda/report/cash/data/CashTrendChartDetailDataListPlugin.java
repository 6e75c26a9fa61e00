/*
 * Supplies detail rows for the trend report. It loads fund rows for allorgids and selects detail
 * columns, exposing the bank name as finorgname. For clearing-house type '1' and finance-company
 * type '3' it shows the enum name instead of the bank category. Offset rows are marked with
 * numeric isoffsetNum, and their amount, available and restricted values are zeroed.
 */
package kd.tmc.tda.report.cash.data;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.tmc.fbp.common.enums.FinOrgTypeEnum;
import kd.tmc.tda.common.helper.CashFundsDataHelper;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;

/**
 * @Description: 近n月内资金情况
 */
public class CashTrendChartDetailDataListPlugin extends CashDetailDataListPlugin {

    @Override
    protected DataSet getDataSet(Map<String, Object> paramMap) {
        Date queryDate = DecisionAnlsHelper.getQueryDate(paramMap);
        DataSet usageLimitDs = CashFundsDataHelper.getFundDataSet(this.getClass().getName(), (List<Long>) paramMap.get("allorgids"), queryDate, paramMap,true, true);
        // %1$s and %2$s are placeholders that String.format fills with the clearing-house and
        // finance-company names; any literal percent sign added here would need escaping as %%.
        String selectStr = "id,company,fundtype,fundtypevalue,fundtypename,fundtypeorder,detailbillno,productname,"
                + "bankname as finorgname,"
                // 结算中心、财务公司 区分银行现金 , 其他展示银行类别内容
                + "case when finorgtype = '1' then '%1$s' when finorgtype = '3' then '%2$s' else bankcatename end as bankcatename,"
                + "bankaccountnumber,acctpropertyname,limitusage,currencyname,rate,isdomestic,depositamountoriginal,depositamountrpt,"
                + "amount,amountoriginal,realvalibalance,realvalibalanceoriginal,realrestrictedamt,"
                + "realrestrictedamtoriginal,bizdate,bizupdatedate,startdate,enddate,"
                + "deadline,interestrate,frate as recentlyrate,isoffset";
        selectStr = String.format(selectStr, FinOrgTypeEnum.CLEARINGHOUSE.getName(), FinOrgTypeEnum.FINCOMP.getName());
        DataSet allDataSet = usageLimitDs.select(selectStr);
        // Sets 1 for offset rows and 0 for all others.
        allDataSet = allDataSet.addField("case when isoffset = '1' then 1 else 0 end ", "isoffsetNum");
        // Only the reporting amounts are zeroed for offset rows; amountoriginal and the other
        // original-currency fields keep their values.
        allDataSet = allDataSet.updateField("amount", "case when isoffset = '1' then 0.0 else amount end");
        allDataSet = allDataSet.updateField("realvalibalance", "case when isoffset = '1' then 0.0 else realvalibalance end");
        allDataSet = allDataSet.updateField("realrestrictedamt", "case when isoffset = '1' then 0.0 else realrestrictedamt end");
        return allDataSet;
    }
}
