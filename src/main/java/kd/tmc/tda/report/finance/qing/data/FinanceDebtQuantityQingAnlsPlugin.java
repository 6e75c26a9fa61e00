/*
 * Builds a Qing analysis dataset that ranks banks by drawn financing amount, in three blocks: all
 * regions, domestic and overseas. getDataSet loads finance rows, keeps non-equity bank debt, joins
 * bank names from bd_bankcgsetting and sums amounts per bank and region. It then copies that set
 * three times, and each copy goes through addRegionType (region filter, per-bank total, top ten,
 * region labels) and then addRatio before the three blocks are unioned. The param column holds the
 * region type value, and fireLinkageInfo forwards the selected ids to the linked report.
 */
package kd.tmc.tda.report.finance.qing.data;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.qing.QingFieldType;
import kd.bos.form.IFormView;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.DataSetHelper;
import kd.tmc.tda.common.enums.AcctDisplayByBankTypeEnum;
import kd.tmc.tda.common.helper.DecisionCommonHelper;
import kd.tmc.tda.common.helper.FinanceDataHelper;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsQingDataPlugin;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;

/*
按全部、境内、境外三种地区类型，分别展示银行融资金额前10的数据及占比
 */
public class FinanceDebtQuantityQingAnlsPlugin extends AbstractDecisionAnlsQingDataPlugin{

    private static final String BANK_NAME = "fbankname";
    private static final String AMOUNT = "drawamount";
    /**
     * Each region block keeps at most this many banks, largest amount first, and its ratios are
     * computed within those rows only.
     */
    private static final int TOP_NUMBER = 10;
    private static final String DEBT_QUANTITY_REGION_TYPE = "debtquantityregiontype";
    private static final String PARAM = "param";
    private static final String REGION_TYPE = "regiontype";
    private static final String RATIO = "ratio";

    // 获取列类型
    protected List<Object[]> getColumnItems() {
        // 添加轻分析数据源列
        List<Object[]> field = new LinkedList<>();
        // Each entry is field key, localized caption, Qing field type code and false; regiontype,
        // fbankname, drawamount, ratio and param are columns that getDataSet produces.
        field.add(new Object[] {REGION_TYPE, ResManager.loadKDString("区域类型", "FinanceDebtQuantityQingAnlsPlugin_0", "tmc-tda-report", new Object[0]),
                QingFieldType.String.toNumber(), false });
        field.add(new Object[] {BANK_NAME, ResManager.loadKDString("银行名称", "FinanceDebtQuantityQingAnlsPlugin_1", "tmc-tda-report", new Object[0]),
                QingFieldType.String.toNumber(), false });
        field.add(new Object[] {AMOUNT, ResManager.loadKDString("金额", "FinanceDebtQuantityQingAnlsPlugin_2", "tmc-tda-report", new Object[0]),
                QingFieldType.Number.toNumber(), false });
        field.add(new Object[] {RATIO, ResManager.loadKDString("占比", "FinanceDebtQuantityQingAnlsPlugin_3", "tmc-tda-report", new Object[0]),
                QingFieldType.Number.toNumber(), false });
        field.add(new Object[] {"qingsort", ResManager.loadKDString("排序", "AbstractDraftBillAccepterBankPlugin_2", "tmc-tda-report", new Object[0]),
                QingFieldType.Number.toNumber(), false });
        field.add(new Object[] {PARAM, ResManager.loadKDString("参数", "GuaranteeContractGuaranteedPlugin_6", "tmc-tda-report", new Object[0]),
                QingFieldType.String.toNumber(), false });
        return field;
    }

    protected DataSet getDataSet(Map<String, Object> paramMap) {
        List<Long> orgIds = getOrgIds(paramMap);
        Date queryDate = DecisionAnlsHelper.getQueryDate(paramMap);
        long orgViewId = ((DynamicObject)paramMap.get("orgview")).getLong("id");
        long orgId = ((DynamicObject)paramMap.get("org")).getLong("id");
        Long baseCurrency = (Long)paramMap.get("basecurrency");
        // 获取融资数据
        DataSet ds = FinanceDataHelper.getFinanceDataSet(getClass().getName(), orgIds, queryDate, baseCurrency, orgViewId,orgId);
        // Renames repayamount to drawamount and keeps only non-equity rows whose creditor type is
        // bank and whose bankcate is positive, so bankcate can be looked up as a bd_bankcgsetting
        // id.
        ds = ds.select("creditortype,bankcate,repayamount drawamount,region,isequity").filter("isequity=false and creditortype='bank' and bankcate>0");
        //取银行名称
        QFilter filter = new QFilter("id", "in", getFinOrgIds(ds));
        DataSet finOrgDs = QueryServiceHelper.queryDataSet(createAlgoKey("bankcgsetting"), "bd_bankcgsetting", "id,name fbankname", filter.toArray(), null);
        // The left join keeps rows whose bankcate has no match, with a null fbankname;
        // regionFilter drops them later.
        ds = ds.leftJoin(finOrgDs).on("bankcate", "id").select(ds.getRowMeta().getFieldNames(), new String[] {BANK_NAME}).finish();
        //汇总到银行层面
        ds = ds.groupBy(new String[] {BANK_NAME,  "region"}).sum(AMOUNT).finish();
        //copy三份数据，分别按地区类型处理
        DataSet[] dataSets = DataSetHelper.copy(ds, 3);
        ds= dataSets[0];
        DataSet allDs = addRegionType(dataSets[1], AcctDisplayByBankTypeEnum.ALL);
        DataSet domesticDs = addRegionType(dataSets[2], AcctDisplayByBankTypeEnum.DOMESTIC);
        DataSet overseasDs = addRegionType(ds, AcctDisplayByBankTypeEnum.OVERSEAS);
        // Ratios are added per branch, so each region's shares are relative to that region's
        // top-ten total, not to all banks.
        allDs = addRatio(allDs);
        domesticDs = addRatio(domesticDs);
        overseasDs = addRatio(overseasDs);
        //合并三种地区类型的数据
        return allDs.union(domesticDs).union(overseasDs);

    }

