/*
 * Builds guarantee-contract data sets for treasury decision reports. It queries audited guarantee
 * contracts that are open at the query date and overlays the latest audited change application. It
 * then recomputes each guaranteed organization's duty amount from guarantee-use records and the
 * outstanding balances of loans, letters of credit, debt registers and lease receipts, and
 * converts amounts to the base currency. getGuaranteeContractDataSet is the entry point: it caches
 * the full result per org view and query date, then filters by org, splits rows by guarantee way
 * and drops rows whose way contains the ENSUAMT value. The other public helpers parse the finance
 * and mortgage filter parameters, map guarantee-way codes to text and add a term bucket column.
 */
package kd.tmc.tda.report.gm.helper;

import com.alibaba.fastjson.JSONArray;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.FilterFunction;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.GuaDebtBillTypeEnum;
import kd.tmc.fbp.common.helper.AmountTransHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tda.common.cache.CacheManager;
import kd.tmc.tda.common.enums.GuaranteeTermEnum;
import kd.tmc.tda.common.enums.GuaranteeWayEntityEnum;
import kd.tmc.tda.common.helper.BasicParamHelper;
import kd.tmc.tda.common.helper.DecisionCommonHelper;
import kd.tmc.tda.common.helper.SysParamHelper;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;

/**
 * 担保统计服务类型
 */
public class GuaranteeReportHelper {
	/**
	 * Entity of guarantee applications; change applications are read from it, and it is also the
	 * entity whose way entries split amounts for changed contracts.
	 */
	private static final String GM_GUARANTEEAPPLY = "gm_guaranteeapply";
	/**
	 * 查询字段担保类型
	 */
	private static final String GUARANTEED_FINANCE_TYPE = "exceedstocktype";
	/**
	 * 无限制英文
	 */
	private static final String GUARANTEED_FINANCE_TYPE_ALL = "all";
	/**
	 * 担保，备用额度，抵押，质押金额字段数组，同其他方法保持顺序一致
	 */
	private static final String[] amountArray = new String[] {"ensureamount", "ensuamtamount", "mortgageamount", "pledgeamount"};

	/**
	 * Always splits rows by guarantee way, because isQueryDetail is passed as false.
	 */
	public static DataSet getGuaranteeContractDataSet(Map<String, Object> paramMap, List<Long> orgIds) {
		return getGuaranteeContractDataSet(paramMap, orgIds, false);
	}
	
	/**
	 * 获取查询时点范围内的担保合同，不区分担保方式
	 * 包含申请单的变更信息，用变更申请单中最后一次的申请单修订记录
	 * @param paramMap
	 * @param orgIds
	 * @param isQueryDetail	是否详细查询，详细查询担保方式不进行拆分，否则按担保方式拆分，并拆分担保金额
	 * @return
	 */
	public static DataSet getGuaranteeContractDataSet(Map<String, Object> paramMap, List<Long> orgIds, boolean isQueryDetail) {
		// paramMap must hold a DynamicObject under "orgview"; without it the cast or getLong call
		// fails before any query runs.
		Long orgViewId = ((DynamicObject) paramMap.get("orgview")).getLong("id");

		// With the cache flag on, the cached set covers every org of the view and the caller's
		// orgIds are applied afterwards; with it off, the supplier queries with the caller's
		// orgIds directly.
		boolean isQueryCache = SysParamHelper.getQueryCacheFlag();
			
		String className = "getGuaranteeContractDataSet";
		// The supplier runs only when CacheManager has no entry for this org view and query date,
		// so later calls reuse the converted, duty-adjusted rows.
		DataSet ds = CacheManager.getCacheOrElseGet(orgViewId, 
				getAlgoKey(className),
				getCacheKey(paramMap, className),
				() -> queryAllGuaranteeContracts(paramMap, orgIds, isQueryCache));
		
		// An empty orgIds still gets a result with the cached set's field names and types, so
		// callers can rely on the schema.
		if (EmptyUtil.isEmpty(orgIds)) {
		   DataSet emptyDataSet=DecisionAnlsHelper.createEmptyDataSet(ds.getRowMeta().getFieldNames(),ds.getRowMeta().getDataTypes());
		   return emptyDataSet;
		}
		
		
		if (isQueryCache) {
			// "org" is the guarantor organization taken from the guarantor entry, so this keeps
			// guarantees given by the requested orgs.
			ds = ds.filter("org in orgIds", Collections.singletonMap("orgIds", orgIds));
		}
		// Detail mode keeps the comma-joined guaranteeway on one row; otherwise each way becomes
		// its own row with amount fields prorated by that way's share.
		if (!isQueryDetail) {
			//按担保方式进行拆分
			ds = handleGuaranteeway(ds);				
		}
		//过滤备用额度
		ds = ds.filter("guaranteeway not like '%" + GuaranteeWayEntityEnum.ENSUAMT.getValue() + "%'");
		// Splitting runs before the ENSUAMT filter, so in the non-detail case a contract with
		// several ways loses only the ENSUAMT row and keeps its other prorated rows.
		return ds;
	}
	
