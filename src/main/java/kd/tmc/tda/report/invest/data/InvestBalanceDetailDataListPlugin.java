/*
 * Builds the detail rows of an investment balance report. getDataSet loads balance rows from
 * InvestDataHelper for the chosen orgs, query date, base currency and org view, and selects them
 * under the column keys declared in getColumnItems. When a term type is given, it drops rows whose
 * remaining term code is '-1d'. It then turns the term codes into display text and zeroes the
 * reported amounts of offset rows, while copies of those amounts stay in the isoffset_ columns.
 * The other overrides supply the summed columns, the sort order, and a hyperlink from the bill
 * number to a bill form chosen by the row's investment type.
 */
package kd.tmc.tda.report.invest.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import kd.bos.algo.DataSet;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.IReportListModel;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.report.ReportList;
import kd.tmc.fbp.common.enums.CashTypeEnum;
import kd.tmc.fbp.common.enums.InvestTypeEnum;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tda.common.enums.InvestTermEnum;
import kd.tmc.tda.common.helper.InvestDataHelper;
import kd.tmc.tda.report.common.data.AbstractDetailDataPlugin;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;

public class InvestBalanceDetailDataListPlugin extends AbstractDetailDataPlugin {

	private static final String TERM_TYPE = "termType";
	
	@Override
	protected List<Object[]> getColumnItems() {
		// Each entry holds a field key, a localized caption, a column type and a boolean flag; the
		// combo column also carries the value/name pairs from investTypeEnumItemList. Every key
		// here appears as a column alias in the select list of getDataSet.
		List<Object[]> field = new LinkedList<>();
		field.add(new Object[] { "orgname", ResManager.loadKDString("单位名称", "InvestBalanceDetailDataListPlugin_0", "tmc-tda-report", new Object[0]), "text", false });
		field.add(
				new Object[] { "investtype", ResManager.loadKDString("投资理财品种", "InvestBalanceDetailDataListPlugin_1", "tmc-tda-report", new Object[0]), "combofield", false, getValueMapItemList(investTypeEnumItemList()) });
		field.add(new Object[] { "investbillno", ResManager.loadKDString("单据编号", "InvestBalanceDetailDataListPlugin_2", "tmc-tda-report", new Object[0]), "text", false });
		field.add(new Object[] { "bankcatename", ResManager.loadKDString("银行类别", "InvestBalanceDetailDataListPlugin_3", "tmc-tda-report", new Object[0]), "text", false });
		field.add(new Object[] { "bankname", ResManager.loadKDString("合作金融机构", "InvestBalanceDetailDataListPlugin_4", "tmc-tda-report", new Object[0]), "text", false });
		field.add(new Object[] { "bankaccountnumber", ResManager.loadKDString("存款账户", "InvestBalanceDetailDataListPlugin_5", "tmc-tda-report", new Object[0]), "text", false });
		field.add(new Object[] { "currencyname", ResManager.loadKDString("币种", "InvestBalanceDetailDataListPlugin_6", "tmc-tda-report", new Object[0]), "text", false });
		field.add(new Object[] { "rate", ResManager.loadKDString("汇率", "InvestBalanceDetailDataListPlugin_7", "tmc-tda-report", new Object[0]), "decimal", false });
		field.add(new Object[] { "initialamount", ResManager.loadKDString("金额", "InvestBalanceDetailDataListPlugin_8", "tmc-tda-report", new Object[0]), "decimal", false });
		field.add(new Object[] { "initialamountrpt", ResManager.loadKDString("金额折报告币", "InvestBalanceDetailDataListPlugin_9", "tmc-tda-report", new Object[0]), "decimal", false });
		field.add(new Object[] { "originalamount", ResManager.loadKDString("余额", "InvestBalanceDetailDataListPlugin_10", "tmc-tda-report", new Object[0]), "decimal", false });
		field.add(new Object[] { "amount", ResManager.loadKDString("余额折报告币", "InvestBalanceDetailDataListPlugin_11", "tmc-tda-report", new Object[0]), "decimal", false });
		field.add(new Object[] { "bizdate", ResManager.loadKDString("余额日期", "InvestBalanceDetailDataListPlugin_12", "tmc-tda-report", new Object[0]), "date", false });
		field.add(new Object[] { "intdate", ResManager.loadKDString("起息日期", "InvestBalanceDetailDataListPlugin_13", "tmc-tda-report", new Object[0]), "date", false });
		field.add(new Object[] { "expiredate", ResManager.loadKDString("到期日期", "InvestBalanceDetailDataListPlugin_14", "tmc-tda-report", new Object[0]), "date", false });
		field.add(new Object[] { "term", ResManager.loadKDString("原始期限类型", "InvestBalanceDetailDataListPlugin_15", "tmc-tda-report", new Object[0]), "text", false });
		field.add(new Object[] { "residueterm", ResManager.loadKDString("剩余期限类型", "InvestBalanceDetailDataListPlugin_19", "tmc-tda-report", new Object[0]), "text", false });
		field.add(new Object[] { "initialrate", ResManager.loadKDString("利率（%）", "InvestBalanceDetailDataListPlugin_16", "tmc-tda-report", new Object[0]), "decimal", false });
		field.add(new Object[] { "frate", ResManager.loadKDString("最新利率（%）", "InvestBalanceDetailDataListPlugin_17", "tmc-tda-report", new Object[0]), "decimal", false });
		field.add(new Object[] { "isoffset", ResManager.loadKDString("抵消标识", "InvestBalanceDetailDataListPlugin_18", "tmc-tda-report", new Object[0]), "checkbox", false });
		return field;
	}
	
