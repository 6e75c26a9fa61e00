/*
 * Sums borrower-side inter-company loan amounts per financing product and keeps the largest ones
 * for a chart. afterDataSet collects the product ids in the data, queries cfm_financingvarieties
 * for those ids, and left-joins the product name in as businessTypeName. It then sorts by
 * repayamount in descending order, keeps the first TOP rows and drops zero amounts.
 */
package kd.tmc.tda.report.interloan.qing.data;

import java.util.Collection;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.tda.common.helper.DecisionCommonHelper;

/**
 * @Description 按融资产品统计
 */
public class InterLoanDebtByProductDataPlugin extends AbstractInterLoanDataPlugin {

    public static final String CFM_FINANCINGVARIETIES = "cfm_financingvarieties";
    private static String FINANCE_PRODUCT = "finproduct";

    private static final int TOP = 10; // 金额前10

    @Override
    protected String lendType() {
        return "org";
    }

    @Override
    protected String businessField() {
        return FINANCE_PRODUCT;
    }

    @Override
    protected String getFormId() {
        return "tda_borrowbalancerpt";
    }

    @Override
    protected void setLinkShowParameter(ReportShowParameter showParameter) {
        showParameter.setCaption(ResManager.loadKDString("企业借贷融资品种分布表-借款人", "InterLoanDebitByProductDataPlugin_0", "tmc-tda-report", new Object[0]));
    }

    @Override
    protected DataSet afterDataSet(DataSet dataSet) {
        // Reads the ids from a copy so that dataSet can still be used for the join.
        Set<Long> productIds = DecisionCommonHelper.getFieldValues(dataSet.copy(), FINANCE_PRODUCT, Long.class);

        DataSet productDataSet = getProductDataSet(productIds);

        String[] fieldNames = dataSet.getRowMeta().getFieldNames();
        // With a left join, rows whose product id has no match stay in the result with a null
        // businessTypeName.
        dataSet = dataSet.leftJoin(productDataSet)
                .on(FINANCE_PRODUCT, "id")
                .select(fieldNames, new String[]{"name as businessTypeName"})
                .finish();

        dataSet = dataSet.orderBy(new String[]{"repayamount DESC"})
                .top(TOP);
        // Zero rows are removed after the cut, so the result may hold fewer than TOP rows.
        dataSet = dataSet.filter("repayamount != 0");
        return dataSet;
    }

    /**
     * Returns id, number and name of the given products.
     */
    private DataSet getProductDataSet(Collection<Long> productIds) {
        return QueryServiceHelper.queryDataSet(createAlgoKey("product"),
                CFM_FINANCINGVARIETIES,
                String.join(",", "id", "number", "name"),
                new QFilter("id", "in", productIds)
                        .toArray(), null);
    }

}