    /**
     * 计算占比
     */
    private DataSet addRatio(DataSet ds) {
        // Divides each amount by the block total. Example: amounts 300 and 100 give a total of 400
        // and ratios 0.75 and 0.25.
        BigDecimal totalAmount = getTotalAmount(ds.copy());
        if (totalAmount != null && totalAmount.compareTo(BigDecimal.ZERO) > 0) {
            return ds.addField(AMOUNT + "/" + totalAmount.toPlainString(), RATIO);
        }
        // A null, zero or negative total gives the constant 0.0, so no division by zero happens.
        return ds.addField("0.0", RATIO);
    }

    private BigDecimal getTotalAmount(DataSet ds) {
        BigDecimal totalAmount = BigDecimal.ZERO;
        try {
            // Every row in a block has the same param value, so grouping by param yields a single
            // row with the block sum; an empty block leaves the total at zero.
            ds = ds.groupBy(new String[] {PARAM}).sum(AMOUNT).finish();
            Iterator<Row> iterator = ds.iterator();
            if (iterator.hasNext()) {
                totalAmount = iterator.next().getBigDecimal(AMOUNT);
            }
        } finally {
            ds.close();
        }
        return totalAmount;
    }

    /**
     * 增加地区类型
     */
    private DataSet addRegionType(DataSet ds, AcctDisplayByBankTypeEnum regionType) {
        DataSet dataSet = regionFilter(ds,regionType);
        // Region name and value are added as quoted string constants, so every row of the block
        // has the same regiontype and param.
        return dataSet.addFields(new String[] {"'" + regionType.getName() + "'", "'" + regionType.getValue() + "'" }, new String[] {REGION_TYPE, PARAM });
    }

    private DataSet regionFilter(DataSet ds, AcctDisplayByBankTypeEnum regionType) {
        // 境内
        if (AcctDisplayByBankTypeEnum.DOMESTIC == regionType) {
            ds=ds.filter("region=1");
        }
        // 境外
        else if (AcctDisplayByBankTypeEnum.OVERSEAS == regionType) {
            ds=ds.filter("region=0");

        }
        // ALL skips both region filters. Unnamed banks are dropped, amounts are re-summed per bank
        // (so ALL merges a bank's domestic and overseas rows), then sorted descending and cut to
        // TOP_NUMBER.
        return ds.filter(BANK_NAME+" IS NOT NULL").groupBy(new String[] {BANK_NAME }).sum(AMOUNT).finish().orderBy(new String[] {"drawamount DESC" }).top(TOP_NUMBER);
    }


    private Set<Long> getFinOrgIds(DataSet ds) {
        return DecisionCommonHelper.getFieldValues(ds.copy(), "bankcate", Long.class);
    }

    @Override
    protected List<String> getLinkReport() {
        return Collections.singletonList("tda_findebtquanrpt");
    }

    @Override
    protected String getFormPrimaryKey(String reportId) {
        return PARAM;
    }

    @Override
    public void fireLinkageInfo(List<String> ids, String pageId, String formId, String appId) {
        super.fireLinkageInfo(ids, pageId, formId, appId);
        IFormView view = SessionManager.getCurrent().getView(pageId);
        ReportShowParameter parameter = new ReportShowParameter();
        parameter.setFormId(formId);
        // 添加业务参数
        Map<String, Object> customParams = new HashMap<>(4);
        // The selected ids go under debtquantityregiontype as a list for the linked report to
        // read.
        customParams.put(DEBT_QUANTITY_REGION_TYPE, ids);
        parameter.setCustomParams(customParams);
        fireLinkageShowForm(view, parameter);
    }

    @Override
    protected Set<String> getAmountFields() {
        return Collections.singleton(AMOUNT);
    }

    @Override
    protected Object translateCellDisplay(String field, Object value, Row rs) {
        if (RATIO.equals(field) && value instanceof BigDecimal) {
            // Rounding mode 4 is BigDecimal.ROUND_HALF_UP, so a ratio of 0.12345 is displayed as
            // 0.1235.
            return ((BigDecimal)value).setScale(4, 4);
        }
        return super.translateCellDisplay(field, value, rs);
    }

}
