/*
 * Builds a bill-discount report of received notes: one row per organization, with discount amount,
 * interest and weighted average rate per bank category, plus an overall total. queryDataSet loads
 * discount details, tags each with a term, and sums amount, interest and two rate-weighting
 * products by organization, bank, bill type and term. filterResultDataSet then keeps the top
 * banks, folds the rest and the two non-bank bill types into fixed categories, and pivots
 * categories into bankcate_<id>_<suffix> columns. It joins these to the organization tree, rolls
 * up by level and adds total and average columns. It also stores the column layout in the query's
 * custom params, which getColumns reads back, so getColumns depends on filterResultDataSet having
 * run first.
 */
package kd.tmc.tda.report.note.data;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.olap.util.Pair;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ColumnStyle;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.util.CollectionUtils;
import kd.tmc.fbp.common.helper.AmountTransHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tda.common.helper.DraftBillDataHelper;
import kd.tmc.tda.common.helper.DraftBillUpdateFieldFunction;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsDataPlugin;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;

public class ReceiveDiscountDataListPlugin extends AbstractDecisionAnlsDataPlugin {
	/**
	 * Column names and aliases used in the DataSet expressions; BANKCATE and BANKNAME are the
	 * aliases that the raw bank category id and name are selected under.
	 */
	private static final String RECBODYBANKCATEID = "recbodybankcateid";
	private static final String RECBODYBANKCATENAME = "recbodybankcatename";
    private static final   String CUSTOMTYPE = "customtype";
    private static final   String TERM = "term";
	private static final   String BILLTYPE = "billtype";
    private static final   String DISCOUNT_DAYS = "discountdays";
    private static final   String DISCOUNT_RATE = "discountrate";
    private static final   String DISCOUNT_INTEREST = "discountinterest";
    /**
     * MOLECULE holds amount*days*rate and DENOMINATOR amount*days, so after summing, their ratio
     * is the amount-and-days weighted average discount rate.
     */
    private static final   String MOLECULE = "molecule";
    private static final   String DENOMINATOR = "denominator";
	private static final   String BANKNAME = "bankname";
	private static final   String BANKCATE = "bankcate";
	private static final   String AMOUNT = "amount";
	private static final   String ORGID = "orgid";
	private static final   int TOP = 10;
	private static final   String ROWID = "rowid";
	/**
	 * STAT and its three variants name the cross-category total columns; they start with PREFIX
	 * too, so they match the naming of the pivoted category columns.
	 */
	private static final String STAT = "bankcate_stat";
    private static final String INTEREST_STAT = "bankcate_stat_int";
	private static final String MOLECULE_STAT = "bankcate_stat_mol";
	private static final String DENOMINATOR_STAT = "bankcate_stat_den";
	private static final   String PREFIX = "bankcate_";
    /**
     * Fixed category ids given to the folded "other banks" rows, the finance-company rows and the
     * commercial-bill rows, so each gets its own pivoted column set.
     */
    private static final String OHTERBANK_ID = "0";
    private static final String FINANCE_ID = "5";
    private static final String FINCOMP_ID = "20";
	/**
	 * Suffixes of the pivoted columns: bankcate_<id>_int, _mol, _den, and the derived _avg.
	 */
	private static final String INTEREST_SUFFIX = "int";
	private static final String MOLECULE_SUFFIX = "mol";
	private static final String DENOMINATOR_SUFFIX = "den";
    private static final String AVG_SUFFIX = "avg";