    @Override
    protected DataSet getDataSet(final Map<String, Object> paramMap) {
    	@SuppressWarnings("unchecked")
		List<Long> orgIds = (List<Long>)paramMap.get("allorgids");
    	Date queryDate = DecisionAnlsHelper.getQueryDate(paramMap);
    	// The parameter map must hold orgview as a DynamicObject; a missing entry ends in a
    	// NullPointerException here.
    	long orgViewId = ((DynamicObject)paramMap.get("orgview")).getLong("id");
    	Long baseCurrency = (Long) paramMap.get("basecurrency");
    	DataSet ds = InvestDataHelper.getInvestBalanceDataSet(this.getClass().getName(), orgIds, queryDate, baseCurrency, orgViewId);
    	// company is selected twice, once as orgname. amount and initialamountrpt are also copied
    	// into isoffset_amount and isoffset_initialamountrpt before the final update, so the
    	// offset columns keep the unzeroed figures.
    	String props = "id, company orgname, company, investtype, billno investbillno, bankcatename, bankname, bankaccountnumber,currencyname, rate, originalamount, "
    					+ "amount, initialamount, initialamountrpt, bizdate, intdate, expiredate,term, residueterm, initialrate, frate, isoffset,amount isoffset_amount, initialamountrpt isoffset_initialamountrpt";
    	ds = ds.select(props);
    	
    	String termType = (String) paramMap.get(TERM_TYPE);
    	// Any non-empty termType triggers the filter, whatever its value. The filter must run
    	// before parseTerm, because afterwards residueterm holds display text rather than the
    	// '-1d' code.
    	if (EmptyUtil.isNoEmpty(termType)) {
			ds = ds.filter("residueterm != '-1d'");
		}
    	
    	ds = parseTerm(ds);
    	// Offset rows get 0 in both reported columns. For example, a row with amount 500 and
    	// isoffset '1' ends with amount 0 and isoffset_amount 500, so the amount total leaves
    	// offsets out while the isoffset_amount total keeps them.
    	return ds.updateFields(
    			  new String[]{"amount","initialamountrpt"}       //字段名
                  ,new String[]{"case when isoffset='1' then 0.0 else amount end" ,
                		        "case when isoffset='1' then 0.0 else initialamountrpt end"}  //表达式
             );
    }

    @Override
    protected List<String> getSumLists() {
    	// These four columns are the ones summed; each reported amount is paired with its unzeroed
    	// offset copy.
    	return Arrays.asList("amount", "initialamountrpt", "isoffset_amount", "isoffset_initialamountrpt");
    }

