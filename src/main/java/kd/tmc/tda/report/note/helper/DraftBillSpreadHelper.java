/*
 * Spreads bill balances by acceptance type and maturity bucket. getDataSetByBillType loads the
 * balances of an org and its subordinates under an org view and keeps bill types 5, 6 and 20.
 * getDataSetByCurrentDate then places each bill in one of five buckets by its expiry date.
 * addZeroDataRangeField pads each missing pair of present type and bucket with a zero row, so
 * every present type shows every bucket. Finally the type codes become captions and sort keys, and
 * the amounts are summed per type and bucket.
 */
package kd.tmc.tda.report.note.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.olap.util.Pair;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.tda.common.helper.DraftBillDataHelper;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;

public class DraftBillSpreadHelper {
	
	private static final String BILLTYPE = "billtype";
	private static final String DATERANGE = "dateRange";
	private static final String DATERANGENUM = "dateRangeNum";
	/**
	 * Maps each bucket key to its caption in insertion order. getDataSetByCurrentDate picks from
	 * the values and keys by position, so entry 0 must be the nearest bucket and entry 4 the
	 * furthest.
	 */
	private static final Map<String, String> monthMap = new LinkedHashMap<String, String>(10) {{
		put("onemonth",ResManager.loadKDString("1个月到期","BillSpreadDataListPlugin_8", "tmc-tda-report"));
		put("twomonth",ResManager.loadKDString("2个月到期","BillSpreadDataListPlugin_9", "tmc-tda-report"));
		put("threemonth",ResManager.loadKDString("3个月到期","BillSpreadDataListPlugin_10", "tmc-tda-report"));
		put("sixmonth",ResManager.loadKDString("6个月到期","BillSpreadDataListPlugin_11", "tmc-tda-report"));
		put("oversixmonth",ResManager.loadKDString("6个月以上到期","BillSpreadDataListPlugin_12", "tmc-tda-report"));
	}};
	
	public static DataSet getDataSetByBillType(String className, Long basecurrency, Map<String, Object> paramMap) {

        String bankAcceptAnce = ResManager.loadKDString("银行承兑","DraftBillSpreadHelper_0", "tmc-tda-report");
        String businessAcceptAnce = ResManager.loadKDString("商业承兑","DraftBillSpreadHelper_1", "tmc-tda-report");
        String financeAcceptAnce = ResManager.loadKDString("财司承兑","DraftBillSpreadHelper_2", "tmc-tda-report");

        // paramMap must hold DynamicObjects under orgview and org, and their ids set the org
        // scope.
        Long orgviewId = ((DynamicObject)paramMap.get("orgview")).getLong("id");
        Long orgId = ((DynamicObject)paramMap.get("org")).getLong("id");
        List<Long> allorgids = TmcOrgDataHelper.getAllSubordinateOrgsForCache(orgviewId, Collections.singletonList(orgId), true);

        Date queryDate = DecisionAnlsHelper.getQueryDate(paramMap);
        String rptype = (String)paramMap.get("rptype");

        // The two blank fields are slots that the bucket mapping fills. The select fixes the
        // column order as billType, dateRange, dateRangeNum, amount, expiredate.
        DataSet allDs = DraftBillDataHelper.getBillBalanceDataSet(className, allorgids, queryDate, basecurrency, orgviewId , rptype).filter("billType in billTypes", Collections.singletonMap("billTypes", Arrays.asList("5", "6", "20"))).addFields(new String[]{"' '","' '"}, new String[]{DATERANGE,DATERANGENUM}).select("billType,dateRange,dateRangeNum,amount,expiredate");
        DataSet union = getDataSetByCurrentDate(allDs, queryDate, new ArrayList<>(monthMap.values()), new ArrayList<>(monthMap.keySet()));
        
        // The grouping keeps expiredate, so rows stay split by expiry until the final sum.
        union = addZeroDataRangeField(union.groupBy(new String[] {"billType", DATERANGE, DATERANGENUM, "expiredate" }).sum("amount").finish());

		// Code 5 gets the businessAcceptAnce caption and sort key 3, and code 6 gets
		// bankAcceptAnce and key 1. Any other code, here 20, gets financeAcceptAnce and key 2, so
		// bank rows sort first. dateRange carries the caption, not the key.
		String selectStr = "amount,case when billType = '5' then '%1$s' when  billType = '6' then '%2$s' else '%3$s' end as billtype,case when billType = '5' then '3' when  billType = '6' then '1' else '2' end as billTypeSort,dateRange";
        selectStr = String.format(selectStr, businessAcceptAnce, bankAcceptAnce, financeAcceptAnce);
        // Summing per type, caption and sort key drops expiredate and merges the padding rows into
        // the real ones.
        union = union.select(selectStr)
                .groupBy(new String[] { BILLTYPE, DATERANGE, "billTypeSort" }).sum("amount").finish();

		return union;
	}
	