	@Override
	/**
	 * 获取收款单贴现详细数据
	 */
	protected DataSet queryDataSet(ReportQueryParam queryParam) {
		// Converts the report filter into a map that supplies the organization ids, query date,
		// organization view and base currency used below.
		Map<String, Object> paramMap = transQueryParam(queryParam);//查询条件
        String dateRange = (String)queryParam.getCustomParam().get("dateRange");
        List<Long> orgIds = (List<Long>) paramMap.get("allorgids");
        Date queryDate = DecisionAnlsHelper.getQueryDate(paramMap);
        long orgViewId = ((DynamicObject) paramMap.get("orgview")).getLong("id");
        Long baseCurrency = (Long) paramMap.get("basecurrency");
        DataSet detaiData = DraftBillDataHelper.getRecBillDiscountDataSet(getClass().getName(), orgIds, queryDate, baseCurrency,orgViewId);
        
        // 根据日期与票据到期日的关系标记期限
        DataSet[] detaiDatas = DraftBillDataHelper.getDateRangeDataSet(detaiData, queryDate, null, true);

        // 添加"期限"字段
        DataSet termTypeGroupDS = detaiDatas[0].addField("''", TERM);//添加term列，''为表达式
        //日期和期限
        termTypeGroupDS = DraftBillUpdateFieldFunction.updateFields(termTypeGroupDS, new DraftBillUpdateFieldFunction[]{DraftBillUpdateFieldFunction.dateTypeUpdateFunction(queryDate, TERM)});//更新列来源
        
        //再根据查询参数分组查询展开
        if (EmptyUtil.isNoEmpty(dateRange)) {
            // Narrows rows to one customtype/term pair when the caller passed a dateRange.
            termTypeGroupDS = filterDateRange(dateRange, termTypeGroupDS);
        }
        //组织，银行类别id， 银行类别name，金额，票据类型id， 期限（04），汇票类型，贴现日期，贴现率（%），贴现利息
        DataSet result = termTypeGroupDS.select(new String[]{ORGID, RECBODYBANKCATEID + " as " + BANKCATE, RECBODYBANKCATENAME + " as " + BANKNAME, AMOUNT, CUSTOMTYPE, TERM, BILLTYPE, DISCOUNT_DAYS, DISCOUNT_RATE,DISCOUNT_INTEREST })
        	//天*利率*金额，天*金额
        		.addFields(new String[]{AMOUNT+"*"+DISCOUNT_DAYS+"*"+DISCOUNT_RATE, AMOUNT+"*"+DISCOUNT_DAYS},new String[]{MOLECULE, DENOMINATOR})
                //分组、金额/利息/分子/分母 汇总
        		.groupBy(new String[]{ORGID, BANKNAME, BANKCATE, BILLTYPE, CUSTOMTYPE,TERM }).sum(AMOUNT).sum(DISCOUNT_INTEREST).sum(MOLECULE).sum(DENOMINATOR).finish();
        // Example of the two products: a bill of 100 discounted for 30 days at 2.0 gives molecule
        // 6000 and denominator 3000; summing keeps the products additive across rows.
        return result;
	}
	/**
	 * Expects dateRange as "<customtype>_<term>"; the first part is matched against customtype and
	 * the second against term, and a value with no underscore makes the index 1 lookup throw.
	 */
	private DataSet filterDateRange(String dateRange, DataSet termTypeGroupDS){
		  String[] splitDateRange = dateRange.split("_");
		  String termType = splitDateRange[0];
		  String term = splitDateRange[1];
		  String filter = "customtype = termtypeparam and term = termparam";
		  Map<String, Object> filterParams = new HashMap<>(2);
		  filterParams.put("termtypeparam", termType);
		  filterParams.put("termparam", term);
		  termTypeGroupDS = termTypeGroupDS.filter(filter, filterParams);
		  return termTypeGroupDS;
	}

	
	/**
	 * Turns the grouped detail rows into the pivoted per-organization report and prepares the
	 * dynamic column layout.
	 */
	@Override
	/**
	 * 重写 过滤结果DataSet
	 */
	protected DataSet filterResultDataSet(DataSet result, ReportQueryParam queryParam) {
		Map<String, Object> paramMap = transQueryParam(queryParam);
        String dateRange = (String)queryParam.getCustomParam().get("dateRange");
        //再根据查询参数分组查询展开
        if (EmptyUtil.isNoEmpty(dateRange)) {
            // The grouped result still carries customtype and term, so the same range filter can
            // be applied again here.
            result = filterDateRange(dateRange, result);
        }
        
		// Splits by bill type: the first part is treated as bank rows, the second is relabelled as
		// finance company and the third as commercial bills further down.
		DataSet[] splitDataSets = result.splitByFilter(new String[] {BILLTYPE + " = '6'", BILLTYPE + " = '20'", BILLTYPE + " = '5'" }, false);
		//拆分出银行、财务公司、商业票据
        DataSet bankDataSte = splitDataSets[0];
        // The first half of the pair is kept bank by bank; the second, when present, is merged
        // into a single "other banks" category with id OHTERBANK_ID.
        Pair<DataSet, DataSet> splitDomesticDataSet = DecisionAnlsHelper.splitTopBank(bankDataSte, AMOUNT, TOP);//国内银行的top 10 
        // Ordered by amount then category id, both descending, so ties between banks resolve the
        // same way as the column sort in getCols.
        DataSet topDomesticBankAcctSet = splitDomesticDataSet.getValue0().groupBy(new String[] {ORGID, BANKNAME, BANKCATE }).sum(AMOUNT).sum(DISCOUNT_INTEREST).sum(MOLECULE).sum(DENOMINATOR).finish().orderBy(new String[] {AMOUNT + " desc", BANKCATE + " desc" });
        DataSet domesticUnionSet;
        if (splitDomesticDataSet.getValue1() != null) {// 其他银行
            DataSet otherDomesticBankAcctSet = splitDomesticDataSet.getValue1().updateFields(new String[] {BANKNAME, BANKCATE }, new String[] {ResManager.loadKDString("'其他银行'", "ReceiveBillDiscountBankQingAnlsPlugin_6", "tmc-tda-report", new Object[0]), OHTERBANK_ID}).groupBy(new String[] {ORGID, BANKNAME, BANKCATE }).sum(AMOUNT).sum(DISCOUNT_INTEREST).sum(MOLECULE).sum(DENOMINATOR).finish();
            domesticUnionSet = topDomesticBankAcctSet.union(otherDomesticBankAcctSet);
        } else {
            domesticUnionSet = topDomesticBankAcctSet;
        }
        //领域内的按组织汇总
        DataSet financeDataSet = splitDataSets[1].updateFields(new String[] {BANKNAME, BANKCATE }, new String[] {ResManager.loadKDString("'财务公司'", "ReceiveBillDiscountBankQingAnlsPlugin_4", "tmc-tda-report", new Object[0]), FINCOMP_ID}).groupBy(new String[] {ORGID, BANKNAME, BANKCATE }).sum(AMOUNT).sum(DISCOUNT_INTEREST).sum(MOLECULE).sum(DENOMINATOR).finish();
        DataSet clearingHouseSet = splitDataSets[2].updateFields(new String[] {BANKNAME, BANKCATE }, new String[] {ResManager.loadKDString("'商业票据'", "ReceiveBillDiscountBankQingAnlsPlugin_5", "tmc-tda-report", new Object[0]), FINANCE_ID}).groupBy(new String[] {ORGID, BANKNAME, BANKCATE }).sum(AMOUNT).sum(DISCOUNT_INTEREST).sum(MOLECULE).sum(DENOMINATOR).finish();
        //横版不分币别，显示转报告本位币 
        DataSet ds = domesticUnionSet.union(new DataSet[] { financeDataSet, clearingHouseSet });
        // All four summed values are converted; since molecule and denominator both carry the
        // amount as a factor, converting both leaves their ratio, the average rate, unchanged.
        ds = AmountTransHelper.dealRowOtherValue(ds, paramMap, new HashSet<String>(Arrays.asList(new String[]{AMOUNT,DISCOUNT_INTEREST,MOLECULE, DENOMINATOR})));
        //组织，银行类别id， 银行名称，按组织汇总，转报告本位币 ，分割数据 ，按银行 ，转换成多列
        DataSet copy = ds.copy();
        //分类 格式id_字段名
        Map<String, String> map = new HashMap<String, String>(){{put(AMOUNT,AMOUNT);put(DISCOUNT_INTEREST,INTEREST_SUFFIX);put(MOLECULE,MOLECULE_SUFFIX);put(DENOMINATOR,DENOMINATOR_SUFFIX);}};
        // The map pairs each source field with the suffix of its pivoted column, e.g. bank
        // category 12's interest becomes bankcate_12_int.
        DataSet afterChangeRowToColSet = DecisionAnlsHelper.ChangeRowToMultiColDataSet(ds, BANKCATE, ORGID, PREFIX,map);
        //组织
        Long orgview = ((DynamicObject) paramMap.get("orgview")).getLong("id");
        DataSet orgDateSet=TmcOrgDataHelper.getOrgDateSet(orgview);
        // Collects every pivoted column, i.e. every field starting with PREFIX; total columns do
        // not exist yet at this point.
        List<String> sumField= getSumField(afterChangeRowToColSet);//获取银行贴现 bankcate_类型id_amount, bankcate_类型id_int
        List<String> selectField = getSelectField(sumField);
        selectField.add("sortcode");
        // Collapses the pivot to one row per organization so the left join below matches at most
        // one data row per tree node; organizations without data keep null values.
        afterChangeRowToColSet=groupby(afterChangeRowToColSet, new String[]{"orgid"}, sumField);
        DataSet orgJoinSet = orgDateSet.leftJoin(afterChangeRowToColSet).on(ROWID,ORGID).select(selectField.toArray(new String[0])).finish();
        //层级汇总求和并转名称
        DataSet sumDataSet = getSumDataSetByLevel(orgJoinSet, sumField, "sortcode,orgname,mixorgname,rowid orgid");
        //原list入参，列示所有组织的合并报告数据 
        List<Long> subOrgids = (List<Long>)paramMap.get("suborgids");
        if (EmptyUtil.isEmpty(subOrgids)) {
        	subOrgids = (List<Long>)paramMap.get("allorgids");
        }
        sumDataSet = sumDataSet.filter(ROWID +" in orgidparam",Collections.singletonMap("orgidparam",subOrgids));//参数化的表达式写法
        // Totals are built only from per-category columns because sumField does not yet include
        // the STAT names; adding them first would pull bankcate_stat_int into the interest total,
        // as it also ends with "int".
        sumDataSet = sumDataSet.addFields(new String[] {
        		//金额合计、利息、分子、分母
			getTotalColExpr(sumField, AMOUNT),getTotalColExpr(sumField, INTEREST_SUFFIX),getTotalColExpr(sumField, MOLECULE_SUFFIX),getTotalColExpr(sumField, DENOMINATOR_SUFFIX)
		}, new String[] { STAT,INTEREST_STAT,MOLECULE_STAT,DENOMINATOR_STAT});//横向求出合计列数据
        sumDataSet = sumDataSet.orderBy(new String[] {"sortcode" });// 处理排序
        //过滤成员报告所有银行贴现数据都是0的
        sumDataSet = removeAllZeroRow(sumDataSet,sumField.stream().collect(Collectors.toSet()));
        // From here the total columns are also summed when the grand-total row is built.
        sumField.addAll(Arrays.asList(new String[]{STAT,INTEREST_STAT,MOLECULE_STAT,DENOMINATOR_STAT}));
        DataSet totalSet = addAllTotalDataSet(sumDataSet,sumField,"mixorgname");// 重新按银行类型求和并加入总计
        totalSet = DecisionAnlsHelper.updateValueWhenNull(totalSet,sumField);
        // 生成按银行分组的动态列
        List<AbstractReportColumn> cols = getCols(totalSet.copy(),copy);
        queryParam.getCustomParam().put("topBankMap", cols);//creatColumn时取出来用
        DataSet resultDataSet = sumDataSet.union(totalSet);
        // Average columns are added after the union, so each row, the total row included, divides
        // its own summed molecule by its own summed denominator rather than averaging averages.
        Map<String, String> interestMap = getAvgColsMap(resultDataSet.getRowMeta().getFieldNames());
        resultDataSet = resultDataSet.addFields(interestMap.values().toArray(new String[0]),interestMap.keySet().toArray(new String[0]));
		return resultDataSet;
	}
	
