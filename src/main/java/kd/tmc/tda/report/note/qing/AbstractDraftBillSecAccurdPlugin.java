/*
 * Builds an accrued draft-bill amount report that splits a chosen organization's figures across
 * its direct child organizations, with one row per child, period type and period. getDataSet reads
 * bill amounts for the org's whole subtree and keeps only the first date-range slice. It then
 * attaches org levels, rolls rows up to the child level, sums the amounts and labels each row with
 * the child's name. Each row's click key joins period type and period. filterResultDataSet narrows
 * rows by that same pair, and fireLinkageInfo passes the clicked key to the linked report that
 * subclasses name.
 */
package kd.tmc.tda.report.note.qing;

import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.olap.util.Pair;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.qing.QingFieldType;
import kd.bos.form.IFormView;
import kd.bos.mvc.SessionManager;
import kd.bos.report.ReportShowParameter;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tda.common.helper.DraftBillDataHelper;
import kd.tmc.tda.common.helper.DraftBillUpdateFieldFunction;
import kd.tmc.tda.common.helper.TdaCommonHelper;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsQingDataPlugin;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;

public abstract class AbstractDraftBillSecAccurdPlugin extends AbstractDecisionAnlsQingDataPlugin {

    private static final String ORGID = "orgid";
    private static final String AMOUNT = "amount";
    public static final String PERIODNAME = "periodname";
    private static final String CLICK = "click";

    /**
     * Column ids here must match the fields getDataSet selects, both in the normal path and in the
     * empty-result case; click carries the drill-through key.
     */
    @Override
    protected List<Object[]> getColumnItems() {
        List<Object[]> fields = new LinkedList<>();
        fields.add(new Object[]{"mixorgname", ResManager.loadKDString("组织名称", "AbstractDraftBillSecAccurdPlugin_0", "tmc-tda-report"), QingFieldType.String.toNumber(), Boolean.FALSE});
        fields.add(new Object[]{"customtype", ResManager.loadKDString("期间类型", "AbstractDraftBillSecAccurdPlugin_1", "tmc-tda-report"), QingFieldType.String.toNumber(), Boolean.FALSE});
        fields.add(new Object[]{PERIODNAME, ResManager.loadKDString("期间", "AbstractDraftBillSecAccurdPlugin_2", "tmc-tda-report"), QingFieldType.String.toNumber(), Boolean.FALSE});
        fields.add(new Object[]{"amount", ResManager.loadKDString("发生额", "AbstractDraftBillSecAccurdPlugin_3", "tmc-tda-report"), QingFieldType.Number.toNumber(), Boolean.FALSE});
        fields.add(new Object[]{CLICK, ResManager.loadKDString("穿透字段", "AbstractDraftBillAmountDataPlugin_5", "tmc-tda-report"), QingFieldType.String.toNumber(), Boolean.FALSE});
        return fields;
    }

