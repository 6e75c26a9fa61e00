/*
 * Builds a Qing chart dataset of inter-company loan repayment amounts grouped into remaining-term
 * buckets, and links chart clicks to the report tda_bortermrpt. getDataSet loads term data through
 * InterCompanyLoansTermHelper, drops equity rows, folds row and column offsets into the amount,
 * assigns a term bucket, sums per bucket, and then fills buckets that have no data with zero rows.
 * isDebit returns true here, selecting the borrower side, and LoanTermQingAnlsPlugin overrides it
 * to false. The same flag decides the query side, the isDebit custom parameter and the caption of
 * the linked report.
 */
package kd.tmc.tda.report.interloan.qing.data;

import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.qing.QingFieldType;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.mvc.SessionManager;
import kd.bos.report.ReportShowParameter;
import kd.tmc.tda.common.helper.InterCompanyLoansTermHelper;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsQingDataPlugin;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;
import kd.tmc.tda.report.finance.helper.FinanceInterestBearLiaDisHelper;
import kd.tmc.tda.report.interloan.helper.InterLoanParamHelper;

public class BorrowTermQingAnlsPlugin extends AbstractDecisionAnlsQingDataPlugin {

    /**
     * Serves as both the source column and the summed output column, and it is the only amount
     * field reported by getAmountFields.
     */
    private static final String AMOUNT = "repayamount";

    /**
     * Each entry holds the field key, a localized caption, a Qing field type and a boolean flag;
     * "order" carries the bucket position used to sort term buckets.
     */
    @Override
    protected List<Object[]> getColumnItems() {
        List<Object[]> field = new LinkedList<>();
        field.add(new Object[]{"datarange", ResManager.loadKDString("期限", "BorrowTermQingAnlsPlugin_0", "tmc-tda-report", new Object[0]), QingFieldType.String.toNumber(), false});
        field.add(new Object[]{AMOUNT, ResManager.loadKDString("金额", "BorrowTermQingAnlsPlugin_1", "tmc-tda-report", new Object[0]), QingFieldType.Number.toNumber(), false});
        field.add(new Object[]{"order", ResManager.loadKDString("排序", "BorrowTermQingAnlsPlugin_2", "tmc-tda-report", new Object[0]), QingFieldType.Number.toNumber(), false});

        return field;
    }

    @Override
    protected DataSet getDataSet(Map<String, Object> paramMap) {
        List<Long> orgIds = getOrgIds(paramMap);
        Date queryDate = DecisionAnlsHelper.getQueryDate(paramMap);
        // The casts fail if "orgview" or "org" is missing or is not a DynamicObject.
        long orgViewId = ((DynamicObject) paramMap.get("orgview")).getLong("id");
        long orgId = ((DynamicObject) paramMap.get("org")).getLong("id");
        Long baseCurrency = (Long) paramMap.get("basecurrency");
        String comloanRange = InterLoanParamHelper.getQingCustsupptype(this.getPageCache(), paramMap);
        DataSet ds = InterCompanyLoansTermHelper.getInterLoanTermData(createAlgoKey(""), orgIds, queryDate, baseCurrency, orgViewId, orgId, null, isDebit(), comloanRange);
        //过滤掉长期股权性投资
        ds = ds.filter("isequity=false").select("residueterm,repayamount,rowoffset,coloffset,'' as datarange,0 as order,perpetualbond");
        // Example: repayamount 100, rowoffset 5 and coloffset -2 give 103.
        ds = ds.updateField(AMOUNT, "repayamount + rowoffset + coloffset"); //加上行、列偏移金额
        ds = FinanceInterestBearLiaDisHelper.getDataByResidueterm(ds, paramMap, true);
        // Leaves one row per (order, datarange) with its summed amount; dealEmptyRow builds its
        // padding rows in the same order, datarange, amount layout.
        ds = ds.groupBy(new String[]{"order", "datarange"}).sum(AMOUNT).finish();
        return dealEmptyRow(ds, paramMap);
    }