	/**
	 * Example: types 5 and 6 with rows only in 5_onemonth and 6_twomonth, and none over six
	 * months, give 2 x 4 = 8 pairs, and 6 of them get zero rows.
	 */
	private static DataSet addZeroDataRangeField(DataSet allDataSet) {
		// 根据allData，获取到billtype和daterange的组合
		Pair<List<String>, List<String>> billTypeAndDataRanges = getBillTypeAndDataRanges(allDataSet);
		// When no row falls beyond six months, that bucket is left out of the padding for every
		// type.
		boolean containOverSixMonth = true;
		if (!billTypeAndDataRanges.getValue1().contains("oversixmonth")) {
			containOverSixMonth = false;
		}
		List<String> allBillTypeAndDateRanges = getAllBillTypeAndDateRange(new ArrayList<>(monthMap.keySet()), billTypeAndDataRanges.getValue0(), containOverSixMonth);
		// Builds a key such as 6_twomonth from the bucket key, not from the caption.
		allDataSet = allDataSet.addField("concat(billType, '_' , dateRangeNum)", "billTypeAndDateRange");
		DataSet copy = allDataSet.copy().groupBy(new String[] { "billTypeAndDateRange" }).finish();
		List<String> containDataList = new ArrayList<>(16);
		while (copy.hasNext()) {
			Row row = copy.next();
			String billTypeAndDateRange = row.getString("billTypeAndDateRange");
			containDataList.add(billTypeAndDateRange);
		}
		allBillTypeAndDateRanges.removeAll(containDataList);
		RowMeta rowMeta = allDataSet.getRowMeta();
		Date addDate = new Date();
		// The values follow the grouped row meta: billType, dateRange, dateRangeNum, expiredate,
		// amount, then billTypeAndDateRange. The shared addDate fills expiredate, and the final
		// select drops it.
		for (String allBillTypeAndDateRange : allBillTypeAndDateRanges) {
			// Splits at the first underscore, which neither the codes nor the bucket keys contain,
			// so 20_sixmonth gives 20 and sixmonth.
			String billType = allBillTypeAndDateRange.substring(0, allBillTypeAndDateRange.indexOf("_"));
			String dateRangeNum = allBillTypeAndDateRange.substring(allBillTypeAndDateRange.indexOf("_") + 1);
			// 新增一行，包含billType和dateRange
			allDataSet = allDataSet.union(DecisionAnlsHelper.createRow(DraftBillSpreadHelper.class.getName(), rowMeta.getFieldNames(), rowMeta.getDataTypes(),
					Collections.singletonList(new Object[] { billType, monthMap.get(dateRangeNum), dateRangeNum, addDate, "0", allBillTypeAndDateRange })));
		}
		return allDataSet;
	}
	
	/**
	 * Pairs each entry of the second list, which receives the bill types, with each bucket key,
	 * skipping oversixmonth when told to. Entries are ordered by type, then by bucket.
	 */
	private static List<String> getAllBillTypeAndDateRange(List<String> monthList, List<String> dateRangeList, boolean containOverSixMonth) {
		List<String> resultList = new ArrayList<>(16);
		for (String dateRange : dateRangeList) {
			for (String month : monthList) {
				if (!containOverSixMonth && "oversixmonth".equals(month)) {
					continue;
				}
				resultList.add(dateRange + '_' + month);
			}
		}
		return resultList;
	}

