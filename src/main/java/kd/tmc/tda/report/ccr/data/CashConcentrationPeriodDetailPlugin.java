/*
 * Builds a per-period detail report of deposit balances. It declares the report columns and loads
 * fund rows for the selected organizations and query date. It keeps only rows whose term matches
 * the chosen period, zeroes report-currency amounts on offset rows, and fills in the
 * domestic/overseas and collection-type labels. The inherited report framework is given the column
 * list, the data set, the sum and order fields and the hyperlink settings. A hyperlink click opens
 * a form chosen from the clicked row's deposit type.
 */
package kd.tmc.tda.report.ccr.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.IReportListModel;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.report.ReportList;
import kd.tmc.fbp.common.enums.CashTypeEnum;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tda.common.enums.CashFinOrgTypeEnum;
import kd.tmc.tda.report.ccr.helper.CashConcentrationDataHelper;
import kd.tmc.tda.report.common.data.AbstractDetailDataPlugin;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;

/**
 * 期间集团资金明细表
 *
 */
public class CashConcentrationPeriodDetailPlugin extends AbstractDetailDataPlugin {

	@Override
	protected List<Object[]> getColumnItems() {
		// Each entry is field key, localized caption, control type and false, and combofield
		// entries add a fifth element. That fifth element is a value list built from an enum,
		// which maps stored values to display captions.
		List<Object[]> field = new LinkedList<>();
		field.add(new Object[] {"orgname",ResManager.loadKDString("单位名称", "CashConcentrationPeriodDetailPlugin_0", "tmc-tda-report", new Object[0]), "text", false});
		field.add(new Object[] {"fundtypevalue", ResManager.loadKDString("存款类型", "CashConcentrationPeriodDetailPlugin_2", "tmc-tda-report", new Object[0]), "combofield", false, getValueMapItemList(CashTypeEnum.cashTypeEnumItemList())});
		field.add(new Object[] {"term", ResManager.loadKDString("期间", "CashConcentrationPeriodDetailPlugin_3", "tmc-tda-report", new Object[0]), "text", false});
		field.add(new Object[] {"bankcatename",ResManager.loadKDString("银行类别", "CashConcentrationPeriodDetailPlugin_4", "tmc-tda-report", new Object[0]), "text", false});
		field.add(new Object[] {"bankname", ResManager.loadKDString("合作金融机构", "CashConcentrationPeriodDetailPlugin_5", "tmc-tda-report", new Object[0]), "text", false});
		field.add(new Object[] {"finorgtype", ResManager.loadKDString("金融机构类别", "CashConcentrationPeriodDetailPlugin_6", "tmc-tda-report", new Object[0]), "combofield", false, getValueMapItemList(CashFinOrgTypeEnum.finorgTypeEnumItemList())});
		// Declared as text because getDataSet concatenates accountbank with an empty string, so
		// the value arrives as a string rather than a number.
		field.add(new Object[] {"accountbank", ResManager.loadKDString("存款账户ID", "CashConcentrationPeriodDetailPlugin_7", "tmc-tda-report", new Object[0]), "text", false});
		field.add(new Object[] {"bankaccountnumber", ResManager.loadKDString("存款账户", "CashConcentrationPeriodDetailPlugin_8", "tmc-tda-report", new Object[0]), "text", false});
		field.add(new Object[] {"currencyname", ResManager.loadKDString("币种", "CashConcentrationPeriodDetailPlugin_1", "tmc-tda-report", new Object[0]), "text", false});
		field.add(new Object[] {"rate", ResManager.loadKDString("汇率", "CashConcentrationPeriodDetailPlugin_32", "tmc-tda-report", new Object[0]), "decimal", false});
		field.add(new Object[] {"isdomestic", ResManager.loadKDString("境内外", "CashConcentrationPeriodDetailPlugin_9", "tmc-tda-report", new Object[0]), "text", false});
		field.add(new Object[] {"countryname", ResManager.loadKDString("国家地区", "CashConcentrationPeriodDetailPlugin_10", "tmc-tda-report", new Object[0]), "text", false});
		field.add(new Object[] {"cityname", ResManager.loadKDString("城市", "CashConcentrationPeriodDetailPlugin_11", "tmc-tda-report", new Object[0]), "text", false});
		field.add(new Object[] {"amountoriginal", ResManager.loadKDString("存款余额", "CashConcentrationPeriodDetailPlugin_12", "tmc-tda-report", new Object[0]), "decimal", false});
		field.add(new Object[] {"amount", ResManager.loadKDString("存款余额折报告币", "CashConcentrationPeriodDetailPlugin_13", "tmc-tda-report", new Object[0]), "decimal", false});
		field.add(new Object[] {"realvalibalanceoriginal", ResManager.loadKDString("可用余额", "CashConcentrationPeriodDetailPlugin_14", "tmc-tda-report", new Object[0]), "decimal", false});
		field.add(new Object[] {"realvalibalance", ResManager.loadKDString("可用余额折报告币", "CashConcentrationPeriodDetailPlugin_15", "tmc-tda-report", new Object[0]), "decimal", false});
		field.add(new Object[] {"realrestrictedamtoriginal", ResManager.loadKDString("受限金额", "CashConcentrationPeriodDetailPlugin_16", "tmc-tda-report", new Object[0]), "decimal", false});
		field.add(new Object[] {"realrestrictedamt", ResManager.loadKDString("受限金额折报告币", "CashConcentrationPeriodDetailPlugin_17", "tmc-tda-report", new Object[0]), "decimal", false});
		// Shown as a checkbox, while getDataSet treats the stored value '1' as offset when it
		// zeroes the report-currency amounts.
		field.add(new Object[] {"isoffset", ResManager.loadKDString("抵消标识", "CashConcentrationPeriodDetailPlugin_18", "tmc-tda-report", new Object[0]), "checkbox", false});
		// Selected as an empty string in getDataSet and only filled by the final case expression
		// from the daily-average amounts.
		field.add(new Object[] {"collecttype", ResManager.loadKDString("存款账户归集类别", "CashConcentrationPeriodDetailPlugin_19", "tmc-tda-report", new Object[0]), "text", false});
		field.add(new Object[] {"financeamount", ResManager.loadKDString("日均财司归集资金", "CashConcentrationPeriodDetailPlugin_20", "tmc-tda-report", new Object[0]), "decimal", false});
		field.add(new Object[] {"companyamount", ResManager.loadKDString("日均集团归集资金", "CashConcentrationPeriodDetailPlugin_21", "tmc-tda-report", new Object[0]), "decimal", false});
		field.add(new Object[] {"collectamount", ResManager.loadKDString("日均归集资金总额", "CashConcentrationPeriodDetailPlugin_22", "tmc-tda-report", new Object[0]), "decimal", false});
		field.add(new Object[] {"nocollectamount", ResManager.loadKDString("日均未归集资金余额", "CashConcentrationPeriodDetailPlugin_23", "tmc-tda-report", new Object[0]), "decimal", false});
		field.add(new Object[] {"collectableamount", ResManager.loadKDString("日均可归集余额资金", "CashConcentrationPeriodDetailPlugin_24", "tmc-tda-report", new Object[0]), "decimal", false});
		field.add(new Object[] {"uncollectamount", ResManager.loadKDString("日均不可归集资金余额", "CashConcentrationPeriodDetailPlugin_25", "tmc-tda-report", new Object[0]), "decimal", false});
		return field;
	}