	/**
	 * Maps each *_mol field to a matching *_avg expression, e.g. bankcate_12_mol gives key
	 * bankcate_12_avg = bankcate_12_mol/bankcate_12_den, or 0.0 if either is null or zero; for
	 * bills of 100 for 30 days at 2.0 and 200 for 60 days at 3.0 this is 42000/15000 = 2.8.
	 * LinkedHashMap keeps field order and the first mapping wins on a duplicate key.
	 */
	private static Map<String, String> getAvgColsMap(String[] fieldNames) {
		return Arrays.stream(fieldNames).filter(fieldName -> fieldName.endsWith(MOLECULE_SUFFIX)).map(moleculeFieldName -> new Pair<>(moleculeFieldName, moleculeFieldName.replace(MOLECULE_SUFFIX,DENOMINATOR_SUFFIX))).collect(Collectors.toMap(pair -> pair.getValue0().replace(MOLECULE_SUFFIX,AVG_SUFFIX), pair -> "case when " + pair.getValue0() + " is null or " + pair.getValue1() + " is null or " + pair.getValue0() + " = 0.0 or " + pair.getValue1() + " = 0.0 then 0.0 else " + pair.getValue0() + "/" + pair.getValue1() + " end",(u1, u2) -> u1,LinkedHashMap::new));
	}
	/**
	 * Joins every column with the given suffix by "+", e.g.
	 * "bankcate_0_amount+bankcate_12_amount"; with no such column the expression is the constant
	 * "0".
	 */
	private String getTotalColExpr(List<String> sumField, String colSuffix) {
		Set<String> sumColSet = sumField.stream().filter(f -> f.endsWith(colSuffix)).collect(Collectors.toSet());
		return CollectionUtils.isNotEmpty(sumColSet) ? String.join("+", sumColSet) : "0";
	}
	/**
	 * Applies one sum per listed field because the grouping API adds aggregates one call at a
	 * time.
	 */
	private DataSet groupby(DataSet groupDataSet, String[] groupStrs, List<String> sumFields) {
		GroupbyDataSet groupbyDataSet = groupDataSet.groupBy(groupStrs);
		for (String sumField : sumFields) {
			groupbyDataSet = groupbyDataSet.sum(sumField);
		}
		return groupbyDataSet.finish();
	}
	private List<String> getSumField(DataSet result){
		List<String> sumField = new ArrayList<>(25);
		for(String fieldName : result.getRowMeta().getFieldNames()) {
			if(fieldName.startsWith(PREFIX)) {
				sumField.add(fieldName);
			}
		}
		return sumField;
	}
	/**
	 * Output fields for the organization join: the pivoted sums, display and tree fields, and a
	 * constant sumlevel of 0.
	 */
	private List<String> getSelectField(List<String> sumField){
		List<String> selectField = new ArrayList<>(30);
		selectField.addAll(sumField);
		selectField.add("mixorgname orgname");
		selectField.add("mixorgname");
		selectField.add("rowid");
		selectField.add("orgid");
		selectField.add("pid");
		selectField.add("isgroupnode");
		selectField.add("level");
		selectField.add("0 sumlevel");
		return selectField;
	}
	/**
	 * 动态生成根据银行分组的列
	 * @param totalSet
	 * @param allData 
	 * @return
	 */
	private List<AbstractReportColumn> getCols(DataSet totalSet, DataSet allData) {
		// With no total row there is nothing to rank, so no bank column groups are produced.
		if(totalSet.isEmpty()) {
			return new ArrayList<>();
		}
		Map<Long, String> bankMap = getBankColKayAndNameMap(allData);//获取 银行id，银行名
		Set<String> bankCols = getBankCols(Arrays.asList(totalSet.getRowMeta().getFieldNames()), AMOUNT);//银行类别贴现金额列 bankcate_类型id_amount
		List<AbstractReportColumn> datas = new ArrayList<>();
		//对列按金额从大到小排序，排除其他银行列
		String otherBankCateColKey = getBankcateAmountColName(OHTERBANK_ID);
		if( CollectionUtils.isNotEmpty(bankCols) ) {
			// Only the first row of the total set is read; its category amounts decide the column
			// order.
			Row totalRow = totalSet.next();
			List<Pair<String, BigDecimal>> totalRowData = new ArrayList<>(32);
			bankCols.forEach(r->{
				BigDecimal bankCateAmount = totalRow.getBigDecimal(r);
				// The other-banks column is kept out of the ranking and appended after the ranked
				// banks instead.
				if (!otherBankCateColKey.equals(r)) {//排除其他银行列
					totalRowData.add(new Pair<>(r, bankCateAmount));
				}
			});
			// Sorts by amount descending, and on equal amounts by column name descending.
			Collections.sort(totalRowData, (o1,o2) -> {
				int x = o2.getValue1().compareTo(o1.getValue1());
				if (x == 0) {//金额一样，按列名倒序
					return o2.getValue0().compareTo(o1.getValue0());
				}
				return x;
			});
			for(Pair<String, BigDecimal> colNamePair : totalRowData) {
				String colKey = colNamePair.getValue0();
				// Extracts the category id between the prefix and "_amount", e.g.
				// "bankcate_12_amount" gives "12", which keys the name map.
				String bankCateIdStr = colKey.substring(PREFIX.length(),colKey.indexOf("_"+AMOUNT));
				Long bankCateId = Long.valueOf(bankCateIdStr);
				createTargetColumnGroup(datas, colKey, bankMap.get(bankCateId),false);//创建贴现（金额/利息...）列
			}
		}
        // Fixed categories follow the ranked banks in a set order: other banks, finance company,
        // commercial bills, each only if its amount column exists.
        if (colExists(totalSet, OHTERBANK_ID)) {
            createTargetColumnGroup(datas, getBankcateAmountColName(OHTERBANK_ID), ResManager.loadKDString("其他银行", "ReceiveDiscountDataListPlugin_0", "tmc-tda-report", new Object[0]), false);
        }
		if (colExists(totalSet, FINCOMP_ID)) {
            createTargetColumnGroup(datas, getBankcateAmountColName(FINCOMP_ID), ResManager.loadKDString("财务公司", "ReceiveDiscountDataListPlugin_1", "tmc-tda-report", new Object[0]),false);
        }
        if (colExists(totalSet, FINANCE_ID)) {
            createTargetColumnGroup(datas, getBankcateAmountColName(FINANCE_ID), ResManager.loadKDString("商业票据", "ReceiveDiscountDataListPlugin_2", "tmc-tda-report", new Object[0]),false);
        }
		return datas;
	}
	/**
	 * Adds a group holding amount, interest and average-rate columns. For a bank column
	 * "bankcate_12_amount" the group key is "bankcate_12" and the children are bankcate_12_amount,
	 * bankcate_12_int and bankcate_12_avg. For the total, "bankcate_stat" gives group
	 * "bankcate_stat_total" with children bankcate_stat, bankcate_stat_int and bankcate_stat_avg,
	 * which match the total and average columns built in filterResultDataSet.
	 */
	private void createTargetColumnGroup(List<AbstractReportColumn> datas, String colKey, String groupCaption, boolean isTotalCol) {
		ReportColumnGroup reportColumnGroup = createReportColumnGroup(datas, isTotalCol?colKey + "_total":colKey.substring(0, colKey.indexOf("_"+AMOUNT)), groupCaption);
		reportColumnGroup.getChildren().add(createColumn(colKey, ResManager.loadKDString("贴现金额", "ReceiveDiscountDataListPlugin_3", "tmc-tda-report", new Object[0])));
		reportColumnGroup.getChildren().add(createColumn(isTotalCol?colKey + "_"+INTEREST_SUFFIX:colKey.replace(AMOUNT, INTEREST_SUFFIX), ResManager.loadKDString("贴现利息", "ReceiveDiscountDataListPlugin_4", "tmc-tda-report", new Object[0])));
		reportColumnGroup.getChildren().add(createColumn(isTotalCol?colKey + "_"+AVG_SUFFIX:colKey.replace(AMOUNT, AVG_SUFFIX), ResManager.loadKDString("贴现平均利率(%)", "ReceiveDiscountDataListPlugin_5", "tmc-tda-report", new Object[0])));
	}
	/**
	 * bankcate bankname 的map
	 * @param allData 
	 * @return
	 */
	private Map<Long, String> getBankColKayAndNameMap(DataSet allData) {
		// Reads each row's category id and name; a later row with the same id overwrites the
		// earlier name.
		Map<Long, String> bankMap = new HashMap<>(32);
		if(!allData.isEmpty()){
			while (allData.hasNext()) {
				Row row = allData.next();
				bankMap.put(row.getLong(BANKCATE), row.getString(BANKNAME));
			}
		}
		return bankMap;
	}
	/**
	 * Checks the pivoted amount column of a category, e.g. bankcate_20_amount, without failing
	 * when it is absent.
	 */
	private boolean colExists(DataSet dataSet, String bankCateId) {
		return dataSet.getRowMeta().getFieldIndex(PREFIX+bankCateId+"_"+AMOUNT, false) != -1;
	}
	/**
	 * Picks amount columns except the finance-company and commercial-bill ones, which getCols
	 * appends separately.
	 */
	private Set<String> getBankCols(List<String> sumField, String suffix) {
		return sumField.stream().filter(f -> f.endsWith(suffix) && !getBankcateAmountColName(FINCOMP_ID).equals(f) && !getBankcateAmountColName(FINANCE_ID).equals(f)).collect(Collectors.toSet());
	}
	private String getBankcateAmountColName(String bankCateId) {
		return PREFIX+bankCateId+"_"+AMOUNT;
	}
	/**
	 * Reuses the list that filterResultDataSet stored under "topBankMap", appends the grand-total
	 * group to that same list and adds all of it to the given columns.
	 */
	public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
		List<AbstractReportColumn> cols = (List<AbstractReportColumn>)getQueryParam().getCustomParam().get("topBankMap");
		createTargetColumnGroup(cols, "bankcate_stat", ResManager.loadKDString("票据贴现合计", "ReceiveDiscountDataListPlugin_6", "tmc-tda-report", new Object[0]),true);
		columns.addAll(cols);
		return columns;
	}
	/**
	 * Every generated data column is a right-aligned decimal with two places, shows zeros and is
	 * 100px wide.
	 */
	private ReportColumn createColumn(String fieldKey, String caption) {
		ReportColumn reportColumn = new ReportColumn();
		reportColumn.setFieldKey(fieldKey);
		reportColumn.setFieldType("decimal");
		reportColumn.setZeroShow(true);
		reportColumn.setScale(2);
		reportColumn.setCaption(new LocaleString(caption));
		reportColumn.setWidth(new LocaleString("100px"));
		ColumnStyle columnStyle = new ColumnStyle();
		columnStyle.setTextAlign("right");
		reportColumn.setStyle(columnStyle);
		return reportColumn;
	}
	/**
	 * The group is added to the list before the caller fills its children, so list order is
	 * creation order.
	 */
	private ReportColumnGroup createReportColumnGroup(List<AbstractReportColumn> columns, String fieldKey,
			String caption) {
		ReportColumnGroup reportColumnGroup = new ReportColumnGroup();
		reportColumnGroup.setFieldKey(fieldKey);
		reportColumnGroup.setCaption(new LocaleString(caption));
		reportColumnGroup.setHideSingleColumnRow(true);
		columns.add(reportColumnGroup);
		return reportColumnGroup;
	}
}