    @Override
    public Map<String, String> getHyperlinkMap() {
        // The investbillno cell is the link, and the row's id column identifies the bill to open.
        return Collections.singletonMap("investbillno", "id");
    }

    @Override
    public Function<HyperLinkClickEvent, String> getHyperlinkEntity() {
        // Picks the target form from the clicked row's investtype, compared against CashTypeEnum
        // values. FINANCE opens cim_finsubscribe, NOTICE opens cim_noticedeposit, and FIX, STRUCT
        // and HUGE open cim_deposit. Any other value, null included, also falls back to
        // cim_finsubscribe.
        Function<HyperLinkClickEvent, String> hyperLinkFunction = hyperLinkClickEvent -> {
            int rowIndex = hyperLinkClickEvent.getRowIndex();
            ReportList reportList = (ReportList) hyperLinkClickEvent.getSource();
            IReportListModel reportModel = reportList.getReportModel();
            DynamicObject rowData = reportModel.getRowData(rowIndex);
            String investType = rowData.getString("investtype");
            String linkEntity;
            if(CashTypeEnum.FINANCE.getValue().equals(investType)){
                linkEntity = "cim_finsubscribe";
            }else if(CashTypeEnum.NOTICE.getValue().equals(investType)){
                linkEntity = "cim_noticedeposit";
            }else if((CashTypeEnum.FIX.getValue().equals(investType)
        		   || CashTypeEnum.STRUCT.getValue().equals(investType)
        		   || CashTypeEnum.HUGE.getValue().equals(investType))){
            	linkEntity = "cim_deposit";
            }else{
                linkEntity = "cim_finsubscribe";
            }
            return linkEntity;
        };
        return hyperLinkFunction;
    }

    @Override
    protected List<String> getOrderByList() {
    	
    	// Rows are sorted by investment type first, then by bill number within each type.
    	List<String> orderList =new ArrayList<>(2);
    	orderList.add("investtype");
    	orderList.add("investbillno");
    	return orderList;
    }
    
    /**
     * Flattens the enum into alternating value and name entries, so N constants give an array of
     * length 2N laid out as [v0, n0, v1, n1, ...]. It feeds the combo column built in
     * getColumnItems.
     */
    private String[] investTypeEnumItemList() {
    	InvestTypeEnum[] entityEnums = InvestTypeEnum.values();
        String[] array = new String[entityEnums.length * 2];
        int i = 0;
        for (InvestTypeEnum investTypeEnum : entityEnums) {
            array[i] = investTypeEnum.getValue();
            array[i + 1] = investTypeEnum.getName();
            i += 2;
        }
        return array;
    }
    
    /**
     * Maps each row to a new row with the same RowMeta. Only term and residueterm change: each is
     * replaced by its InvestTermEnum text, or by an empty string when the code is not recognized.
     */
    private DataSet parseTerm(DataSet ds) {
    	RowMeta rowMetas = ds.getRowMeta();
    	return ds.map(new MapFunction() {

			@Override
			public RowMeta getResultRowMeta() {
				return rowMetas;
			}

			@SuppressWarnings("rawtypes")
			@Override
			public Object[] map(Row row) {
				List<Object> rowInfo = new ArrayList<>(10);
				// Walking the field names in meta order keeps the output array aligned with the
				// reused RowMeta.
				for (String fieldName : rowMetas.getFieldNames()) {
					if ("term".equals(fieldName) || "residueterm".equals(fieldName)) {
						// 期限编码转换为期限类型文本，无法识别时显示为空
						String term = row.getString(fieldName);
						InvestTermEnum termEnum = InvestTermEnum.getInvestTermEnum(term);
						if (termEnum != null) {
							rowInfo.add(termEnum.getText());
				    	} else {
				    		rowInfo.add("");
				    	}
					} else {
						rowInfo.add(row.get(fieldName));
					}
				}
				return rowInfo.toArray();
			}
		});
    	
    }
}