    /**
     * true queries and captions the borrower side; subclasses flip it to get the creditor view.
     */
    protected boolean isDebit() {
        return true;
    }

    @Override
    protected Set<String> getAmountFields() {
        return Collections.singleton(AMOUNT);
    }

    @Override
    public void fireLinkageInfo(List<String> ids, String pageId, String formId, String appId) {
        super.fireLinkageInfo(ids, pageId, formId, appId);
        IFormView view = SessionManager.getCurrent().getView(pageId);
        ReportShowParameter parameter = new ReportShowParameter();
        parameter.setFormId(formId);
        parameter.getCustomParams().put("isDebit", isDebit());
        // No parameter map is available here, so comloanrange is read from the page cache with
        // null.
        String comloanRange = InterLoanParamHelper.getQingCustsupptype(this.getPageCache(), null);
        parameter.getCustomParams().put("comloanrange",comloanRange);
        if (isDebit()) {  //借款/债权
            parameter.setCaption(ResManager.loadKDString("企业借贷到期期限分布表-按借款人", "BorrowTermQingAnlsPlugin_3", "tmc-tda-report", new Object[0]));
        } else {
            parameter.setCaption(ResManager.loadKDString("企业借贷到期期限分布表-按债权人", "BorrowTermQingAnlsPlugin_4", "tmc-tda-report", new Object[0]));
        }

        fireLinkageShowForm(view, parameter);
    }

    @Override
    public void updateShowParam(ReportShowParameter param, JSONObject clickArgs, IPageCache pageCache, Map<String, Object> paramMap) {
        param.getCustomParams().put("isDebit", isDebit());
        String comloanRange =(String)paramMap.get("comloanrange");
        param.getCustomParams().put("comloanrange",comloanRange);
        if (isDebit()) {  //借款/债权
            param.setCaption(ResManager.loadKDString("企业借贷到期期限分布表-按借款人", "BorrowTermQingAnlsPlugin_3", "tmc-tda-report", new Object[0]));
        } else {
            param.setCaption(ResManager.loadKDString("企业借贷到期期限分布表-按债权人", "BorrowTermQingAnlsPlugin_4", "tmc-tda-report", new Object[0]));
        }
    }

    @Override
    protected String getFormPrimaryKey(String reportId) {
        return "datarange";
    }

    @Override
    protected List<String> getLinkReport() {
        return Collections.singletonList("tda_bortermrpt");
   }

    /**
     * paramMap must hold "dataRangeArray" as a String[], or the loop throws. For each label that
     * matches no row, a row (index i, label, 0.0) is added, so every bucket shows up. For example,
     * with three labels and data only for the second, zero rows with order 0 and 2 are appended.
     * The existing rows keep the order value set by getDataByResidueterm.
     */
    private DataSet dealEmptyRow(DataSet ds, Map<String, Object> paramMap) {
        String[] dataRanges = (String[]) paramMap.get("dataRangeArray");
        RowMeta rowMeta = ds.getRowMeta();
        for (int i = 0; i < dataRanges.length; i++) {
            String dateStr = dataRanges[i];
            String filterConditions = String.format("datarange='%1$s'", dateStr);
            // Filtering a copy leaves ds itself usable for the union and for the next iterations.
            if (DecisionAnlsHelper.checkEmptyAndClose(ds.copy().filter(filterConditions))) {
                DataSet bizDs = DecisionAnlsHelper.createRow(this.getClass().getName(), rowMeta.getFieldNames(), rowMeta.getDataTypes(), Collections.singletonList(new Object[]{i, dateStr, 0.0}));
                ds = ds.union(bizDs);
            }
        }

        // Rows whose order is 14 get -1, so they sort ahead of every bucket with a non-negative
        // order.
        return ds.updateField("order", "case when order=14 then -1 else order end");
    }
}