	@Override
	protected DataSet getDataSet(Map<String, Object> paramMap) {
		// Unchecked cast: the caller must put a List of Long organization ids under allorgids, or
		// later use fails with a ClassCastException.
		List<Long> orgIds = (List<Long>) paramMap.get("allorgids");
		Date queryDate = DecisionAnlsHelper.getQueryDate(paramMap);
	    // The fetched rows may span several periods; the term filter below reduces them to a
	    // single period.
	    DataSet ds = CashConcentrationDataHelper.getFundDataSet(this.getClass().getName(), orgIds, queryDate, paramMap, true);
	    String termDate = (String)paramMap.get("ccrdate");
	    if (EmptyUtil.isEmpty(termDate)) {
	        // without an explicit period, take it from the clicked cell key (second "_" segment)
	        String click = (String)paramMap.get("click");
	        if (EmptyUtil.isNoEmpty(click)) {
	            // The period is the text between the first and second underscore, so a click key
	            // of a_P3_b yields P3.
	            termDate = click.split("_")[1];
	        }
	    }
	    // When neither ccrdate nor click provides a period, termDate stays null and String.valueOf
	    // turns it into the text "null", which is then compared with term.
	    ds = ds.filter("term = ccrterm", Collections.<String, Object>singletonMap("ccrterm", String.valueOf(termDate)));
	    // company is selected twice, once renamed to orgname for display. amount is copied into
	    // isoffset_amount here, before the offset zeroing below, so isoffset_amount keeps the
	    // original report-currency amount on offset rows.
	    String props = "company orgname, company, fundtype, fundtypevalue, bankcatename, bankname, term, bankaccountnumber, currencyname, rate,isdomestic, countryname, cityname, isoffset, finorgtype, concat(accountbank,'') accountbank, '' collecttype,amount,realvalibalance,realrestrictedamt,amountoriginal,realvalibalanceoriginal,realrestrictedamtoriginal,amount isoffset_amount,financeamount, companyamount, collectamount, collectableamount, nocollectamount, uncollectamount";
	    ds = ds.select(props);
	    // offset rows contribute nothing to the report-currency amounts
	    ds = ds.updateFields(new String[] {"amount", "realvalibalance", "realrestrictedamt"}, new String[] {"case when isoffset = '1' then 0.0 else amount end", "case when isoffset = '1' then 0.0 else realvalibalance end", "case when isoffset = '1' then 0.0 else realrestrictedamt end"});
	    // Only the stored value '0' maps to the overseas caption; every other value, including
	    // null, falls to the domestic caption.
	    String isdomesticStr = String.format("case when isdomestic='0' then '%1$s' else '%2$s' end", ResManager.loadKDString("境外", "CashConcentrationPeriodDetailPlugin_26", "tmc-tda-report", new Object[0]), ResManager.loadKDString("境内", "CashConcentrationPeriodDetailPlugin_27", "tmc-tda-report", new Object[0]));
	    // The first positive bucket in the order finance, group, uncollected, non-collectable
	    // decides the label. For example, financeamount 0, companyamount 500 and nocollectamount
	    // 200 give the group-collection label; a row with no positive bucket gets an empty string.
	    String collectType = String.format("case when financeamount>0 then '%1$s' when companyamount>0 then '%2$s' when nocollectamount>0 then '%3$s' when uncollectamount>0 then '%4$s' else '' end", ResManager.loadKDString("财司归集", "CashConcentrationPeriodDetailPlugin_28", "tmc-tda-report", new Object[0]), ResManager.loadKDString("集团归集", "CashConcentrationPeriodDetailPlugin_29", "tmc-tda-report", new Object[0]), ResManager.loadKDString("未归集", "CashConcentrationPeriodDetailPlugin_30", "tmc-tda-report", new Object[0]), ResManager.loadKDString("不可归集", "CashConcentrationPeriodDetailPlugin_31", "tmc-tda-report", new Object[0]));
	    // Runs after select so both the renamed columns and the daily-average amounts used by the
	    // case expressions are present.
	    return ds.updateFields(new String[] {"isdomestic", "collecttype"}, new String[] {isdomesticStr, collectType});
	}