	/**
	 * 查询所有担保合同，不区分担保方式
	 * 包含申请单的变更信息，用变更申请单中最后一次的申请单修订记录
	 * @param paramMap
	 * @param orgIds
	 * @param isQueryCache 是否查询所有担保合同，不按组织进行过滤
	 * @return
	 */
	private static DataSet queryAllGuaranteeContracts(Map<String, Object> paramMap, List<Long> orgIds, boolean isQueryCache) {
		Long orgViewId = ((DynamicObject) paramMap.get("orgview")).getLong("id");
		// Cache mode swaps the caller's orgs for every org in the view, so one cached result can
		// serve any subset of orgs.
		if (isQueryCache) {
			orgIds = TmcOrgDataHelper.getOrgIds(orgViewId);
		}
		// The rows must be audited, have a guarantor in orgIds, be unclosed or closed on or after
		// the query date, and start before the day after the query date.
		QFilter qFilter = getFilter(paramMap, orgIds);
		// Fields come from both the guarantor and the guaranteed entries, so one contract can
		// produce several rows; totalamount clamps a null or negative header amount to 0.
		String selectProps = "" 
				+ "id" 			
				+ ", billno" 		 				//合同编号
				+ ", guaranteeno"    		 		//担保合同号
				+ ", guarantee.name guaranteename"
				+ ", guaranteeway"  				//担保方式
				+ ", isexceedstock"
				//担保合同总金额
				+ ",case when amount is null or amount<0 then 0.0 else amount end as totalamount"  	
				//担保信息组织
				+ ",entry_guaranteeorg.a_guaranteeorg org"	
				+ ", entry_guaranteeorg.a_guaranteeorgtext guaranteeorgtext" 
				+ ",entry_guaranteeorg.a_guaranteetype guaranteetype"  	
				+ ",entry_guaranteedorg.b_guaranteedorg guaranteedorg"   //被担保组织
				+ ", entry_guaranteedorg.b_guaranteedorgtext guaranteedorgtext"
				+ ", entry_guaranteedorg.b_reguaranteetype reguaranteetype"   
				//担保信息金额
				+ ",entry_guaranteeorg.a_gamount amount"	
			
				+ ",countorguaway" 
				+ ", creditortype" 
				+ ", creditortext" 
				+ ", currency" 
				+ ", currency.name currencyname" 
				+ ",guaranteeamount"
				+ ",begindate" 
				+ ", enddate" 
				+ ", bizdate" 
				+ ", bizstatus" 
				+ ", closetime";  //闭环和关闭时间
		// This first query only finds which contracts qualify; its rows are discarded after their
		// ids are collected.
		DataSet allDs = QueryServiceHelper.queryDataSet("guaranteedTypeQing", "gm_guaranteecontract", selectProps, qFilter.toArray(), null);
		
		// Rows whose guarantor and guaranteed text match may be removed here, depending on an
		// application parameter.
		allDs = containConsistentGM(allDs);
		
		//多担保方时同一担保合同id会有多条行数据，根据id再次查询，取回合同的全部行
		Set<Long> ids = DecisionCommonHelper.getFieldValues(allDs, "id", Long.class);
		
		// Re-querying by id alone brings back every guarantor row of each qualifying contract,
		// including other orgs, so the per-contract sums in addTotalAmountRate cover the whole
		// contract.
		allDs = QueryServiceHelper.queryDataSet("guaranteedTypeQing2", "gm_guaranteecontract", selectProps, new QFilter("id", "in", ids).toArray(), null);
		
		Date queryDate = DecisionAnlsHelper.getQueryDate(paramMap);
		//申请单的变更信息，替换担保合同中的信息，横向添加变更标识： 变更为1，不变为0
		allDs = changeHistoryDs(allDs, queryDate, true);
		String dateStr = "to_date('" + DateUtils.formatString(queryDate, "yyyy-MM-dd") + "', 'yy-MM-dd')";
		//添加expire字段，结束时间在查询时间之前标注1，否则标注0
		allDs = allDs.addField("case when enddate<" + dateStr + " then '1' else '0' end", "isexpire");
		//重新查询各担保合同各公司分担的担保责任金额，dutyamount
		allDs = updateDutyAmount(paramMap, queryDate, allDs).where("isexpire='0' or dutyamount>0");
		
		//修正担保金额，使用担保合同总金额重新计算分配各组织的担保金额
		allDs = allDs.updateField("amount", "amount*dutyamount_sum_rate");
		// Replaces amount with totalamount times this row's share of the contract's summed amount,
		// so the guarantor amounts add up to the header total.
		allDs = addTotalAmountRate(allDs);
		//按被担保组织及融资类型拆分担保责任金额 dutyamount
		allDs = dutyAmountSplit(allDs);
			
		//过滤担保组织类型为内部组织
		allDs = allDs.filter("guaranteetype='bos_org' or guaranteetype='tmc_org'");
		// Keeps a contract-currency copy of dutyamount as originaldutyamount; dutyamount itself is
		// already in base currency because the guarantee-use amounts were converted.
		allDs = reverseTranDataSetRate(allDs, paramMap);
		//增加被担保组织内部外部标识，并保留折算前的原担保金额 originalamount、originalguaranteeamount
		allDs = allDs.addFields(
			new String[] {"case when reguaranteetype='bos_org' or reguaranteetype='tmc_org' then 'inner' else 'noinner' end", "amount", "guaranteeamount"}, 
			new String[] {"isinner", "originalamount", "originalguaranteeamount"});
		//获取汇率金额	
		Long baseCurrency = (Long)paramMap.get("basecurrency");
		Set<String> transFields = new HashSet<>(4);
		transFields.add("amount"); 
		transFields.add("guaranteeamount");
		// Converts only amount and guaranteeamount, using the contract currency and the query
		// date; dutyamount is not converted again here.
		allDs = AmountTransHelper.tranDataSetRate(allDs, orgViewId, baseCurrency, "currency", transFields, queryDate);
		return allDs;
	}
	
	/**
	 * 按参数决定是否包含担保组织与被担保组织一致的担保
	 * @param allDs
	 * @return
	 */
	private static DataSet containConsistentGM(DataSet allDs) {
		// Reads the "containconsistentgm" flag from the tda_security_param application parameters.
		boolean containConsistentGM = BasicParamHelper.getAppBooleamParameter("tda_security_param", "containconsistentgm");
		if (!containConsistentGM) {
			//担保组织的与被担保组织一致时过滤掉，guaranteeorgtext, guaranteedorgtext
			allDs = allDs.filter("guaranteeorgtext != guaranteedorgtext");	
		}
		return allDs;
	}

	/**
	 * 使用担保合同总金额按比例重新计算分配各组织的担保金额
	 * @param allDs
	 * @return
	 */
	private static DataSet addTotalAmountRate(DataSet allDs) {
		// Example: contract total 1000 with guarantor rows of 300 and 100 gives rates 0.75 and
		// 0.25, so the amounts become 750 and 250. A zero sum gives rate 0 and amount 0.
		DataSet amountSumDs = allDs.groupBy(new String[] {"id"}).sum("amount", "amount_sum").finish();
		allDs = allDs.leftJoin(amountSumDs).on("id", "id")
			.select(allDs.getRowMeta().getFieldNames(), 
				new String[]{"case when amount_sum=0 then 0.0 else amount/amount_sum end as total_amount_rate"})
			.finish();
		return allDs.updateField("amount", "totalamount*total_amount_rate");
	}

	/**
	 * 按融资类型对dutyamount进行拆分
	 * @param allDs
	 * @return
	 */
	private static DataSet dutyAmountSplit(DataSet allDs) {
		// The join in updateDutyAmount copies one dutyamount onto every guarantor row of the same
		// contract, guaranteed org and isfinance. Multiplying by each row's amount share splits
		// it, so duty 600 over guarantor amounts 200 and 400 becomes 200 and 400.
		DataSet amountSumDs = allDs.groupBy(new String[] {"id", "guaranteedorg", "isfinance"}).sum("amount", "amount_sum").finish();
		allDs = allDs.leftJoin(amountSumDs).on("id", "id").on("guaranteedorg", "guaranteedorg").on("isfinance", "isfinance")
			.select(allDs.getRowMeta().getFieldNames(), 
				new String[]{"case when amount_sum=0 then 0.0 else amount/amount_sum end as org_split_rate"})
			.finish();
		return allDs.updateField("dutyamount", "dutyamount*org_split_rate");
	}

