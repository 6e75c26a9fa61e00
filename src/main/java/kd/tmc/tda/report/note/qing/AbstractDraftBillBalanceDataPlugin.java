/*
 * Builds a Qing chart of draft bill balances held on the query date, with one row for each of bill
 * types 5, 6 and 20 carrying count, amount, a constant "all" data range and a sort order.
 * getDataSet gathers the subordinate orgs of the chosen org under the org view and sums the
 * balance data by bill type. dealEmptyBillTypeRow then adds zero rows for missing types, so all
 * three always show. Bill type codes become names at display time, and a click opens the report
 * given by getLinkRptFormId.
 */
package kd.tmc.tda.report.note.qing;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.qing.QingFieldType;
import kd.bos.form.IFormView;
import kd.bos.mvc.SessionManager;
import kd.bos.report.ReportShowParameter;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.tda.common.enums.RecPayBillTypeEnum;
import kd.tmc.tda.common.helper.DraftBillDataHelper;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsQingDataPlugin;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;

public abstract class AbstractDraftBillBalanceDataPlugin extends AbstractDecisionAnlsQingDataPlugin {

    private static final String DATA_RANGE = "datarange";
    private static final String AMOUNT = "amount";
    private static final String COUNT = "count";
    private static final String BILL_TYPE = "billtype";

    /**
     * Columns in display order: billtype, datarange, count, amount, sort.
     */
    protected List<Object[]> getColumnItems() {
        List<Object[]> field = new LinkedList<>();
        //票据类型、数据范围、笔数、金额、序号
        field.add(new Object[]{BILL_TYPE, ResManager.loadKDString("票据类型", "AbstractDraftBillBalanceDataPlugin_1", "tmc-tda-report", new Object[0]), QingFieldType.String.toNumber(), false});
        field.add(new Object[]{DATA_RANGE, ResManager.loadKDString("数据范围", "AbstractDraftBillBalanceDataPlugin_2", "tmc-tda-report", new Object[0]), QingFieldType.String.toNumber(), false});
        field.add(new Object[]{COUNT, ResManager.loadKDString("笔数", "AbstractDraftBillBalanceDataPlugin_3", "tmc-tda-report", new Object[0]), QingFieldType.Number.toNumber(), false});
        field.add(new Object[]{AMOUNT, ResManager.loadKDString("金额", "AbstractDraftBillBalanceDataPlugin_4", "tmc-tda-report", new Object[0]), QingFieldType.Number.toNumber(), false});
        field.add(new Object[]{"sort", ResManager.loadKDString("排序序号", "AbstractDraftBillAmountDataPlugin_11", "tmc-tda-report", new Object[0]), QingFieldType.Number.toNumber(), false});
        return field;
    }

    protected DataSet getDataSet(Map<String, Object> paramMap) {
        //核算组织=组织视图+报告主体
        Long orgviewId = ((DynamicObject) paramMap.get("orgview")).getLong("id");
        Long orgId = ((DynamicObject) paramMap.get("org")).getLong("id");
        // The report org plus its subordinates under the selected org view are passed to the
        // balance query.
        List<Long> allorgids = TmcOrgDataHelper.getAllSubordinateOrgsForCache(orgviewId, Collections.singletonList(orgId), true);
        //查询日期
        Date queryDate = DecisionAnlsHelper.getQueryDate(paramMap);
        //应收票据、应付票据
        String rptype = getRpType();
        //本位币
        Long baseCurrency = (Long) paramMap.get("basecurrency");
        //查询日在手票据余额
        DataSet allDs = DraftBillDataHelper.getBillBalanceDataSet(this.getClass().getName(), allorgids, queryDate, baseCurrency, orgviewId, rptype)
                .filter("billtype in ('5', '6', '20')")
                .select(new String[]{"billtype", AMOUNT, "draftbillcount as count"});

        //分组合计
        DataSet resultDs = allDs.groupBy(new String[]{"billtype"}).sum(COUNT).sum(AMOUNT).finish()
                .addField("'all' datarange", DATA_RANGE);

        //如果缺少某种票据，补齐
        resultDs = dealEmptyBillTypeRow(resultDs, Arrays.asList("5", "6", "20"));

        // Type 6 sorts first (1), type 20 second (2), and everything else, including type 5, last
        // (3).
        String sortExpr = "case when billtype = '6' then 1 when billtype = '20' then 2 else 3 end as sort";
        return resultDs.addField(sortExpr, "sort");
    }

    @Override
    public void fireLinkageInfo(List<String> ids, String pageId, String formId, String appId) {
        // Opens the linked report with only its form id; the clicked ids are not passed on.
        IFormView view = SessionManager.getCurrent().getView(pageId);
        ReportShowParameter parameter = new ReportShowParameter();
        parameter.setFormId(getLinkRptFormId());
        fireLinkageShowForm(view, parameter);
    }

    @Override
    protected String getFormPrimaryKey(String s) {
        // billtype is the row key used for linkage.
        return BILL_TYPE;
    }

    @Override
    protected List<String> getLinkReport() {
        return Collections.singletonList(getLinkRptFormId());
    }

    protected abstract String getRpType();

    protected abstract String getLinkRptFormId();

    @Override
    protected Set<String> getAmountFields() {
        return Collections.singleton(AMOUNT);
    }

    /**
     * For each expected code, checks for its presence on a copy so that resultDs itself is not
     * consumed, and unions a zero row for any code that is missing. For example, with only types 6
     * and 20 present, a row {5, 0, 0.0, all} is added.
     */
    private DataSet dealEmptyBillTypeRow(DataSet resultDs, List<String> billTypes) {
        for (String billType : billTypes) {
            if (resultDs.copy().filter(BILL_TYPE + " = '" + billType + "'").isEmpty()) {
                RowMeta rowMeta = resultDs.getRowMeta();
                // The values are positional and follow the layout built in getDataSet: billtype,
                // count (int 0), amount (double 0), datarange.
                DataSet bizDs = DecisionAnlsHelper.createRow(this.getClass().getName(), rowMeta.getFieldNames(),
                        rowMeta.getDataTypes(), Collections.singletonList(new Object[]{billType, 0, (double) 0, "all"}));
                resultDs = resultDs.union(bizDs);
            }
        }
        return resultDs;
    }

    @Override
    protected Object translateCellDisplay(String field, Object value, Row rs) {
        // Codes the enum does not know are shown with the localized "other" label. All other
        // fields pass through unchanged to the parent.
        if (BILL_TYPE.equals(field)) {
            RecPayBillTypeEnum typeEnum = RecPayBillTypeEnum.getByCode((String) value);
            if (typeEnum != null) {
                value = typeEnum.getName();
            } else {
                //其他
                value = ResManager.loadKDString("其他", "AbstractFinDebtDistDataPlugin_6", "tmc-tda-report", new Object[0]);
            }
        }
        return super.translateCellDisplay(field, value, rs);
    }

}