	/**
	 * Returns the distinct non-null types and bucket keys in first-seen order. They are read from
	 * a grouped copy so ds stays unread, and the copy is closed even when reading fails.
	 */
	private static Pair<List<String>, List<String>> getBillTypeAndDataRanges(DataSet ds) {
		List<String> financeTypes = new ArrayList<>(4);
		List<String> dateRangeNumTypes = new ArrayList<>(6);
		DataSet copy = null;
		try {
			copy = ds.copy().groupBy(new String[] { "billtype", "dateRangeNum" }).finish();
			while (copy.hasNext()) {
				Row row = copy.next();
				String financeType = row.getString("billtype");
				String dateRangeNumType = row.getString("dateRangeNum");
				if (financeType != null && !financeTypes.contains(financeType)) {
					financeTypes.add(financeType);
				}
				if (dateRangeNumType != null && !dateRangeNumTypes.contains(dateRangeNumType)) {
					dateRangeNumTypes.add(dateRangeNumType);
				}
			}
			return new Pair(financeTypes, dateRangeNumTypes);
		}finally {
			if(copy != null) {
				copy.close();
			}
		}
	}
	
	/**
	 * 返回的集合需要能区分不同日期段，这边没有应收和应付的区分
	 * @param allData 票据数据
	 * @param queryDate 查询日期
	 * @param monthList 日期列表
	 * @param monthListNumber 日期数字列表
	 * @return 按到期日填充日期段的数据
	 */
	public static DataSet getDataSetByCurrentDate(DataSet allData, Date queryDate, List<String> monthList, List<String> monthListNumber) {
		// Four cutoffs split the expiry dates into five buckets: after queryDate up to the
		// one-month cutoff, up to two, up to three, up to six, then beyond six. Each bucket
		// includes its upper cutoff.
		Date oneMonthDate = DateUtils.getAfterMonthAccordThirtyDays(queryDate, 1);
		Date twoMonthDate = DateUtils.getAfterMonthAccordThirtyDays(queryDate, 2);
		Date threeMonthDate = DateUtils.getAfterMonthAccordThirtyDays(queryDate, 3);
		Date sixMonthDate = DateUtils.getAfterMonthAccordThirtyDays(queryDate, 6);
		RowMeta rowMeta = allData.getRowMeta();
		// The mapper keeps the input row meta and column order and replaces only the two
		// placeholders.
		allData = allData.map(new MapFunction() {
			public Object[] map(Row row) {
				List<Object> rowInfo = new ArrayList<>(20);
				for (String fieldName : rowMeta.getFieldNames()) {
					Date expiredate = row.getDate("expiredate");
					if (DraftBillSpreadHelper.DATERANGE.equals(fieldName)) {
						// expiredate must be non-null and later than queryDate for a bucket to be
						// chosen. A date equal to the one-month cutoff lands in the first bucket.
						if (expiredate.compareTo(queryDate) > 0 && expiredate.compareTo(oneMonthDate) <= 0) {
							rowInfo.add(monthList.get(0));
						} else if (expiredate.compareTo(oneMonthDate) > 0 && expiredate.compareTo(twoMonthDate) <= 0) {
							rowInfo.add(monthList.get(1));
						} else if (expiredate.compareTo(twoMonthDate) > 0 && expiredate.compareTo(threeMonthDate) <= 0) {
							rowInfo.add(monthList.get(2));
						} else if (expiredate.compareTo(threeMonthDate) > 0 && expiredate.compareTo(sixMonthDate) <= 0) {
							rowInfo.add(monthList.get(3));
						} else if (expiredate.compareTo(sixMonthDate) > 0 ) {
							rowInfo.add(monthList.get(4));
						}
					} else if (DraftBillSpreadHelper.DATERANGENUM.equals(fieldName)) {
						// Runs the same tests as above but takes the bucket key at the matching
						// position instead of the caption.
						if (expiredate.compareTo(queryDate) > 0 && expiredate.compareTo(oneMonthDate) <= 0) {
							rowInfo.add(monthListNumber.get(0));
						} else if (expiredate.compareTo(oneMonthDate) > 0 && expiredate.compareTo(twoMonthDate) <= 0) {
							rowInfo.add(monthListNumber.get(1));
						} else if (expiredate.compareTo(twoMonthDate) > 0 && expiredate.compareTo(threeMonthDate) <= 0) {
							rowInfo.add(monthListNumber.get(2));
						} else if (expiredate.compareTo(threeMonthDate) > 0 && expiredate.compareTo(sixMonthDate) <= 0) {
							rowInfo.add(monthListNumber.get(3));
						} else if (expiredate.compareTo(sixMonthDate) > 0 ) {
							rowInfo.add(monthListNumber.get(4));
						}
					} else {
						rowInfo.add(row.get(fieldName));
					}
					
				}
				return rowInfo.toArray();
			}
			
			public RowMeta getResultRowMeta() {
				return rowMeta;
			}
		});
		return allData;
	}


}
