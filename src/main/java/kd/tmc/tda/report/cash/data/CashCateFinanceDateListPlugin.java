/*
 * Builds the wealth-management report per product, using only fund rows of the finance type. Rows
 * are grouped by product and offset flag, and all offset rows become one negated "合并抵消" row with
 * sumlevel -1. A "合计" row with sumlevel 1 sums every row, including that negated row. Each row's
 * yield is its balance×rate sum over its balance. Offset rows get 0.00, and the total row gets the
 * yield of all non-offset data.
 */
package kd.tmc.tda.report.cash.data;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.ReportQueryParam;
import kd.tmc.fbp.common.enums.CashTypeEnum;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tda.common.helper.CashFundsDataHelper;
import kd.tmc.tda.common.helper.DecisionCommonHelper;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsDataPlugin;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;

/**
 * 资金分类-理财报表数据集
 */
public class CashCateFinanceDateListPlugin extends AbstractDecisionAnlsDataPlugin {

  private static final String PRODUCT_NAME = "productname";
  private static final String AMOUNT = "amount";
  private static final String BALANCE = "fbalance";
  private static final String BALANCE_MULTIPLY_RATE = "balancerate";
  private static final String RATE = "frate";
  private static final String IS_OFFSET = "isoffset";

  private static final String[] GROUP_BY_ARRAY = {PRODUCT_NAME};

  /**
   * Uses the same org-id handling as the category report, then keeps only finance-type funds with
   * their deposit amount, available+restricted balance and rate.
   */
  @Override
  protected DataSet queryDataSet(ReportQueryParam param) {
    Map<String, Object> paramMap = transQueryParam(param);
    List<Long> orgIds = (List<Long>) paramMap.get("allorgids");
    Long orgId = ((DynamicObject) paramMap.get("org")).getLong("id");
    if (!EmptyUtil.isEmpty(orgIds) && orgIds.size() > 1) {
      orgIds.remove(orgId);
    }
    Date queryDate = DecisionAnlsHelper.getQueryDate(paramMap);
    DataSet ds = CashFundsDataHelper
        .getFundDataSet(this.getClass().getName(), orgIds, queryDate, paramMap, false, true)
        .filter("fundtype=" + CashTypeEnum.FINANCE.getNumber())
        .select("currency, "+IS_OFFSET+", "+PRODUCT_NAME+", depositamountrpt " + AMOUNT + ", realvalibalance+realrestrictedamt "
            + BALANCE + ", " + RATE);
    return handleDataSet(ds);
  }

  /**
   * 合并抵消、合计
   */
  private DataSet handleDataSet(DataSet allDs){
    // balance*rate is summed so yields can be weighted by balance later.
    allDs = allDs.groupBy(new String[]{PRODUCT_NAME, IS_OFFSET}).sum(AMOUNT).sum(BALANCE)
        .sum(BALANCE+"*"+RATE, BALANCE_MULTIPLY_RATE).finish();

    // 将data的数据按不抵消和抵消拆分
    DataSet[] splitDs = allDs.copy().splitByFilter(new String[]{IS_OFFSET+"='1'"}, true);
    //计算抵消合计行数据
    DataSet offsetDs = splitDs[0].updateField(PRODUCT_NAME, "' '");
    offsetDs = groupByProductName(offsetDs).addField("-1", "sumlevel");
    offsetDs = offsetDs.updateFields(
        new String[]{PRODUCT_NAME, AMOUNT, BALANCE},
        new String[]{ResManager.loadKDString("'合并抵消'", "CashCateDataListPlugin_0",
            "tmc-tda-report", new Object[0]), AMOUNT+"*(-1)", BALANCE+"*(-1)"});
    //按产品汇总全部数据
    allDs = groupByProductName(allDs).addField("0", "sumlevel");
    allDs = allDs.union(offsetDs.select(allDs.getRowMeta().getFieldNames()));
    // 合计行
    DataSet sumDs = allDs.copy().updateField(PRODUCT_NAME, ResManager.loadKDString("'合计'",
        "CashCateFinanceDateListPlugin_0", "tmc-tda-report", new Object[0]));
    sumDs = groupByProductName(sumDs).addField("1", "sumlevel");

    DataSet resultDs = allDs.union(sumDs);
    String resultRowFields = String.join(",", resultDs.getRowMeta().getFieldNames()) +
        ",case when fbalance=0 then 0 else balancerate/fbalance end as profit, ' ' profitstr";
    resultDs = resultDs.select(resultRowFields);
    // The product name is copied into mixorgname.
    return handleProfit(resultDs, calculateProfit(splitDs[1])).addField(PRODUCT_NAME, "mixorgname");
  }


  /**
   * 处理收益率列表数据, 计算
   * @param ds 被处理的数据集
   * @param noOffSetProfit 不抵消数据的收益率
   */
  private DataSet handleProfit(DataSet ds, String noOffSetProfit){

    // An offset row or a negative yield becomes 0.00, and the total row takes the non-offset yield
    // literal.
    ds = ds.updateField("profit", String.format(
        "case when (%1$s <0 or sumlevel=-1) then 0.00 when sumlevel=1 then %2$s else %1$s end",
        "profit", noOffSetProfit));
    return ds;
  }

  /**
   * 计算不抵消数据的整体收益率
   * @param ds 不抵消数据集
   */
  private String calculateProfit(DataSet ds){

    // Returned when there are no non-offset rows.
    String profit = "0.0";
    // The blank product name makes grouping produce one overall row.
    ds = ds.updateField(PRODUCT_NAME, "' '");
    ds = groupByProductName(ds)
        .addField("case when fbalance=0 then 0 else balancerate/fbalance end as profit", "profit");
    if(ds.hasNext()){
      Row row = ds.next();
      profit = row.getString("profit");
    }
    return DecisionCommonHelper.toPlainString(profit);
  }

  private DataSet groupByProductName(DataSet ds){
    // isoffset is dropped here, so the output holds only the product name and the three sums.
    ds = ds.groupBy(GROUP_BY_ARRAY).sum(AMOUNT).sum(BALANCE).sum(BALANCE_MULTIPLY_RATE).finish();
    return ds;
  }

  @Override
  protected Set<String> getAmountFields() {
    Set<String> fields = new HashSet<>(4);
    fields.add(BALANCE);
    fields.add(AMOUNT);
    return fields;
  }
}
