/*
 * Produces a time series of available and restricted funds for a trend chart. Trend fund rows that
 * are not offset are summed per business date. These sums are left-joined onto a date skeleton
 * built from the query date, so every period appears, with zero where no funds exist. The rows are
 * ordered by sortnum. handleDataSet then adds a descending counter in reverseorder so the chart
 * can also run backwards. Linkage opens tda_cashtrendchartrpt keyed by showname.
 */
package kd.tmc.tda.report.cash.qing.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.qing.QingFieldType;
import kd.bos.form.IFormView;
import kd.bos.mvc.SessionManager;
import kd.bos.report.ReportShowParameter;
import kd.tmc.tda.common.helper.CashFundsTrendDataHelper;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsQingDataPlugin;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;

public class CashTrendChartQingAnlsPlugin extends AbstractDecisionAnlsQingDataPlugin {

    /**
     * Column holding the counter added by handleDataSet.
     */
    private static final String REVERSE_ORDER = "reverseorder";

    private static final String TDA_CASHTRENDCHARTRPT = "tda_cashtrendchartrpt";

    @Override
    protected List<Object[]> getColumnItems() {
        List<Object[]> field = new LinkedList<>();
        field.add(new Object[] {"realvalibalance", ResManager.loadKDString("可用资金", "CashTrendChartQingAnlsPlugin_1", "tmc-tda-report", new Object[0]),QingFieldType.Number.toNumber(),false});
        field.add(new Object[] {"realrestrictedamt", ResManager.loadKDString("受限资金", "CashTrendChartQingAnlsPlugin_2", "tmc-tda-report", new Object[0]),QingFieldType.Number.toNumber(),false});
        field.add(new Object[] {"bizdate",ResManager.loadKDString("业务日期", "CashTrendChartQingAnlsPlugin_3", "tmc-tda-report", new Object[0]),QingFieldType.String.toNumber(),false});
        field.add(new Object[] {"showname", ResManager.loadKDString("业务月份", "CashTrendChartQingAnlsPlugin_4", "tmc-tda-report", new Object[0]),QingFieldType.String.toNumber(),false});
        field.add(new Object[] {"qingsort", ResManager.loadKDString("排序列", "CashTrendChartQingAnlsPlugin_5", "tmc-tda-report", new Object[0]),QingFieldType.Int.toNumber(),false});
        field.add(new Object[] {REVERSE_ORDER, ResManager.loadKDString("逆序排列", "CashTrendChartQingAnlsPlugin_6", "tmc-tda-report", new Object[0]),QingFieldType.Int.toNumber(),false});
        return field;
    }

    @Override
    protected List<String> getLinkReport() {
        return Collections.singletonList(TDA_CASHTRENDCHARTRPT);
    }

    @Override
    protected String getFormPrimaryKey(String reportId) {
        return "showname";
    }

    @Override
    public void fireLinkageInfo(List<String> ids, String pageId, String formId, String appId) {
        super.fireLinkageInfo(ids, pageId, formId, appId);
        IFormView view = SessionManager.getCurrent().getView(pageId);
        ReportShowParameter param = new ReportShowParameter();
        param.setFormId(TDA_CASHTRENDCHARTRPT);
        fireLinkageShowForm(view, param);
    }

    @Override
    protected DataSet getDataSet(Map<String, Object> paramMap) {
        List<Long> orgIds = this.getOrgIds(paramMap);
        Date queryDate = DecisionAnlsHelper.getQueryDate(paramMap);
        // Only rows whose isoffset is '0' are kept.
        DataSet usageLimitDs = CashFundsTrendDataHelper.getFundDataSet(this.getClass().getName(), orgIds,queryDate, paramMap, true).filter("isoffset = '0'");
        // The date skeleton supplies datestring, showname and sortnum for each period derived from
        // the query date.
        DataSet dateDataSet = DecisionAnlsHelper.getDateDateSet(queryDate);
        // The fund rows collapse to one row per bizdate, with both amounts summed.
        usageLimitDs = usageLimitDs.select("bizdate,realvalibalance,realrestrictedamt")
                .groupBy(new String[]{"bizdate"})
                .sum("realvalibalance")
                .sum("realrestrictedamt")
                .finish();
        // Periods with no matching bizdate get null amounts from the left join; the following
        // select turns those into 0.
        DataSet result = dateDataSet.leftJoin(usageLimitDs)
                .on("datestring","bizdate")
                .select(new String[]{"showname","sortnum"},
                        new String[]{"bizdate","realvalibalance","realrestrictedamt"})
                .finish()
                .select("showname,bizdate,sortnum,case when realvalibalance is null then 0 else realvalibalance end realvalibalance,case when realrestrictedamt is null then 0 else realrestrictedamt end realrestrictedamt")
                .orderBy(new String[]{"sortnum"});
        // The counter is applied to the ordered, zero-filled rows.
        return this.handleDataSet(result);
    }

    private DataSet handleDataSet(DataSet ds) {
        // The placeholder field is added first so rowMetas already includes reverseorder and
        // matches the rows map returns.
        ds = ds.addField("0", REVERSE_ORDER);
        RowMeta rowMetas = ds.getRowMeta();
        // A one-element array lets the anonymous function change the counter; the first row gets
        // 0, the second -1, the third -2, so ascending reverseorder gives the rows in reverse
        // sortnum order.
        int[] i = {0};
        ds = ds.map(new MapFunction() {
            @Override
            public RowMeta getResultRowMeta() {
                return rowMetas;
            }

            @Override
            public Object[] map(Row row) {
                List<Object> rowInfo = new ArrayList<>(64);
                // Values are built in the meta's field order, copying each field except
                // reverseorder, which takes the counter and then decrements it.
                for (String fieldName : rowMetas.getFieldNames()) {
                    if (REVERSE_ORDER.equals(fieldName)) {
                        rowInfo.add(i[0]--);
                    } else {
                        rowInfo.add(row.get(fieldName));
                    }
                }
                return rowInfo.toArray();
            }
        });
        return ds;
    }

    /**
     * Both fund columns are treated as amount fields.
     */
    @Override
    protected Set<String> getAmountFields() {
        Set<String> fields = new HashSet<>(4);
        fields.add("realvalibalance");
        fields.add("realrestrictedamt");
        return fields;
    }
}
