/*
 * Produces a per-account detail list of deposit balances for cash concentration analysis, plugged
 * into a shared detail-report base class. getColumnItems declares the visible columns, and each
 * column key must match an alias produced in getDataSet. getDataSet loads fund rows for the
 * selected organizations at the query date, renames the columns, zeroes the offset balances and
 * derives two text labels. The remaining hooks hand the base class its sum, conversion, ordering
 * and drill-down settings. The ccrbillno alias is used by the columns, the hyperlink map and the
 * sort order alike.
 */
package kd.tmc.tda.report.ccr.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.IReportListModel;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.report.ReportList;
import kd.tmc.fbp.common.enums.CashTypeEnum;
import kd.tmc.tda.common.enums.CashFinOrgTypeEnum;
import kd.tmc.tda.report.ccr.helper.CashConcentrationDataHelper;
import kd.tmc.tda.report.common.data.AbstractDetailDataPlugin;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;

/**
 * Stateless: every hook rebuilds its result on each call, so the plugin keeps no data between
 * report runs.
 */
public class CashConcentrationDetailPlugin extends AbstractDetailDataPlugin {

    @Override
    protected List<Object[]> getColumnItems() {
        // Each entry is key, localized caption, control type and a false flag; combo columns add a
        // fifth element with their value list. Insertion order is the column display order.
        List<Object[]> field = new LinkedList<>();
        // 单位基础信息前置
        field.add(new Object[] { "orgname",ResManager.loadKDString("单位名称", "CashConcentrationDetailPlugin_0", "tmc-tda-report", new Object[0]), "text", false });

        // The stored fundtypevalue is shown through the deposit-type enum items, and the same raw
        // value later picks the drill-down entity.
        field.add(new Object[] { "fundtypevalue",ResManager.loadKDString("存款类型", "CashConcentrationDetailPlugin_1", "tmc-tda-report", new Object[0]), "combofield", false, getValueMapItemList(CashTypeEnum.cashTypeEnumItemList()) });

        field.add(new Object[] { "ccrbillno",ResManager.loadKDString("单据编号", "CashConcentrationDetailPlugin_2", "tmc-tda-report", new Object[0]), "text", false });

        // 银行类别
        field.add(new Object[] { "bankcatename",ResManager.loadKDString("银行类别", "CashConcentrationDetailPlugin_3", "tmc-tda-report", new Object[0]), "text", false });
        // 银行名称
        field.add(new Object[] { "bankname",ResManager.loadKDString("合作金融机构", "CashConcentrationDetailPlugin_4", "tmc-tda-report", new Object[0]), "text", false });
        // 金融机构类别
        field.add(new Object[] { "finorgtype",ResManager.loadKDString("金融机构类别", "CashConcentrationDetailPlugin_25", "tmc-tda-report", new Object[0]), "combofield", false,
            getValueMapItemList(CashFinOrgTypeEnum.finorgTypeEnumItemList()) });
        // 存款账户ID
        field.add(new Object[] { "accountbank",ResManager.loadKDString("存款账户ID", "CashConcentrationDetailPlugin_28", "tmc-tda-report", new Object[0]), "text", false });
        field.add(new Object[] { "bankaccountnumber",ResManager.loadKDString("存款账户", "CashConcentrationDetailPlugin_5", "tmc-tda-report", new Object[0]), "text", false });
        // 币种
        field.add(new Object[] { "currencyname",ResManager.loadKDString("币种", "CashConcentrationDetailPlugin_6", "tmc-tda-report", new Object[0]), "text", false });
        // 汇率
        field.add(new Object[] { "rate",ResManager.loadKDString("汇率", "CashConcentrationDetailPlugin_7", "tmc-tda-report", new Object[0]), "decimal", false });
        // 境内外
        field.add(new Object[] { "isdomestic",ResManager.loadKDString("境内外", "CashConcentrationDetailPlugin_8", "tmc-tda-report", new Object[0]), "text", false });
        // 国家城市
        field.add(new Object[] { "countryname",ResManager.loadKDString("国家地区", "CashConcentrationDetailPlugin_26", "tmc-tda-report", new Object[0]), "text", false });
        field.add(new Object[] { "cityname",ResManager.loadKDString("城市", "CashConcentrationDetailPlugin_27", "tmc-tda-report", new Object[0]), "text", false });

        // Amounts come in pairs: the first of each pair is in the account's own currency, and the
        // second is the reporting-currency figure that getDataSet may zero for offset rows.
        field.add(new Object[] { "amountoriginal",ResManager.loadKDString("存款余额", "CashConcentrationDetailPlugin_9", "tmc-tda-report", new Object[0]), "decimal", false });
        field.add(new Object[] { "amount",ResManager.loadKDString("存款余额折报告币", "CashConcentrationDetailPlugin_10", "tmc-tda-report", new Object[0]), "decimal", false });
        field.add(new Object[] { "realvalibalanceoriginal",ResManager.loadKDString("可用余额", "CashConcentrationDetailPlugin_11", "tmc-tda-report", new Object[0]), "decimal", false });
        field.add(new Object[] { "realvalibalance",ResManager.loadKDString("可用余额折报告币", "CashConcentrationDetailPlugin_12", "tmc-tda-report", new Object[0]), "decimal", false });
        field.add(new Object[] { "realrestrictedamtoriginal",ResManager.loadKDString("受限金额", "CashConcentrationDetailPlugin_13", "tmc-tda-report", new Object[0]), "decimal", false });
        field.add(new Object[] { "realrestrictedamt",ResManager.loadKDString("受限金额折报告币", "CashConcentrationDetailPlugin_14", "tmc-tda-report", new Object[0]), "decimal", false });

        field.add(new Object[] { "bizdate",ResManager.loadKDString("余额日期", "CashConcentrationDetailPlugin_15", "tmc-tda-report", new Object[0]), "date", false });
        // Only the reporting-currency amounts depend on this flag; the original-currency columns
        // keep their values.
        field.add(new Object[] { "isoffset",ResManager.loadKDString("抵消标识", "CashConcentrationDetailPlugin_16", "tmc-tda-report", new Object[0]), "checkbox", false });

        // Empty in the raw data; getDataSet fills it from the collection amounts.
        field.add(new Object[] { "collecttype",ResManager.loadKDString("存款账户归集类别", "CashConcentrationDetailPlugin_29", "tmc-tda-report", new Object[0]), "text", false });

        field.add(new Object[] { "financeamount",ResManager.loadKDString("财司归集资金", "CashConcentrationDetailPlugin_17", "tmc-tda-report", new Object[0]), "decimal", false });
        field.add(new Object[] { "companyamount",ResManager.loadKDString("集团归集资金", "CashConcentrationDetailPlugin_18", "tmc-tda-report", new Object[0]), "decimal", false });
        field.add(new Object[] { "collectamount",ResManager.loadKDString("归集资金总额", "CashConcentrationDetailPlugin_19", "tmc-tda-report", new Object[0]), "decimal", false });
        field.add(new Object[] { "nocollectamount",ResManager.loadKDString("未归集资金余额", "CashConcentrationDetailPlugin_20", "tmc-tda-report", new Object[0]), "decimal", false });

        field.add(new Object[] { "collectableamount",ResManager.loadKDString("可归集余额资金", "CashConcentrationDetailPlugin_21", "tmc-tda-report", new Object[0]), "decimal", false });
        field.add(new Object[] { "uncollectamount",ResManager.loadKDString("不可归集资金余额", "CashConcentrationDetailPlugin_22", "tmc-tda-report", new Object[0]), "decimal", false });

        return field;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected DataSet getDataSet(Map<String, Object> paramMap) {
        // Unchecked cast: the caller must put a List of Long under allorgids, or reading its
        // elements fails at run time.
        List<Long> orgIds = (List<Long>)paramMap.get("allorgids");
        Date queryDate = DecisionAnlsHelper.getQueryDate(paramMap);
        // The final false argument is passed through unchanged; the column names selected below
        // must exist in the dataset this helper returns.
        DataSet ds = CashConcentrationDataHelper.getFundDataSet(this.getClass().getName(), orgIds, queryDate, paramMap, false);
        // company appears twice, once as orgname for display and once under its own name. concat
        // with '' turns accountbank into text to match its text column. isoffset_amount copies
        // amount here, before the zeroing step, so it keeps the unoffset balance.
        String props = "id, company orgname, company, billno ccrbillno, fundtype, fundtypevalue, bankcatename, bankname, bankaccountnumber, currencyname, rate," +
                "isdomestic, countryname, cityname, isoffset, bizdate, finorgtype, concat(accountbank,'') accountbank, '' collecttype," +
                "amount,realvalibalance,realrestrictedamt,amountoriginal,realvalibalanceoriginal,realrestrictedamtoriginal,amount isoffset_amount," +
                "financeamount, companyamount, collectamount, collectableamount, nocollectamount, uncollectamount";
        // Columns not listed here are dropped, so any new display column must also be added to
        // this projection.
        ds = ds.select(props);

        // 抵消标识为是时，资金余额、可用余额、受限金额取值为0，否则保留原值
        ds = ds.updateFields(new String[]{"amount", "realvalibalance", "realrestrictedamt"},
                new String[]{
                        "case when isoffset = '1' then 0.0 else amount end",
                        "case when isoffset = '1' then 0.0 else realvalibalance end",
                        "case when isoffset = '1' then 0.0 else realrestrictedamt end"
        });

        // 境内外调整
        String isdomesticStr = String.format("case when isdomestic='0' then '%1$s' else '%2$s' end",
                ResManager.loadKDString("境外", "CashConcentrationDetailPlugin_23", "tmc-tda-report", new Object[0]),
                ResManager.loadKDString("境内", "CashConcentrationDetailPlugin_24", "tmc-tda-report", new Object[0]));

        // The first positive amount wins. For example, financeamount 0, companyamount 500 and
        // nocollectamount 200 give the group-collection label. A row with all four amounts zero or
        // negative gets an empty string, and collectableamount is never checked.
        String collectType = String.format("case when financeamount>0 then '%1$s' when companyamount>0 then '%2$s' when nocollectamount>0 then '%3$s' when uncollectamount>0 then '%4$s' else '' end",
                ResManager.loadKDString("财司归集", "CashConcentrationDetailPlugin_30", "tmc-tda-report", new Object[0]),
                ResManager.loadKDString("集团归集", "CashConcentrationDetailPlugin_31", "tmc-tda-report", new Object[0]),
                ResManager.loadKDString("未归集", "CashConcentrationDetailPlugin_32", "tmc-tda-report", new Object[0]),
                ResManager.loadKDString("不可归集", "CashConcentrationDetailPlugin_33", "tmc-tda-report", new Object[0]));

        // isdomestic '0' becomes the overseas label, and any other value, null included, becomes
        // the domestic label.
        ds = ds.updateFields(new String[]{"isdomestic", "collecttype"}, new String[]{isdomesticStr, collectType});
        return ds;
    }

    @Override
    protected List<String> getSumLists() {
        // isoffset_amount is totalled although it is not a display column; it carries the
        // pre-offset sum of amount.
        return Arrays.asList("amount", "realvalibalance", "realrestrictedamt", "isoffset_amount", "financeamount", "companyamount", "collectamount");
    }

    @Override
    protected Set<String> getCovertList() {
        // These three collection amounts are handed to the base class's getCovertList hook as a
        // set; none of them is in the sum list.
        return new HashSet<>(Arrays.asList("collectableamount", "nocollectamount", "uncollectamount"));
    }

    @Override
    public Map<String, String> getHyperlinkMap() {
        // Clicking a bill number opens the record whose key is the row's id value.
        return Collections.singletonMap("ccrbillno", "id");
    }
    
    @Override
	public Function<HyperLinkClickEvent, String> getHyperlinkEntity() {
		Function<HyperLinkClickEvent, String> hyperLinkFunction = hyperLinkClickEvent ->{
			int rowIndex = hyperLinkClickEvent.getRowIndex();
			ReportList reportList = (ReportList) hyperLinkClickEvent.getSource();
			IReportListModel reportModel = reportList.getReportModel();
			DynamicObject rowData = reportModel.getRowData(rowIndex);
			// Reads the raw deposit-type value that the combo column displays.
			String fundTypeValue = rowData.getString("fundtypevalue");
			// 下钻不同类型的源单
			String linkEntity = "cim_deposit";
			// Constants are compared on the left so that a null fundtypevalue simply falls
			// through.
			if (CashTypeEnum.FINANCE.getValue().equals(fundTypeValue)){
				linkEntity = "cim_finsubscribe";
			}
			else if (CashTypeEnum.ACCOUNT.getValue().equals(fundTypeValue)){
				linkEntity = "bei_bankbalance";
			}
			else if (CashTypeEnum.NOTICE.getValue().equals(fundTypeValue)){
				linkEntity = "cim_noticedeposit";
			}
			
			// Finance and notice types, and the account type that opens bei_bankbalance, each get
			// their own entity; any other or missing type stays on cim_deposit.
			return linkEntity;
		};
		
		return hyperLinkFunction;
	}

    @Override
    protected List<String> getOrderByList() {
        // Rows are sorted by fund type first and then by bill number within each type. fundtype is
        // selected in getDataSet for this purpose only, since no column shows it.
        List<String> orderList = new ArrayList<>(2);
        // 资金类型、单据编号
        orderList.add("fundtype");
        orderList.add("ccrbillno");
        return orderList;
    }
}