	@Override
	protected List<String> getSumLists() {
		// Totals cover the zeroed report-currency amounts plus isoffset_amount, which still holds
		// the pre-zeroing amount. The original-currency columns, nocollectamount,
		// collectableamount and uncollectamount are not summed.
		return Arrays.asList("amount","realvalibalance","realrestrictedamt","isoffset_amount","financeamount","companyamount","collectamount");
	}

	@Override
	public Map<String, String> getHyperlinkMap() {
		// A single hyperlink entry, mapping the key ccrbillno to id.
		return Collections.singletonMap("ccrbillno", "id");
	}
	@Override
	public Function<HyperLinkClickEvent, String> getHyperlinkEntity() {
		// The function reads the clicked row from the report list's model by row index and returns
		// the entity name matching that row's fundtypevalue.
		Function<HyperLinkClickEvent, String> hyperLinkFunction = (hyperLinkClickEvent) -> {
			int rowIndex =hyperLinkClickEvent.getRowIndex();
			ReportList reportList=(ReportList)hyperLinkClickEvent.getSource();
			IReportListModel reportModel=reportList.getReportModel();
			DynamicObject rowData= reportModel.getRowData(rowIndex);
			String fundTypeValue=rowData.getString("fundtypevalue");
			// Fallback for any deposit type not matched below. Because equals is called on the
			// enum value, a null fundtypevalue also ends here instead of throwing.
			String linkEntity="cim_deposit";
			// Finance, account and notice types each map to their own entity; the checks are
			// exclusive, so at most one replaces the default.
			if(CashTypeEnum.FINANCE.getValue().equals(fundTypeValue)) {
				linkEntity="cim_finsubscribe";	
			}else if(CashTypeEnum.ACCOUNT.getValue().equals(fundTypeValue)) {
				linkEntity="bei_bankbalance";	
			}else if(CashTypeEnum.NOTICE.getValue().equals(fundTypeValue)) {
				linkEntity="cim_noticedeposit";	
			}
			return linkEntity;
			};
				return hyperLinkFunction;
	}

    @Override
    protected List<String> getOrderByList() {
       // Rows are ordered by fundtype and then by accountbank, the string form produced in
       // getDataSet; the initial capacity of 2 matches the two keys.
       List<String> orderList=new ArrayList<>(2);
       orderList.add("fundtype");
       orderList.add("accountbank");
       return orderList;
    }

}
