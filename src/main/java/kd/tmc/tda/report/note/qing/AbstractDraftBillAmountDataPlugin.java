/*
 * Produces a term distribution of bills, giving count and amount per bill type, term type and
 * term. getDataSet loads accrued bill data for the subclass's receivable/payable type, lets
 * DraftBillAmountHelper.getTermData bucket it into terms, with customtype renamed termtype, and
 * groups by billtype, termtype and term while summing count and amount. filterResultDataSet then
 * narrows the rows to a term passed in by linkage, adds zero rows for any of bill types 5, 6 and
 * 20 that are absent, and appends a sort order and a click key. The click key, termtype and term
 * joined by an underscore, is the field that fireLinkageInfo sends to the subclass's linked
 * report.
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
import kd.bos.algo.olap.util.Pair;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.qing.QingFieldType;
import kd.bos.form.IFormView;
import kd.bos.mvc.SessionManager;
import kd.bos.report.ReportShowParameter;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tda.common.enums.RecPayBillTypeEnum;
import kd.tmc.tda.common.helper.DraftBillDataHelper;
import kd.tmc.tda.common.helper.TdaCommonHelper;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsQingDataPlugin;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;
import kd.tmc.tda.report.note.helper.DraftBillAmountHelper;

/**
* @Description 票据期限分布 数据插件
*/
public abstract class AbstractDraftBillAmountDataPlugin extends AbstractDecisionAnlsQingDataPlugin {
	
	private static final String BILL_TYPE = "billtype";
	
	private static final String TERM_TYPE = "termtype";
	
	private static final String TERM = "term";
	
	private static final String AMOUNT = "amount";
	
	private static final String CLICK = "click";

	protected List<Object[]> getColumnItems() {
		List<Object[]> fields = new LinkedList<>();
		fields.add(new Object[] { BILL_TYPE, ResManager.loadKDString("票据类型",
				"AbstractDraftBillAmountDataPlugin_0", "tmc-tda-report"), 
				QingFieldType.String.toNumber(), false });
		fields.add(new Object[] { TERM_TYPE, ResManager.loadKDString("区间类型", 
				"AbstractDraftBillAmountDataPlugin_1", "tmc-tda-report"), 
				QingFieldType.String.toNumber(), false });
		fields.add(new Object[] { TERM, ResManager.loadKDString("区间",
				"AbstractDraftBillAmountDataPlugin_2", "tmc-tda-report"), 
				QingFieldType.String.toNumber(), false });
		fields.add(new Object[] { "count", ResManager.loadKDString("笔数", 
				"AbstractDraftBillAmountDataPlugin_3", "tmc-tda-report"), 
				QingFieldType.Number.toNumber(), false });
		fields.add(new Object[] { "amount", ResManager.loadKDString("金额", 
				"AbstractDraftBillAmountDataPlugin_4", "tmc-tda-report"), 
				QingFieldType.Number.toNumber(), false });
		fields.add(new Object[] { CLICK, ResManager.loadKDString("穿透字段",
				"AbstractDraftBillAmountDataPlugin_5", "tmc-tda-report"), 
				QingFieldType.String.toNumber(), false });
		fields.add(new Object[] { "sort", ResManager.loadKDString("排序序号", 
				"AbstractDraftBillAmountDataPlugin_6", "tmc-tda-report"), 
				QingFieldType.String.toNumber(), false });
		return fields;
	}

    protected DataSet getDataSet(Map<String, Object> paramMap) {
		List<Long> orgIds = getOrgIds(paramMap);
        Date queryDate = DecisionAnlsHelper.getQueryDate(paramMap);
        Long baseCurrency = (Long) paramMap.get("basecurrency");
        Long orgViewId = ((DynamicObject) paramMap.get("orgview")).getLong("id");
        String rpType = getRpType();
        DataSet allDS = DraftBillDataHelper.getBillAccruedDataSet(createAlgoKey(""), orgIds, queryDate, baseCurrency, orgViewId, rpType);
        // draftbillcount is renamed count so the term helper, the later select and the groupBy all
        // use one name.
        String needField = "billtype, rptype, amount, registereddate, issuedate, draftbillcount as count";
        allDS = allDS.select(needField);
        DataSet termDs = DraftBillAmountHelper.getTermData(allDS, queryDate, rpType, null, null)
                .select(new String[]{BILL_TYPE, "customtype as " + TERM_TYPE, TERM, "count", AMOUNT});
		// Rows sharing the same billtype, termtype and term collapse into one, with count and
		// amount added together.
		return termDs.groupBy(new String[]{BILL_TYPE, TERM_TYPE, TERM}).sum("count").sum(AMOUNT).finish();
	}
	