	/**
	 * Reverse-converts dutyamount into the row's currency at the query date, then drops the rate
	 * column the conversion leaves behind.
	 */
	private static DataSet reverseTranDataSetRate(DataSet ds, Map<String, Object> paramMap) {
		ds = ds.addField("dutyamount", "originaldutyamount");
		Long baseCurrency = (Long)paramMap.get("basecurrency");
		Long orgViewId = ((DynamicObject) paramMap.get("orgview")).getLong("id");
		Date queryDate = DecisionAnlsHelper.getQueryDate(paramMap);
			
		return AmountTransHelper.reverseTranDataSetRate(ds, orgViewId, baseCurrency, "currency", Collections.singleton("originaldutyamount"), queryDate)
			.removeFields(new String[] {"rate"});
	}
	
	/**
	 * Adds begindate earlier than the next day, so contracts starting on the query day itself are
	 * included.
	 */
	private static QFilter getFilter(Map<String, Object> paramMap, List<Long> orgIdSet) {
		Date queryDate = DecisionAnlsHelper.getQueryDate(paramMap);

		QFilter filter = getCommFilter(orgIdSet, queryDate);
		filter.and("begindate", "<", queryNextDay(queryDate));	
		
		return filter;
	}
		
	private static QFilter getCommFilter(List<Long> orgIdSet, Date queryDate) {
		//查询时点之后才关闭的担保
		QFilter filter1 = new QFilter("bizstatus", "=", "closed")
							.and("closetime", ">=", queryDate);
		//未关闭的担保
		QFilter filter2 = new QFilter("bizstatus", "!=", "closed");
		QFilter filter = filter1.or(filter2);
		
		QFilter baseFilter = getBaseFilter(orgIdSet);
		return baseFilter.and(filter);
	}

	private static QFilter getBaseFilter(List<Long> orgIdSet) {
		// Restricts to audited contracts whose guarantor entry holds one of the given orgs.
		QFilter filter = new QFilter("entry_guaranteeorg.a_guaranteeorg", "in", orgIdSet);
		filter.and("billstatus", "=", BillStatusEnum.AUDIT.getValue());
		return filter;
	}
	
	/**
	 * 用最后一次的申请单修订记录替换担保合同中的信息，横向添加变更标识： 变更为1，不变为0 
	 * @param contractDs
	 * @param queryDate
	 * @return
	 */
	private static DataSet changeHistoryDs(DataSet contractDs, Date queryDate, boolean isQueryDetail) {
		// Only audited change applications for these contracts count, and only if they were
		// audited no later than the query day.
		QFilter filter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue());
		filter.and("applytype", "=", "change");
		filter.and("guacontract.id", "in", getGuacontractIds(contractDs));
		filter.and("auditdate", "<", queryNextDay(queryDate));
		String applyProps= "id applyid,auditdate,guacontract.id as guacontractid"
				+ ", guarantee.name guaranteename"
				+ ",guaranteeway"
				+ ", isexceedstock"
				+ ", countorguaway" 
				+ ", amount totalamount" 
				+ ", begindate" 
				+ ", enddate";
		//如果有多个变更申请单，用最新的变更申请单
		DataSet applyDs = QueryServiceHelper.queryDataSet("guaranteeApplyQuery", GM_GUARANTEEAPPLY, applyProps, filter.toArray(), "guacontract.id, auditdate DESC");
		
		// Reads ids from a copy so that applyDs can still be filtered afterwards.
		Set<Long> changeContractIds = DecisionCommonHelper.getFieldValues(applyDs.copy(), "guacontractid", Long.class);
		// With no change applications, every row is returned unchanged and marked ischange '0'.
		if (EmptyUtil.isEmpty(changeContractIds)) {
			if (!isQueryDetail) {				
				contractDs = handleGuaranteeway(contractDs);
			}
			return contractDs.addField("'0'", "ischange");
		}
		
		// The query is ordered by contract id and then audit date descending, so the filter keeps
		// the latest application for each contract.
		applyDs = applyDs.filter(buildFilter());
		
		// applyIds hold only the surviving latest applications; they key the way-amount lookup for
		// changed rows.
		changeContractIds = DecisionCommonHelper.getFieldValues(applyDs.copy(), "guacontractid", Long.class);
		Set<Long> applyIds = DecisionCommonHelper.getFieldValues(applyDs.copy(), "applyid", Long.class);
		
		// These fields take the application's values on changed contracts; every other contract
		// field keeps the contract's value.
		Set<String> changeFields = new HashSet<>(Arrays.asList(
				"guaranteeway", "isexceedstock", "countorguaway" 
				, "totalamount" 
				, "begindate" 
				, "enddate"));
	
		String[] allFieldNames = contractDs.getRowMeta().getFieldNames();
		List<String> fieldNames = new ArrayList<>(32);
		
		for (String field : allFieldNames) {
			if (!changeFields.contains(field)) {
				fieldNames.add(field);
			}
		}
		