    @Override
    protected DataSet getDataSet(Map<String, Object> paramMap) {
        Long orgViewId = ((DynamicObject) paramMap.get("orgview")).getLong("id");
        Long orgId = ((DynamicObject) paramMap.get("org")).getLong("id");
        // Org ids of the chosen org's subtree in the selected view; they bound which bills the
        // helper reads.
        List<Long> allorgids = TmcOrgDataHelper.getAllSubordinateOrgsForCache(orgViewId, Collections.singletonList(orgId), true);
        Date queryDate = DecisionAnlsHelper.getQueryDate(paramMap);
        Long baseCurrency = (Long) paramMap.get("basecurrency");
        DataSet billAccruedDataSet = DraftBillDataHelper.getBillAccruedDataSet(createAlgoKey(""), allorgids, queryDate, baseCurrency, orgViewId, getRpType());
        // Only the first slice returned by the range split is used below. With no slice or an
        // empty one, an empty dataset with the same five columns comes back, so the column layout
        // stays the same.
        DataSet[] billAccruedDataSets = DraftBillDataHelper.getDateRangeDataSet(billAccruedDataSet, queryDate, null, true);
        if (billAccruedDataSets.length == 0 || billAccruedDataSets[0].isEmpty()) {
            return DecisionAnlsHelper.createEmptyDataSet(new String[]{"mixorgname", "customtype", PERIODNAME, AMOUNT, CLICK},
                    new DataType[]{DataType.StringType, DataType.StringType, DataType.StringType, DataType.BigDecimalType, DataType.StringType});
        }
        // Org rows of the view supply orgid, longnumber, level and mixorgname. copy() is taken
        // before the earlier reads because this dataset is read again further down.
        DataSet orgDateSet = TmcOrgDataHelper.getOrgDateSet(orgViewId);
        billAccruedDataSet = billAccruedDataSets[0];
        // The left join from orgs keeps orgs that have no bills, with null customtype and
        // datetype; the next filter drops those rows.
        billAccruedDataSet = orgDateSet.copy().leftJoin(billAccruedDataSet).on(ORGID, ORGID)
                .select(new String[]{"longnumber", "level", "customtype", "datetype", AMOUNT}).finish();
        billAccruedDataSet = billAccruedDataSet.filter("customtype is not null and datetype is not null");
        // Level of the chosen org; next() assumes that org is present in the view's org dataset.
        Integer level = orgDateSet.copy().filter("orgid = " + orgId).next().getInteger("level");
        // Only rows from orgs below the chosen one stay. periodname starts empty so the date-type
        // function can fill it from the query date.
        billAccruedDataSet = billAccruedDataSet.filter("level > " + level).addField("''", PERIODNAME);
        // The org function gets the child level, level + 1. The later join against orgs of that
        // level on longnumber relies on each row's longnumber then matching one child org.
        // Example: a chosen org at level 2 keeps rows at level 3 and deeper and groups them under
        // level-3 orgs.
        billAccruedDataSet = DraftBillUpdateFieldFunction.updateFields(billAccruedDataSet,
                new DraftBillUpdateFieldFunction[]{DraftBillUpdateFieldFunction.orgLongNumberUpdateFunction(level + 1),
                DraftBillUpdateFieldFunction.dateTypeUpdateFunction(queryDate, PERIODNAME)}
        );
        // Summing by longnumber, period type and period merges all descendants' amounts into one
        // row per child and period.
        billAccruedDataSet = billAccruedDataSet.groupBy(new String[]{"longnumber", "customtype", PERIODNAME}).sum(AMOUNT).finish();
        orgDateSet = orgDateSet.filter("level = " + (level + 1));
        billAccruedDataSet = billAccruedDataSet.leftJoin(orgDateSet).on("longnumber", "longnumber")
                .select(new String[]{"mixorgname", "customtype", PERIODNAME, AMOUNT}).finish();
        // Example: customtype T and periodname P give click T_P. getFormPrimaryKey names this
        // field, and fireLinkageInfo forwards the first clicked value.
        billAccruedDataSet = billAccruedDataSet.addField("concat(customtype,'_',periodname)", CLICK);
        return billAccruedDataSet;
    }

    @Override
    protected DataSet filterResultDataSet(DataSet ds, Map<String, Object> filterParam) {
        // The filter applies only when both values are non-empty; otherwise rows pass through
        // unchanged. With term type T and term P, it keeps rows whose customtype is T and whose
        // periodname is P, which are the rows with click key T_P.
        Pair<String, String> typeLinkValue = TdaCommonHelper.getTypeLinkValue(this.getPageCache(), filterParam, "termtype", "term");
        String termType = typeLinkValue.getValue0();
        String term = typeLinkValue.getValue1();
        if (EmptyUtil.isNoEmpty(termType) && EmptyUtil.isNoEmpty(term)) {
            String filter = "customtype = '" + termType + "' and " +
                    PERIODNAME + " = '" + term + "'";
            return ds.filter(filter);
        }
        return ds;
    }

    @Override
    public void fireLinkageInfo(List<String> ids, String pageId, String formId, String appId) {
        IFormView view = SessionManager.getCurrent().getView(pageId);
        ReportShowParameter parameter = new ReportShowParameter();
        // Only the first id is forwarded, so ids must hold at least one entry. The linked report
        // receives it under the click key.
        parameter.getCustomParams().put(CLICK, ids.get(0));
        parameter.setFormId(this.getLinkRptFormId());
        // Any rp type other than paybill gets the receivable caption.
        String caption = "paybill".equals(getRpType()) ?
                ResManager.loadKDString("应付票据发生额单位分布表",
                        "AbstractDraftBillSecAccurdPlugin_4", "tmc-tda-report"
                ) :
                ResManager.loadKDString("应收票据发生额单位分布表",
                        "AbstractDraftBillSecAccurdPlugin_5", "tmc-tda-report"
                );
        parameter.setCaption(caption);
        this.fireLinkageShowForm(view, parameter);
    }

    @Override
    protected String getFormPrimaryKey(String reportId) {
        return CLICK;
    }

    @Override
    protected List<String> getLinkReport() {
        return Collections.singletonList(this.getLinkRptFormId());
    }

    @Override
    protected Set<String> getAmountFields() {
        return Collections.singleton(AMOUNT);
    }

    /**
     * Bill type passed to the data helper and compared with paybill to choose the drill-through
     * caption.
     */
    protected abstract String getRpType();

    /**
     * 获取联动报表ID（应收票据/应付票据）
     */
    protected abstract String getLinkRptFormId();

}