	@Override
    protected DataSet filterResultDataSet(DataSet ds, Map<String, Object> filterParam) {
		// An empty result skips filtering and backfill but still gains sort and click columns, as
		// constants 0 and an empty literal, so its columns match the non-empty case.
		if (ds.isEmpty()) {
			return DecisionAnlsHelper.createEmptyDataSet(ds.getRowMeta())
					.addFields(new String[] {"0", "''"}, 
							new String[] {"sort", CLICK});
		}
		// 获取联查过来的区间信息
		Pair<String, String> typeLinkValue = TdaCommonHelper.getTypeLinkValue(this.getPageCache(), filterParam, TERM_TYPE, TERM);
		// Value0 is the linked term type and value1 the term; both come from the page cache or the
		// filter parameters.
		String termType = typeLinkValue.getValue0();
		String term = typeLinkValue.getValue1();
		// The term filter applies only when both values are non-empty; otherwise every term is
		// kept.
		if (EmptyUtil.isNoEmpty(termType) && EmptyUtil.isNoEmpty(term)) {
			// 筛选区间
			String filter = new StringBuilder().append(TERM_TYPE).append(" = '").append(termType)
								.append("' and ").append(TERM).append(" = '").append(term).append("'")
								.toString();
			ds = ds.filter(filter);
		}
		// 补缺失的票据类型
		ds = DecisionAnlsHelper.creatAbsentRow(ds, BILL_TYPE, Arrays.asList("5", "6", "20"), 0,
				() -> new Object[] {"''", termType, term, 0, 0.00});
		// 排序序号
		String sortExpr = "case when billtype = '6' then 1 when billtype = '20' then 2 else 3 end as sort";
		// 穿透字段赋值
		String clickExpr = "concat(termtype,'_',term)";
		return ds.addFields(new String[]{sortExpr, clickExpr}, new String[]{"sort", CLICK});
	}

	@Override
	protected Set<String> getAmountFields() {
		return Collections.singleton(AMOUNT);
	}

	/**
	 * @return 单据应收/应付标识
	 */
	protected abstract String getRpType();
	
	/**
     * @return 联动表单 form_id
     */
    protected abstract String getLinkRptFormId();

    /**
     * @return 联动报表标识
     */
    @Override
    protected List<String> getLinkReport() {
        return Collections.singletonList(getLinkRptFormId());
    }

    /**
     * @param reportId 联动报表ID
     * @return 联动报表发起联动的字段
     */
    @Override
    protected String getFormPrimaryKey(String reportId) {
        return CLICK;
    }

    /**
     * 联查穿透界面参数设置
     * @param ids 联动选中的值
     * @param pageId 当前报表PageId
     * @param formId 表单标识
     * @param appId 应用标识
     */
    @Override
    public void fireLinkageInfo(List<String> ids, String pageId, String formId, String appId) {
        super.fireLinkageInfo(ids, pageId, formId, appId);
        IFormView view = SessionManager.getCurrent().getView(pageId);
        ReportShowParameter param = new ReportShowParameter();
        // Only the first selected id is sent; an empty ids list throws IndexOutOfBoundsException.
        param.getCustomParams().put(CLICK, ids.get(0));
        param.setFormId(getLinkRptFormId());
        this.fireLinkageShowForm(view, param);
    }
    
    // 补充缺失的票据类型行
	private DataSet dealEmptyBillTypeRowForRpType(DataSet resultDs, List<String> billTypes) {
		resultDs = resultDs.filter(BILL_TYPE + " in billTypes",
				Collections.singletonMap("billTypes", billTypes));
		for (String typeSerial : billTypes) {
			// The emptiness check runs on a copy so resultDs itself stays available for the union
			// below.
			if (resultDs.copy().filter(BILL_TYPE + " = '" + typeSerial + "'").isEmpty()) {
				RowMeta rowMeta = resultDs.getRowMeta();
				// The new row has three values, so it fits only a row meta of billtype, count and
				// amount in that order.
				DataSet bizDs = DecisionAnlsHelper.createRow(this.getClass().getName(),
						rowMeta.getFieldNames(), rowMeta.getDataTypes(),
						Collections.singletonList(new Object[] {typeSerial, 0, 0.00}));
				resultDs = resultDs.union(bizDs);
			}
		}
		return resultDs;
	}

	@Override
	protected Object translateCellDisplay(String field, Object value, Row rs) {
		// 票据单据类型翻译成名称
		if (BILL_TYPE.equals(field)) {
			// The cast expects billtype to hold a String; codes the enum does not know are shown
			// as the localized "other" label.
			RecPayBillTypeEnum typeEnum = RecPayBillTypeEnum.getByCode((String) value);
			if (typeEnum != null) {
				value = typeEnum.getName();
			} else {
				value = ResManager.loadKDString("其他", "AbstractFinDebtDistDataPlugin_6", "tmc-tda-report");
			}
		}
		return super.translateCellDisplay(field, value, rs);
	}

}