		//合同无变更
		DataSet nochangeDs = contractDs.filter("id not in changeContractIds", Collections.singletonMap("changeContractIds", changeContractIds))
			.addField("'0'", "ischange");
		// Only the unchanged contracts are split by the contract's own way entries here.
		if (!isQueryDetail) {
			nochangeDs = handleGuaranteeway(nochangeDs.copy());
		}
		// applyid is taken from the application side so that the split below can join on it.
		changeFields.add("applyid");
		//合同变更，以变更申请单左连接担保合同
		DataSet changeDs = applyDs.leftJoin(contractDs).on("guacontractid", "id")
			.select(changeFields.toArray(new String[0]), fieldNames.toArray(new String[0])).finish()
			.addField("'1'", "ischange");
		// Changed contracts are split by the ratios in the latest application's way entries rather
		// than the contract's.
		if (!isQueryDetail) {
			//按申请单中的担保方式金额拆分
			changeDs = handleGuaranteeway(changeDs.copy(), GM_GUARANTEEAPPLY, applyIds, "applyid");
		}
		//union后列名的顺序保持一致
		return nochangeDs.union(changeDs.select(nochangeDs.getRowMeta().getFieldNames()));
	}

	/**
	 * The filter keeps the first row seen for each contract id and drops rows with an empty id, so
	 * it depends on the sorted order of the rows it receives. Each call creates a new set, so
	 * separate filters do not share state.
	 */
	private static FilterFunction buildFilter() {

		Set<Long> contractIds = new HashSet<>(64);
		return new FilterFunction() {
			@Override
			public boolean test(Row row) {
				Long contractId = row.getLong("guacontractid");
				if (EmptyUtil.isEmpty(contractId))	return false;
			
				if (contractIds.contains(contractId))	return false;
				else {
					contractIds.add(contractId);
					return true;
				}
			}
		};
	}

	/**
	 * 担保方式分解，多担保方式多行显示，金额按各担保方式金额比例拆分
	 * @param contractDs
	 * @return
	 */
	private static DataSet handleGuaranteeway(DataSet contractDs) {
		// Splits by the contract's own way entries, keyed on the row id.
		Set<Long> contractIds = getGuacontractIds(contractDs);
		return handleGuaranteeway(contractDs, "gm_guaranteecontract", contractIds, "id");
	}

	/**
	 * 按担保方式进行拆分
	 * @param contractDs
	 * @param entityName 查询担保方式金额的实体，为空时取担保合同
	 * @param ids
	 * @param pkName 数据集中与实体id关联的字段
	 * @return
	 */
	private static DataSet handleGuaranteeway(DataSet contractDs, String entityName, Set<Long> ids, String pkName) {
		// An empty entity name falls back to the guarantee contract entity.
		if (EmptyUtil.isEmpty(entityName)) {
			entityName = "gm_guaranteecontract";
		}
		//查询各担保方式的金额
		QFilter filter = new QFilter("id", "in", ids);
		QFilter[] qFilters = filter.toArray();
		String algoKey = "handleGuaranteeway";
		
		String eProps= "id, ensureentity.e_amount ensureamount";
		// Each of the four queries sums one way entry's amounts per id, so a way with several
		// entry lines counts as its total.
		DataSet ensureDs = QueryServiceHelper.queryDataSet(algoKey, entityName, eProps, qFilters, null);
		ensureDs = ensureDs.groupBy(new String[] {"id"}).sum("ensureamount").finish();
		
		String aProps= "id, ensureamtentity.a_amount ensuamtamount";
		DataSet ensureamtDs = QueryServiceHelper.queryDataSet(algoKey, entityName, aProps, qFilters, null);
		ensureamtDs = ensureamtDs.groupBy(new String[] {"id"}).sum("ensuamtamount").finish();
		
		String mProps= "id, morentity.m_amount mortgageamount";
		DataSet morDs = QueryServiceHelper.queryDataSet(algoKey, entityName, mProps, qFilters, null);
		morDs = morDs.groupBy(new String[] {"id"}).sum("mortgageamount").finish();
		
		String pProps= "id, pletgageentity.p_amount pledgeamount";
		DataSet pletgageDs = QueryServiceHelper.queryDataSet(algoKey, entityName, pProps, qFilters, null);
		pletgageDs = pletgageDs.groupBy(new String[] {"id"}).sum("pledgeamount").finish();

		// Left joins keep rows that have no entry for a way; their null amounts become 0 in the
		// next update.
		contractDs = contractDs.leftJoin(ensureDs).on(pkName, "id")
			.select(contractDs.getRowMeta().getFieldNames(), new String[] {"ensureamount"}).finish();
		contractDs = contractDs.leftJoin(ensureamtDs).on(pkName, "id")
			.select(contractDs.getRowMeta().getFieldNames(), new String[] {"ensuamtamount"}).finish();
		contractDs = contractDs.leftJoin(morDs).on(pkName, "id")
			.select(contractDs.getRowMeta().getFieldNames(), new String[] {"mortgageamount"}).finish();
		contractDs = contractDs.leftJoin(pletgageDs).on(pkName, "id")
			.select(contractDs.getRowMeta().getFieldNames(), new String[] {"pledgeamount"}).finish();
		
		//如果某种担保方式为空也取0
		contractDs = contractDs.updateFields(amountArray, new String[] 
			{"case when ensureamount is null or ensureamount<0 then 0.0 else ensureamount end"
			, "case when ensuamtamount is null or ensuamtamount<0 then 0.0 else ensuamtamount end"
			, "case when mortgageamount is null or mortgageamount<0 then 0.0 else mortgageamount end"
			, "case when pledgeamount is null or pledgeamount<0 then 0.0 else pledgeamount end"});
		//各担保方式金额转为占比，合计为0时比例为0		
		contractDs = contractDs.updateFields(amountArray, new String[] {
			"case when ensureamount=0 then 0.0 "
				+ "when ensureamount+ensuamtamount+mortgageamount+pledgeamount=0 then 0.0 "
				+ "else ensureamount/(ensureamount+ensuamtamount+mortgageamount+pledgeamount) end"
			, "case when ensuamtamount=0 then 0.0 "
					+ "when ensureamount+ensuamtamount+mortgageamount+pledgeamount=0 then 0.0 "
					+ "else ensuamtamount/(ensureamount+ensuamtamount+mortgageamount+pledgeamount) end"
			, "case when mortgageamount=0 then 0.0 "
					+ "when ensureamount+ensuamtamount+mortgageamount+pledgeamount=0 then 0.0 "
					+ "else mortgageamount/(ensureamount+ensuamtamount+mortgageamount+pledgeamount) end"
			, "case when pledgeamount=0 then 0.0 "
					+ "when ensureamount+ensuamtamount+mortgageamount+pledgeamount=0 then 0.0 "
					+ "else pledgeamount/(ensureamount+ensuamtamount+mortgageamount+pledgeamount) end"});
		
		// Each way column now holds that way's share of the four-way total. For example, ensure
		// 600 and mortgage 400 give 0.6 and 0.4; if all four amounts are 0, every share is 0.
		RowMeta rowMeta = contractDs.getRowMeta();
		String[] fieldNames = rowMeta.getFieldNames();
		List<Object[]> rowDataList = new ArrayList<>(1024);
		
		Iterator<Row> iterator = contractDs.iterator();
		try	{			
			while (iterator.hasNext()) {
				Row row = iterator.next();
				// Rows with an empty guaranteeway, or one that holds only commas and blanks, are
				// dropped from the result.
				String guaranteeWay = row.getString("guaranteeway");
				if (EmptyUtil.isEmpty(guaranteeWay)) {
					continue;
				}
				List<String> guaranteeWays = splitGuaranteeway(guaranteeWay);
				if (guaranteeWays.isEmpty()) {
					continue;
				}
				for (String guaranteeWayName : guaranteeWays) {
					List<Object> rowData = new ArrayList<>(fieldNames.length);
					for (String fieldName : fieldNames) {
						if ("guaranteeway".equals(fieldName)) {
							rowData.add(guaranteeWayName);
						} else if ("amount".equals(fieldName) || "dutyamount".equals(fieldName)
								|| "originalamount".equals(fieldName)	|| "originaldutyamount".equals(fieldName)) {	
							BigDecimal amount = row.getBigDecimal(fieldName);
							if (amount == null) {
								amount = BigDecimal.ZERO;
							}
							BigDecimal ratio;
							// A single way keeps the full amount whatever its entries hold. With
							// several ways, the code plus "amount" must name one of the four ratio
							// columns: amount 1000 with "ensure,mortgage" at 0.6 and 0.4 gives
							// rows of 600 and 400.
							if (guaranteeWays.size() == 1) {
								ratio = BigDecimal.ONE;
							} else {
								ratio = row.getBigDecimal(guaranteeWayName + "amount");
							}
							rowData.add(amount.multiply(ratio));
						} else {
							rowData.add(row.get(fieldName));
						}
					}
					
					rowDataList.add(rowData.toArray(new Object[0]));
				}
			}
			
		} finally {
			// The source set is closed once its rows are held in memory; the result is rebuilt
			// below with the same field names and types.
			if (contractDs != null) {
				contractDs.close();
			}}
		
		return DecisionAnlsHelper.createRow(algoKey, fieldNames, rowMeta.getDataTypes(), rowDataList);
	}

	/**
	 * 重新查询各担保合同各公司分担的担保责任金额
	 * @param paramMap
	 * @param queryDate
	 * @param contractDs
	 * @return
	 */
	private static DataSet updateDutyAmount(Map<String, Object> paramMap, Date queryDate, DataSet contractDs) {
		// Loads audited guarantee uses from every debt source type in GuaDebtBillTypeEnum whose
		// debt started no later than the query day.
		QFilter filter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue());	
		filter.and("gsrcbilltype", "in", getGuaDebtBillTypeEnumValues());
		filter.and("gdebtstartdate", "<", queryNextDay(queryDate));
		filter.and("gcontract.id", "in", getGuacontractIds(contractDs));
		String gUseProps= "gcontract.id as gcontractid,"
				+ "gsrcbilltype,"
				+ "gsrcbillid,"
				+ " gdebtcurrency,gdebtorg"
				+ ",case when gratio is null or gratio<0 then 0.0 else gratio end as gratio"				
				+ ",case when gdebtamount is null then 0.0 else gdebtamount end as gdebtamount"
				+ ",case when gdebtbalance is null then 0.0 else gdebtbalance end as gdebtbalance";
		// isfinance is 'finance' when the source type is one of the enum's finance values and
		// 'nofinance' otherwise.
		gUseProps += ",case when " + getFinanceFilter() + " then 'finance' else 'nofinance' end as isfinance";
		DataSet guaranteeUseDs = QueryServiceHelper.queryDataSet("queryguaranteeUseDs", "gm_guaranteeuse", gUseProps, filter.toArray(), null);

		Long baseCurrency = (Long)paramMap.get("basecurrency");
		Long orgViewId = ((DynamicObject) paramMap.get("orgview")).getLong("id");
		Set<String> transFields = new HashSet<>(4);
		transFields.add("gdebtamount"); 
		transFields.add("gdebtbalance");
		// Debt amounts and balances are converted to the base currency at the query date before
		// they are used as duty.
		guaranteeUseDs = AmountTransHelper.tranDataSetRate(guaranteeUseDs, orgViewId, baseCurrency, "gdebtcurrency", transFields, queryDate);

		// The four filters cover loan types, letters of credit, debt registers and lease receipts;
		// with the true flag a fifth set holds the rows that match none of them.
		DataSet[] dataSets = guaranteeUseDs.splitByFilter(new String[]{
				getLoanFilter(), "gsrcbilltype='lc_lettercredit'", 
				"gsrcbilltype='gm_debt_register'","gsrcbilltype='fl_receiptbill'"},
				true);
		
		DataSet loanDs = dataSets[0];
		DataSet letterDs = dataSets[1];
		DataSet debtRegisterDs = dataSets[2];
		DataSet receiptBillDs = dataSets[3];
		DataSet otherDs = dataSets[4];
 
		
		// For other sources the duty is the converted remaining balance, summed per contract,
		// debtor org and isfinance.
		otherDs = otherDs.groupBy(new String[] {"gcontractid", "gdebtorg", "isfinance"}).sum("gdebtbalance", "dutyamount").finish();
		
		loanDs = handleLoanDataSet(loanDs, paramMap, queryDate);
		letterDs = handleLetterDataSet(letterDs, paramMap, queryDate);
		debtRegisterDs = handleRegisterDataSet(debtRegisterDs, paramMap, queryDate);
		receiptBillDs = handleReceiptBillDsDataSet(receiptBillDs, paramMap, queryDate);
		
		String props = "gcontractid,gdebtorg,isfinance,dutyamount";
		// All five sources reduce to the same four columns, so the union can be grouped into one
		// duty per contract, debtor org and isfinance.
		DataSet unionDs = loanDs.select(props)
			.union(new DataSet[] {letterDs.select(props), debtRegisterDs.select(props), receiptBillDs.select(props), otherDs})
			.groupBy(new String[] {"gcontractid", "gdebtorg", "isfinance"}).sum("dutyamount").finish();
		
		unionDs = addDutyAmountRate(unionDs);
		
		// Joins on the contract and the guaranteed org, so a guaranteed org with both finance and
		// non-finance duty gets two rows. Rows with no match default to rate 1.0, duty 0 and
		// 'finance'.
		contractDs = contractDs.leftJoin(unionDs).on("id", "gcontractid").on("guaranteedorg", "gdebtorg")
			.select(contractDs.getRowMeta().getFieldNames(), new String[] {"isfinance", "dutyamount", "dutyamount_sum_rate"}).finish();
		
		//未关联到担保使用的合同取默认值
		return contractDs.updateFields(new String[] {"dutyamount_sum_rate", "dutyamount", "isfinance"}
			, new String[] {"case when dutyamount_sum_rate is null then 1.0 else dutyamount_sum_rate end"
				, "case when dutyamount is null or dutyamount<0 then 0.0 else dutyamount end"
				, "case when isfinance is null then 'finance' else isfinance end"});
	}

	/**
	 * 计算担保责任在各公司内分配给各融资类型的比例
	 * @param ds
	 * @return
	 */
	private static DataSet addDutyAmountRate(DataSet ds) {
		// Example: finance 300 and nofinance 100 for one contract and debtor give rates 0.75 and
		// 0.25; a zero duty gives 0 without dividing.
		DataSet rateDs = ds.groupBy(new String[] {"gcontractid", "gdebtorg"}).sum("dutyamount", "dutyamount_sum").finish();
		
		return ds.leftJoin(rateDs).on("gcontractid", "gcontractid").on("gdebtorg", "gdebtorg")
			.select(ds.getRowMeta().getFieldNames(), new String[] {"case when dutyamount is null or dutyamount=0 then 0.0 else dutyamount/dutyamount_sum end as dutyamount_sum_rate"}).finish();
	}

	/**
	 * Outstanding loan = draw amount minus repayments audited no later than the query day,
	 * converted to base currency. Duty is that amount times gratio percent, so a draw of 1000,
	 * repayments of 400 and a gratio of 50 give 300.
	 */
	private static DataSet handleLoanDataSet(DataSet loanDs, Map<String, Object> paramMap, Date queryDate) {
		Set<Long> billIdSet = getBillIds(loanDs);
		QFilter loanFilter = new QFilter("id", "in", billIdSet);
		loanFilter.and("billstatus", "=", BillStatusEnum.AUDIT.getValue());
		
		DataSet loanBillDs = QueryServiceHelper.queryDataSet("handleLoanDataset",  "cfm_loanbill", 
			"id,currency,case when drawamount is null or drawamount<0 then 0.0 else drawamount end as drawamount",
			loanFilter.toArray(), null);
		
		QFilter repayFilter = new QFilter("loans.e_loanbill", "in", billIdSet);
		repayFilter.and("bizdate", "<", queryNextDay(queryDate));
		repayFilter.and("billstatus", "=", BillStatusEnum.AUDIT.getValue());
		DataSet repayBillDs = QueryServiceHelper.queryDataSet("handleLoanDataset", "cfm_repaymentbill",  
			"loans.e_loanbill loanbillid,case when loans.e_repayamount is null or loans.e_repayamount<0 then 0.0 else loans.e_repayamount end as ramount",
			repayFilter.toArray(), null);
		repayBillDs = repayBillDs.groupBy(new String[] {"loanbillid"}).sum("ramount").finish();
		
		DataSet ds = loanBillDs.leftJoin(repayBillDs).on("id", "loanbillid")
			.select(new String[] {"id", "currency", "drawamount", "ramount"}).finish();
		// A loan with no repayments keeps its full draw amount as outstanding.
		ds = ds.select("id loanid,currency,case when ramount is null then drawamount else drawamount-ramount end as loanamount");
		
		Long baseCurrency = (Long)paramMap.get("basecurrency");
		Long orgViewId = ((DynamicObject) paramMap.get("orgview")).getLong("id");
		
		ds = AmountTransHelper.tranDataSetRate(ds, orgViewId, baseCurrency, "currency", Collections.singleton("loanamount"), queryDate);
		
		loanDs = loanDs.leftJoin(ds).on("gsrcbillid", "loanid")
			.select(loanDs.getRowMeta().getFieldNames(), new String[] {"loanamount"}).finish();
		
		// If the source loan is not found, for example because it is not audited, the converted
		// gdebtamount of the guarantee use is the duty.
		return loanDs.addField("case when loanamount is null then gdebtamount else (loanamount * gratio * 0.01) end", "dutyamount");
	}
	
	/**
	 * Follows the loan calculation, but with the lease receipt bill and the lease repayment bill
	 * as the sources.
	 */
	private static DataSet handleReceiptBillDsDataSet(DataSet loanDs, Map<String, Object> paramMap, Date queryDate) {
		Set<Long> billIdSet = getBillIds(loanDs);
		QFilter loanFilter = new QFilter("id", "in", billIdSet);
		loanFilter.and("billstatus", "=", BillStatusEnum.AUDIT.getValue());
		
		DataSet loanBillDs = QueryServiceHelper.queryDataSet("handleReceiptBillDsDataSet",  "fl_receiptbill", 
			"id,currency,case when drawamount is null or drawamount<0 then 0.0 else drawamount end as drawamount",
			loanFilter.toArray(), null);
		
		QFilter repayFilter = new QFilter("loans.e_loanbill", "in", billIdSet);
		repayFilter.and("bizdate", "<", queryNextDay(queryDate));
		repayFilter.and("billstatus", "=", BillStatusEnum.AUDIT.getValue());
		DataSet repayBillDs = QueryServiceHelper.queryDataSet("handleReceiptBillDsDataSet", "fl_rentpaybill",  
			"loans.e_loanbill loanbillid,case when loans.e_repayamount is null or loans.e_repayamount<0 then 0.0 else loans.e_repayamount end as ramount",
			repayFilter.toArray(), null);
		repayBillDs = repayBillDs.groupBy(new String[] {"loanbillid"}).sum("ramount").finish();
		
		DataSet ds = loanBillDs.leftJoin(repayBillDs).on("id", "loanbillid")
			.select(new String[] {"id", "currency", "drawamount", "ramount"}).finish();
		ds = ds.select("id loanid,currency,case when ramount is null then drawamount else drawamount-ramount end as loanamount");
		
		Long baseCurrency = (Long)paramMap.get("basecurrency");
		Long orgViewId = ((DynamicObject) paramMap.get("orgview")).getLong("id");
		
		ds = AmountTransHelper.tranDataSetRate(ds, orgViewId, baseCurrency, "currency", Collections.singleton("loanamount"), queryDate);
		
		loanDs = loanDs.leftJoin(ds).on("gsrcbillid", "loanid")
			.select(loanDs.getRowMeta().getFieldNames(), new String[] {"loanamount"}).finish();
		
		return loanDs.addField("case when loanamount is null then gdebtamount else (loanamount * gratio * 0.01) end", "dutyamount");
	}

	/**
	 * Letter-of-credit exposure is the converted credit amount minus paid arrivals registered no
	 * later than the query day, each converted in its own currency. Duty is that exposure times
	 * gratio percent.
	 */
	private static DataSet handleLetterDataSet(DataSet letterDs, Map<String, Object> paramMap, Date queryDate) {
		Set<Long> billIdSet = getBillIds(letterDs);
		//信用证
		QFilter loanFilter = new QFilter("id", "in", billIdSet);
		loanFilter.and("billstatus", "=", BillStatusEnum.AUDIT.getValue());
		DataSet letterBillDs = QueryServiceHelper.queryDataSet("handleLetterDataSet",  "lc_lettercredit", 
			"id,currency,case when amount is null or amount<0 then 0.0 else amount end as amount",
			loanFilter.toArray(), null);
		Long baseCurrency = (Long)paramMap.get("basecurrency");
		Long orgViewId = ((DynamicObject) paramMap.get("orgview")).getLong("id");
		letterBillDs = AmountTransHelper.tranDataSetRate(letterBillDs, orgViewId, baseCurrency, "currency", Collections.singleton("amount"), queryDate);
		//信用证对应到单
		QFilter arriveFilter = new QFilter("lettercredit", "in", billIdSet);
		arriveFilter.and("arrivaldate", "<", queryNextDay(queryDate));
		arriveFilter.and("billstatus", "=", BillStatusEnum.AUDIT.getValue());
		arriveFilter.and("arrivalstatus", "=", "arrival_pay");
		DataSet arriveBillDs = QueryServiceHelper.queryDataSet("handleLoanDataset", "lc_arrival",  
			"lettercredit,arrivalcurrency,case when arrivalamount is null or arrivalamount<0 then 0.0 else arrivalamount end as arrivalamount",
			arriveFilter.toArray(), null);
		arriveBillDs = AmountTransHelper.tranDataSetRate(arriveBillDs, orgViewId, baseCurrency, "arrivalcurrency", Collections.singleton("arrivalamount"), queryDate);
		arriveBillDs = arriveBillDs.groupBy(new String[] {"lettercredit"}).sum("arrivalamount").finish();
		//信用证与到单联查，计算敞口
		DataSet ds = letterBillDs.leftJoin(arriveBillDs).on("id", "lettercredit")
			.select(new String[] {"id", "amount", "arrivalamount"}).finish();
		// A letter of credit with no arrivals keeps its whole amount as exposure.
		ds = ds.select("id letterid,case when arrivalamount is null then amount else amount-arrivalamount end as letteramount");
		//信用证敞口与担保使用单联合
		letterDs = letterDs.leftJoin(ds).on("gsrcbillid", "letterid")
			.select(letterDs.getRowMeta().getFieldNames(), new String[] {"letteramount"}).finish();
		
		// A guarantee use whose letter of credit is not found falls back to its converted
		// gdebtamount.
		return letterDs.addField("case when letteramount is null then gdebtamount else (letteramount * gratio * 0.01) end", "dutyamount");
	}

	/**
	 * Register duty is the occupied amount minus releases recorded against it, converted to base
	 * currency. It is not scaled by gratio.
	 */
	private static DataSet handleRegisterDataSet(DataSet debtRegisterDs, Map<String, Object> paramMap, Date queryDate) {
		Set<Long> billIdSet = getBillIds(debtRegisterDs);
		QFilter registerFilter = new QFilter("id", "in", billIdSet);
		registerFilter.and("billstatus", "=", BillStatusEnum.AUDIT.getValue());
		
		String sic = "id,currency,case when isfinance='1' then 'finance' else 'nofinance' end as isfinance,case when occupyamount is null or occupyamount<0 then 0.0 else occupyamount end as occupyamount";
		DataSet registerBillDs = QueryServiceHelper.queryDataSet("handleRegisterDataSet",  "gm_debt_register", 
				sic,
			registerFilter.toArray(), null);
		//释放记录
		QFilter arriveFilter = new QFilter("rootid", "in", billIdSet.stream().map(String::valueOf).collect(Collectors.toSet()));  
		arriveFilter.and("registerdate", "<", queryNextDay(queryDate));
		arriveFilter.and("billstatus", "=", BillStatusEnum.AUDIT.getValue());
		DataSet releaseBillDs = QueryServiceHelper.queryDataSet("handleRegisterDataSet", "gm_debt_register",  
			"rootid,currency,case when releaseamount is null or releaseamount<0 then 0.0 else releaseamount end as releaseamount",
			arriveFilter.toArray(), null);
		releaseBillDs = releaseBillDs.groupBy(new String[] {"rootid"}).sum("releaseamount").finish();
		//为避免rootid为string类型，导致join时id类型转换失败，先对rootid进行类型转换
		releaseBillDs = handle(releaseBillDs);

		
		DataSet ds = registerBillDs.leftJoin(releaseBillDs).on("id", "rootid")
			.select(new String[] {"id", "isfinance", "currency", "occupyamount", "releaseamount"}).finish();
		ds = ds.select("id registerid,isfinance,currency,case when releaseamount is null then occupyamount else occupyamount-releaseamount end as dutyamount");
		
		Long baseCurrency = (Long)paramMap.get("basecurrency");
		Long orgViewId = ((DynamicObject) paramMap.get("orgview")).getLong("id");
		
		ds = AmountTransHelper.tranDataSetRate(ds, orgViewId, baseCurrency, "currency", Collections.singleton("dutyamount"), queryDate);
		
		// The register's own isfinance flag replaces the one derived from the guarantee use's
		// source type; an unmatched register leaves isfinance and dutyamount null.
		debtRegisterDs = debtRegisterDs.leftJoin(ds).on("gsrcbillid", "registerid")
			.select(DecisionCommonHelper.getDifferenceArraysOrdered(
				debtRegisterDs.getRowMeta().getFieldNames(), new String[] {"isfinance"}), new String[] {"isfinance", "dutyamount"}).finish();
		
		return debtRegisterDs;
	}
	
	/**
	 * 将DataSet中的rootid转成LongType类型
	 * @param ds
	 * @return
	 */
	private static DataSet handle(DataSet ds) {
		RowMeta rowMeta = ds.getRowMeta();
		Collection<Object[]> values = new ArrayList<>();
		try {
			Iterator<Row> iterator = ds.iterator();
			while (iterator.hasNext()) {
				Row row = iterator.next();
				values.add(row2Array(row, rowMeta));
			}
			return DecisionAnlsHelper.createRow(GuaranteeReportHelper.class.getName(), rowMeta.getFieldNames(),
					new DataType[]{DataType.LongType, DataType.BigDecimalType}, values);
		} finally {
			ds.close();
		}
		
	}
	
	/**
	 * Only rootid is read as a Long; every other field is copied as it is.
	 */
	private static Object[] row2Array(Row row, RowMeta rowMeta) {
		String[] fieldNames = rowMeta.getFieldNames();
		List<Object> list = new ArrayList<>(fieldNames.length);
		for (String fieldName : fieldNames) {
			if ("rootid".equals(fieldName)) {
				list.add(row.getLong(fieldName));
			} else {
				list.add(row.get(fieldName));
			}
		}
		return list.toArray(new Object[0]);
	}
	
	/**
	 * 获取所有担保债务来源单据类型
	 * @return
	 */
	private static Set<String> getGuaDebtBillTypeEnumValues() {
		// Gives the source-bill type values that a guarantee use must have to be included at all.
		Set<String> values = new HashSet<>(16);
		for (GuaDebtBillTypeEnum typeEnum : GuaDebtBillTypeEnum.values()) {
			values.add(typeEnum.getValue());
		}
		return values;
	}
	
	/**
	 * The literal 'cfm_loanbill_bond' always opens the list, so removing the trailing comma leaves
	 * a valid list even when the enum adds no values.
	 */
	private static String getLoanFilter() {
		Set<String> loanOrLetterValues = GuaDebtBillTypeEnum.getLoanValues();
		StringBuilder sb = new StringBuilder("gsrcbilltype in ('cfm_loanbill_bond',");
		for (String value : loanOrLetterValues) {
			sb.append("'").append(value).append("',");
		}
		sb.deleteCharAt(sb.length() - 1);
		sb.append(")");
		return sb.toString();
	}
	
	/**
	 * Builds an in-list of the enum's finance values, dropping the comma after the last one.
	 */
	private static String getFinanceFilter() {
		Set<String> values = GuaDebtBillTypeEnum.getFinanceValues();
		StringBuilder sb = new StringBuilder("gsrcbilltype in (");
		for (String value : values) {
			sb.append("'").append(value).append("',");
		}
		sb.deleteCharAt(sb.length() - 1);
		sb.append(")");
		return sb.toString();
	}
	
	private static Set<Long> getBillIds(DataSet ds) {
		// Reads from a copy so that the caller's set can still be joined afterwards.
		return DecisionCommonHelper.getFieldValues(ds.copy(), "gsrcbillid", Long.class);
	}
	
	/**
	 * The key holds the class and method name, the org view id and the query date formatted as
	 * yyyy-MM-dd. Requests for the same view and day share one cached result.
	 */
	private static String getCacheKey(Map<String, Object> paramMap, String className) {
		Long orgViewId = ((DynamicObject) paramMap.get("orgview")).getLong("id");
		String prefix = GuaranteeReportHelper.class.getName() + "." + className + "-cacheKey";
		String key = prefix + "-" + orgViewId + "-" + DateUtils.formatString(DecisionAnlsHelper.getQueryDate(paramMap), "yyyy-MM-dd");
		return key;
	}
	
	private static String getAlgoKey(String className) {
		// The algo key names the cached computation for CacheManager, separately from the per-view
		// key.
		return GuaranteeReportHelper.class.getName() + "." + className + "-algokey";
	}
	
	public static String getFinanceType() {
		// Localized label for the financing type, loaded from the tmc-tda-report resources.
		return ResManager.loadKDString("融资性", "GuaranteeReportHelper_0", "tmc-tda-report", new Object[0]);
	}
	
	public static String getNoFinanceType() {
		// Localized label for the non-financing type, from the same resource project.
		return ResManager.loadKDString("非融资性", "GuaranteeReportHelper_1", "tmc-tda-report", new Object[0]);
	}

	/**
	 * 将用","分隔的多担保方式拆分为列表，忽略空项
	 * @param guaranteeway
	 * @return
	 */
	private static List<String> splitGuaranteeway(String guaranteeway) {
		// Each part between commas is trimmed and blank parts are skipped, so "a, ,b" gives [a,
		// b].
		if (EmptyUtil.isEmpty(guaranteeway)) {
			return Collections.emptyList();
		}
		String[] array = guaranteeway.split(",");
		List<String> list = new ArrayList<>(4);
		for (int i = 0; i < array.length; i++) {
			if (!array[i].trim().isEmpty()) {
				list.add(array[i].trim());
			}
		}
		return list;
	}
	
	/**
	 * Returns "" when nothing remains after splitting. Without a map it returns the input
	 * unchanged; otherwise it joins the mapped text of each code with commas.
	 */
	public static String GuaranteewayValueMapText(String guaranteeway, Map<String, String> valueMapText) {
		List<String> guaranteeways = splitGuaranteeway(guaranteeway);
		if (EmptyUtil.isEmpty(guaranteeways)) {
			return "";
		}
		if (EmptyUtil.isEmpty(valueMapText)) {
			return guaranteeway;
		}
		
		StringBuilder sb = new StringBuilder();
		for (String value : guaranteeways) {
			String text = valueMapText.get(value);
			sb.append(text).append(",");
		}
		
		return sb.deleteCharAt(sb.length() - 1).toString();
	}
	
	/**
	 * 获取担保类型参数
	 * @param paramMap
	 * @return
	 */
	public static String getFinanceType(Map<String, Object> paramMap) {
		// Each element may be "finance,xxx"; only the part before the first comma counts. Both
		// "finance,ensuretype" and "finance,mortgagetype" give "finance", while mixed or unknown
		// types give "all".
		JSONArray array = (JSONArray) paramMap.get(GuaranteeReportHelper.GUARANTEED_FINANCE_TYPE);
		if (array == null) {
			return GUARANTEED_FINANCE_TYPE_ALL;
		}
		Set<String> types = new HashSet<>(4);
		for (int i = 0; i < array.size(); i++) {
			String str = array.get(i).toString();
			if (str != null && str.contains(",")) {
				types.add(str.substring(0, str.indexOf(",")));
			} else {
				types.add(str);
			}
		}   
		if (types.size() == 1) {
			String type = types.iterator().next();
			if ("finance".equals(type) || "nofinance".equals(type)) {
				return type;
			}
		}
		return GUARANTEED_FINANCE_TYPE_ALL;
	}
	
	/**
	 * 获取抵押类型参数
	 * @param paramMap
	 * @return
	 */
	public static String getMortgagetype(Map<String, Object> paramMap) {
		// Takes the part after the first comma and ignores elements that have none; one distinct
		// mortgagetype or ensuretype is returned, and any other case gives "all".
		JSONArray array = (JSONArray) paramMap.get(GuaranteeReportHelper.GUARANTEED_FINANCE_TYPE);
		if (array == null) {
			return GUARANTEED_FINANCE_TYPE_ALL;
		}
		Set<String> types = new HashSet<>(4);
		for (int i = 0; i < array.size(); i++) {
			String str = array.get(i).toString();
			if (str != null && str.contains(",")) {
				types.add(str.substring(str.indexOf(",") + 1));
			}
		}
		if (types.size() == 1) {
			String type = types.iterator().next();
			if ("mortgagetype".equals(type) || "ensuretype".equals(type)) {
				return type;
			}
		}
		return GUARANTEED_FINANCE_TYPE_ALL;
	}
	
	private static Set<Long> getGuacontractIds(DataSet ds) {
		// Collects distinct contract ids from a copy, leaving the given set readable.
		return DecisionCommonHelper.getFieldValues(ds.copy(), "id", Long.class);
	}
	
	/**
	 * Used with "<" so that every time on the query day is included.
	 */
	private static Date queryNextDay(Date queryDate) {
		return DateUtils.getNextDay(queryDate, 1);	
	}

	/**
	 * In residual mode, begindate is replaced by the query date so that the term is measured from
	 * the query date to the end date. The term and termsort columns start empty and are filled by
	 * the map below.
	 */
	public static DataSet addTermByType(DataSet allDs, String termType, Date queryDate, Boolean isChangeToChinese) {
		if ("residual".equals(termType)) {
			String dateStr = DateUtils.formatString(queryDate, "yyyy-MM-dd HH:mm:ss");
			allDs = allDs.updateField("begindate", "to_date('" + dateStr + "', 'yyyy-MM-dd HH:mm:ss')");
		}
		allDs = allDs.addFields(new String[] {
				"''", "0"}, 
			new String[] {"term", "termsort"});
		RowMeta rowMetas = allDs.getRowMeta();
		allDs = allDs.map(new MapFunction() {
			@Override
			public RowMeta getResultRowMeta() {
				return rowMetas;
			}
			@Override
			public Object[] map(Row row) {
				List<Object> rowInfo = new ArrayList<>(10);
				for (String fieldName : rowMetas.getFieldNames()) {
					// The gap from begin to end is turned into a year/month/day string, and
					// GuaranteeTermEnum.matchExp picks the bucket that supplies the text, number
					// and sort index.
					Date begindate = row.getDate("begindate");
					Date enddate = row.getDate("enddate");
					String term = DateUtils.getDiff_ymd(begindate, enddate);
					GuaranteeTermEnum guaranteeTermEnum = GuaranteeTermEnum.matchExp(term);				
					if ("term".equals(fieldName)) {
						// isChangeToChinese chooses the bucket's localized text; otherwise its
						// number is stored in term.
						if (isChangeToChinese) {
							rowInfo.add(guaranteeTermEnum.getText().loadKDString());
						} else {
							rowInfo.add(guaranteeTermEnum.getNumber());
						}	
					} else if ("termsort".equals(fieldName)) {
						rowInfo.add(guaranteeTermEnum.getIndex());
					} else {
						rowInfo.add(row.get(fieldName));
					} 
				}
				return rowInfo.toArray();
			}
		});
		return allDs;
	}
}
