/*
 * Builds an investment balance report per organization of a chosen org view, with one column group
 * per bank or institution category. queryDataSet loads balances, keeps the ten largest banks
 * (finorgtype 0) by amount as their own categories and folds the rest into one "other bank"
 * category, and gives finance companies, clearing houses and the remaining institutions one
 * category each. filterResultDataSet pivots those categories into bankcate_<id>amount and
 * bankcate_<id>amountrate columns. It then adds a merged offset row, per-row and grand totals and
 * rate columns. It also stores the ordered column definitions in the query's custom params under
 * topBankMap. getColumns reads that entry back, so it depends on filterResultDataSet having run
 * first for the same query param.
 */
package kd.tmc.tda.report.invest.data;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.olap.util.Pair;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ColumnStyle;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.util.CollectionUtils;
import kd.tmc.fbp.common.enums.FinOrgTypeEnum;
import kd.tmc.fbp.common.helper.AmountTransHelper;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tda.common.helper.InvestDataHelper;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsDataPlugin;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;

/**
 * 投资余额分析-投资余额报表数据处理
 */
public class InvestBankBalanceDataListPlugin extends AbstractDecisionAnlsDataPlugin {

 
    private final static String BANKNAME = "bankname"; 
    private final static String BANKCATE = "bankcate";
    private final static String AMOUNT = "amount";
    private final static String AMOUNTRATE = "amountrate";
    private final static String ISOFFSET = "isoffset";  // 是否合并抵消
    private final static String ORGID = "orgid";
    /**
     * Number of banks kept as separate categories; splitTopBank receives it together with the
     * amount field.
     */
    private final static int TOP = 10;  
    private final static String ROWID = "rowid";
    private final static String RATE = "rate";
    
    /**
     * Per-row total over every pivoted category amount column; STATRATE holds the matching
     * weighted sum, and a negative STAT decides where a row is placed and its sumlevel.
     */
    private final static String STAT = "bankcate_stat";
    private final static String STATRATE = "bankcate_statrate";
    /**
     * Pivoted column keys are prefix plus category id plus field, e.g. category 7 gives
     * bankcate_7amount and bankcate_7amountrate; getSumField selects columns by this prefix.
     */
    private final static String PREFIX = "bankcate_";  
    /**
     * Category id given to every bank outside the top ten; its column is kept out of the amount
     * ranking and placed right after the ranked banks.
     */
    private final static String OHTERBANK_ID = "0";
    /**
     * Category id given to the rows left over by the three finorgtype filters.
     */
    private final static String OHTERFINANCE_ID = "2";
    /**
     * Per-row sum of bank columns only: the ranked banks and other bank, without finance company,
     * clearing house or other financial institution columns.
     */
    private final static String BANK_SUM = "bankcate_sum";
    private final static String BANK_SUM_RATE = "bankcate_sumrate";
    @Override
    protected DataSet queryDataSet(ReportQueryParam queryParam) {
    	 // 查询参数封装
        Map<String, Object> paramMap = transQueryParam(queryParam);
        // 获取入参中所有组织id
        @SuppressWarnings("unchecked")
        List<Long> orgIds = (List<Long>) paramMap.get("allorgids");
        // 查询日期
        Date queryDate = DecisionAnlsHelper.getQueryDate(paramMap);
        // 取组织视图id
        long orgViewId = ((DynamicObject) paramMap.get("orgview")).getLong("id");
        // 取本位币币种
        Long baseCurrency = (Long) paramMap.get("basecurrency");

        DataSet ds = InvestDataHelper.getInvestBalanceDataSet(createAlgoKey(""), orgIds, queryDate, baseCurrency, orgViewId);
        String selectStr = "company orgid,finorgtype,bankcatename bankname,bankcateid bankcate,amount,frate,isoffset";
        // amountrate is amount times rate so that, once summed, dividing it by the summed amount
        // yields an amount-weighted rate; e.g. 100 at 0.03 and 300 at 0.05 give 18 / 400 = 0.045.
        ds = ds.select(selectStr).addField("amount * frate", "amountrate"); // 金额乘以收益率
        
        
        // Index 0 gets finorgtype 0 (banks), 1 gets 3 (finance company), 2 gets 1 (clearing
        // house), and index 3 is read below as the rows left over by these filters.
        DataSet[] splitDataSets = ds.splitByFilter(new String[] {"finorgtype = '0'", "finorgtype = '3'", "finorgtype = '1'"},true);
        DataSet bankDataSte = splitDataSets[0];
        // 按金额取前十银行
        Pair<DataSet, DataSet> splitDomesticDataSet = DecisionAnlsHelper.splitTopBank(bankDataSte, AMOUNT, TOP);
        
        // Top banks stay split by org, bank, category and offset flag; the descending sort only
        // orders rows inside this set.
        DataSet topDomesticBankAcctSet = splitDomesticDataSet.getValue0().groupBy(new String[] {ORGID, BANKNAME, BANKCATE,ISOFFSET})
                 .sum(AMOUNT).sum(AMOUNTRATE).finish().orderBy(new String[] {"amount desc"});
        
        DataSet domesticUnionSet = null;
         // value1 is null when no bank falls outside the top ten, and then only the top set is
         // used; otherwise the rest get a quoted localized name, since updateFields takes
         // expressions, and category 0.
         if (splitDomesticDataSet.getValue1() != null) {
	        // 除top10外的银行账户资金归集其他银行
	         DataSet otherDomesticBankAcctSet = splitDomesticDataSet.getValue1()
	                 .updateFields(new String[] {BANKNAME, BANKCATE}, 
	                         new String[] {ResManager
	                                 .loadKDString("'其他银行'", "InvestBankAmountQingAnlsPlugin_0", "tmc-tda-report", new Object[0]), OHTERBANK_ID})
	                     .groupBy(new String[] {ORGID, BANKNAME,BANKCATE,ISOFFSET}).sum(AMOUNT).sum(AMOUNTRATE).finish();
	         domesticUnionSet = topDomesticBankAcctSet.union(otherDomesticBankAcctSet);  
         }else {
        	 domesticUnionSet = topDomesticBankAcctSet;
         }
        // 财务公司
        DataSet financeDataSet = splitDataSets[1].updateFields(new String[] {BANKNAME, BANKCATE}, 
                new String[] {
                        "'" + FinOrgTypeEnum.FINCOMP.getName() + "'",
                        FinOrgTypeEnum.FINCOMP.getValue()
                }).groupBy(new String[] {ORGID, BANKNAME,BANKCATE,ISOFFSET}).sum(AMOUNT).sum(AMOUNTRATE).finish();
         
        // 清算机构
        DataSet clearingHouseSet = splitDataSets[2].updateFields(new String[] {BANKNAME, BANKCATE}, 
                new String[] {
                        "'" + FinOrgTypeEnum.CLEARINGHOUSE.getName() + "'",
                        FinOrgTypeEnum.CLEARINGHOUSE.getValue()
                }).groupBy(new String[] {ORGID, BANKNAME,BANKCATE,ISOFFSET}).sum(AMOUNT).sum(AMOUNTRATE).finish();
        
        // 其他金融机构
        DataSet otherFinorgDataSet = splitDataSets[3].updateFields(new String[] {BANKNAME, BANKCATE}, 
                new String[] {
                		ResManager
                        .loadKDString("'其他金融机构'", "InvestBankAmountQingAnlsPlugin_1", "tmc-tda-report", new Object[0]),
                        OHTERFINANCE_ID
                }).groupBy(new String[] {ORGID, BANKNAME,BANKCATE,ISOFFSET}).sum(AMOUNT).sum(AMOUNTRATE).finish();
        
        // Every part was grouped on the same keys with the same two sums, so they union column by
        // column into one row set.
        return domesticUnionSet.union(new DataSet[] {financeDataSet, clearingHouseSet,otherFinorgDataSet});
        
      
    }
    /**
     * Turns the per-category rows into one row per organization, adds the offset row, totals and
     * rates, and stores the report columns as a side effect.
     */
    @Override
    protected DataSet filterResultDataSet(DataSet ds, ReportQueryParam queryParam) {
        // 查询参数封装
        Map<String, Object> paramMap = transQueryParam(queryParam);
        ds = AmountTransHelper.dealRowOtherValue(ds, paramMap, new HashSet<>(Arrays.asList(AMOUNT, AMOUNTRATE)));
        // Pre-pivot copy still carries bankcate and bankname per row; getCols uses it to map
        // category ids to captions.
        DataSet copy = ds.copy();
        // 按银行类别多行转列
        DataSet afterChangeRowToColSet = DecisionAnlsHelper.ChangeMultRowToColDataSet(ds, BANKCATE,
        		ORGID+","+ISOFFSET, PREFIX, Arrays.asList(AMOUNT, AMOUNTRATE));
        // 取组织视图下的组织行
        Long orgview = ((DynamicObject) paramMap.get("orgview")).getLong("id");
        // Rows of the org view; their rowid is matched to orgid and they supply names, pid, level,
        // isgroupnode and sortcode.
        DataSet orgDateSet = TmcOrgDataHelper.getOrgDateSet(orgview);
        // 取所有金额相关字段
        List<String> sumField = getSumField(afterChangeRowToColSet); 
        List<String> selectField = getSelectField(sumField);
        selectField.add("sortcode");
        DynamicObjectCollection parentOrgs = (DynamicObjectCollection) queryParam.getFilter()
       		 .getFilterItem("filter_company").getValue();
        // The first entry of filter_company is taken as the parent org and left out when picking
        // offset rows.
        long parentOrgIdStr = parentOrgs.get(0).getLong("id");
        List<Long> allOrgIds = new ArrayList<>((List<Long>) paramMap.get("allorgids"));
        // The long is boxed to Long here, so this removes the org id as a value, not an index.
        allOrgIds.remove(parentOrgIdStr);
        // 选取合并抵消的数据
        DataSet offsetdataSet = afterChangeRowToColSet.copy().filter(" isoffset = '1' ");
        // When only the parent org is selected the list is empty, and offset rows of all
        // organizations are kept.
        if(CollectionUtils.isNotEmpty(allOrgIds)) {
        	offsetdataSet = offsetdataSet.where("orgid in (" + TmcBusinessBaseHelper.idListToString(allOrgIds) + ")");
        }
        // Setting every orgid to 0 collapses all offset rows into one row in the grouping below,
        // e.g. offsets 50 and 30 of two subsidiaries in one category sum to 80.
        offsetdataSet = offsetdataSet.updateField(ORGID, "0L");
        offsetdataSet = groupby(offsetdataSet, new String[] {ORGID},sumField);
        // 关联组织获取名字与层级
        DataSet offsetOrgJoinSet = offsetdataSet.leftJoin(orgDateSet.copy()).on(ORGID, ROWID).select(selectField.toArray(new String[] {})).finish();
        DataSet offsetTotalSet = getUpdataOffsetDataBySumFields(offsetOrgJoinSet,sumField);

        // 重新按组织分组求和
        afterChangeRowToColSet = groupby(afterChangeRowToColSet, new String[] {ORGID},sumField);

        // 关联组织获取名字与层级
        DataSet orgJoinSet = orgDateSet.leftJoin(afterChangeRowToColSet).on(ROWID, ORGID).select(selectField.toArray(new String[] {})).finish();
        DataSet sumDataSet = getSumDataSetByLevel(orgJoinSet,sumField,"sortcode,orgname,mixorgname,rowid orgid");
        List<Long> subOrgids = (List<Long>) paramMap.get("suborgids");
		// Without sub-org ids, the whole selected org list decides which rows are shown.
		if (EmptyUtil.isEmpty(subOrgids)) {
			subOrgids = (List<Long>) paramMap.get("allorgids");
		}
		sumDataSet = sumDataSet.filter("rowid in orgidparam",
				Collections.singletonMap("orgidparam", subOrgids));
		// The offset row is projected to the same field list so the union lines up column by
		// column.
		sumDataSet = sumDataSet.union(offsetTotalSet.select(sumDataSet.getRowMeta().getFieldNames()));

        // At this point sumField holds only pivoted category columns, so STAT covers every
        // category; with no such column the expression is the constant 0.
        Set<String> sumColSet = sumField.stream().filter(f -> f.endsWith("amount")).collect(Collectors.toSet());
        Set<String> sumRateColSet = sumField.stream().filter(f -> f.endsWith("amountrate")).collect(Collectors.toSet());
        // 求和列：各类型总额
        sumDataSet = sumDataSet.addFields(new String[] {
        		CollectionUtils.isNotEmpty(sumColSet)?String.join("+", sumColSet):"0",
        				CollectionUtils.isNotEmpty(sumRateColSet)?String.join("+", sumRateColSet):"0",
        }, new String[] {
        		STAT,
        		STATRATE,
         
        });  
        // 拆分正常行与合计为负的行
		DataSet[] splitDataStes = sumDataSet.splitByFilter(new String[] { 
				String.format(" orgid != %s and " + STAT + " > 0", "0L"), 
				" " + STAT + " != null and " + STAT + " < 0 " }, false);
		// Org rows with a positive total come first in sortcode order, then rows with a negative
		// total; rows matching neither filter, such as a total of exactly 0 or orgid 0 with a
		// positive total, are in neither part and drop out.
		sumDataSet = splitDataStes[0].orderBy(new String[] {"sortcode"}).union(splitDataStes[1]);
        
     // 求和银行类型总计列集合
        Set<String> bankCols =  getBankCols(sumField,"amount");
        // getBankCols leaves out finance company, clearing house and other financial institution
        // columns, so these sums cover banks only.
        Set<String> bankRateCols =  getBankCols(sumField,"amountrate");
        sumDataSet =  sumDataSet.addFields(new String[] {
        	CollectionUtils.isNotEmpty(bankCols)?String.join("+", bankCols):"0",
        	CollectionUtils.isNotEmpty(bankRateCols)?String.join("+", bankRateCols):"0",
        }, new String[] {
        		BANK_SUM,
        		BANK_SUM_RATE,
        }); 
        // The new total columns join sumField so the grand total, null handling and rate
        // computation cover them as well.
        sumField.addAll(Arrays.asList(BANK_SUM,BANK_SUM_RATE,STAT,STATRATE));
        // 汇总列名称，“合计”
        DataSet totalSet = addAllTotalDataSet(sumDataSet, sumField, "mixorgname");  

        // 空值处理
        totalSet = DecisionAnlsHelper.updateValueWhenNull(totalSet, sumField);
        // 组装银行列
        List<AbstractReportColumn> cols = getCols(totalSet.copy(),copy);
        // Stored for getColumns, which reads this entry back.
        queryParam.getCustomParam().put("topBankMap", cols);
        DataSet resultDataSet = sumDataSet.union(totalSet);
       // 合计为负的行sumlevel改为3
        resultDataSet = resultDataSet.updateField("sumlevel", " case when " + STAT + " != null and " + STAT + " < 0 then 3 else sumlevel end " );
        List<String> showColName = new ArrayList<>(sumField);
        // 计算收益率列
        resultDataSet = setRateColData(showColName,resultDataSet);
        return resultDataSet;
    }
	/**
	 * Labels the merged offset row, sets sumlevel 0 and isgroupnode '0', and negates the amounts
	 * and weighted sums of categories 1 and 3; each negation runs only if the pivot created that
	 * column, so no missing field is referenced.
	 */
	private DataSet getUpdataOffsetDataBySumFields(DataSet offsetOrgJoinSet, List<String> sumField) {
		DataSet offsetTotalSet = offsetOrgJoinSet.updateFields(new String[] { "mixorgname", "sumlevel", "isgroupnode" },
				new String[] {
						ResManager.loadKDString("'合并抵消'", "CashBankDataListPlugin_1", "tmc-tda-report", new Object[0]),
						"0", "'0'" });
		// 类别1的抵消金额取反
        if(sumField.contains("bankcate_1amount")) {
            offsetTotalSet = offsetTotalSet.updateFields(new String[] {"bankcate_1amount", "bankcate_1amountrate"}, 
                    new String[] {"bankcate_1amount * (-1)", "bankcate_1amountrate * (-1)"});
        }
        // 类别3的抵消金额取反
        if(sumField.contains("bankcate_3amount")) {
            offsetTotalSet = offsetTotalSet.updateFields(new String[] {"bankcate_3amount", "bankcate_3amountrate"}, 
                    new String[] {"bankcate_3amount * (-1)", "bankcate_3amountrate * (-1)"});
        }
		return offsetTotalSet;
	}
    
    /**
     * Groups by the given keys and sums each listed field, keeping its name, so callers can reuse
     * sumField after grouping.
     */
    private DataSet groupby(DataSet groupDataSet, String[] groupStrs, List<String> sumFields) {
        GroupbyDataSet groupbyDataSet = groupDataSet.groupBy(groupStrs);  
        for (String sumField : sumFields) {
            groupbyDataSet = groupbyDataSet.sum(sumField);
        }
        return groupbyDataSet.finish();
    }

    /**
     * 获取以bankcate_开头的字段名
     */
    private List<String> getSumField(DataSet result) {
        List<String> sumField = new ArrayList<>(25);
        for (String fieldName : result.getRowMeta().getFieldNames()) {
            // Both amount and amountrate category columns match; the total columns share the
            // prefix but are added only after the single call.
            if(fieldName.startsWith(PREFIX)) {
            	sumField.add(fieldName);
            }
        }
        return sumField;
    }
    /**
     * 获取具体字段值并新增一些默认属性
     */
    private List<String> getSelectField(List<String> sumField) {
        List<String> selectField = new ArrayList<>(30);
        selectField.addAll(sumField);
        // mixorgname is selected twice, once renamed to orgname and once under its own name.
        selectField.add("mixorgname orgname");
        selectField.add("mixorgname");
        selectField.add("rowid");
        selectField.add("orgid");
        selectField.add("pid");
        selectField.add("isgroupnode");
        selectField.add("level");
        // Every joined row starts at sumlevel 0; rows with a negative total move to 3 later.
        selectField.add("0 sumlevel");
        
        return selectField;
    }
    /**
     * 按合计金额降序组装银行列
     */
    private List<AbstractReportColumn> getCols(DataSet totalSet, DataSet allData) {
    	// With no total row there is nothing to rank, so no category columns are built and
    	// getColumns adds only the overall group.
    	if(totalSet.isEmpty()) {
    		return new ArrayList<>();
    	}
		Map<Long, String> bankMap = getBankColKayAndNameMap(allData);
		Set<String> bankCols = getBankCols(Arrays.asList(totalSet.getRowMeta().getFieldNames()), "amount");
    	List<AbstractReportColumn> datas = new ArrayList<>();
    	String otherBankCateColKey = getBankcateAmountColName(OHTERBANK_ID);
    	if(CollectionUtils.isNotEmpty(bankCols)) {
    		// Only the first row of the total set decides the order of the ranked bank columns.
    		Row totalRow = totalSet.next();
    		List<Pair<String, BigDecimal>> totalRowData = new ArrayList<>(32);
    		bankCols.forEach(r -> {
    			BigDecimal bankCateAmount = totalRow.getBigDecimal(r);
    			if(!otherBankCateColKey.equals(r)) {
    				totalRowData.add(new Pair<>(r, bankCateAmount));
    			}
			});
    		// Descending by total amount, e.g. totals 500, 900 and 200 order the columns 900, 500,
    		// 200.
    		Collections.sort(totalRowData,(o1,o2) -> o2.getValue1().compareTo(o1.getValue1()));
    		for (Pair<String, BigDecimal> colNamePair : totalRowData) {
        		String colKey = colNamePair.getValue0();
        		// The category id sits between the prefix and amount, e.g. bankcate_12amount
        		// yields 12, which is also the key into bankMap.
        		String substring = colKey.substring("bankcate_".length(),colKey.indexOf("amount"));
        		Long bankCateId = Long.valueOf(substring);
        		if(!FinOrgTypeEnum.CLEARINGHOUSE.getValue().equals(substring)) {
        			datas.add(getReportCol(bankMap.get(bankCateId), colKey, true));
        		}
			}
    	}
    	// Fixed order after the ranked banks: other bank, bank subtotal, finance company, clearing
    	// house, other financial institutions; category columns appear only if the pivot created
    	// them, the subtotal always does.
    	if(colExists(totalSet,OHTERBANK_ID)) {
    		datas.add(getReportCol(ResManager
                    .loadKDString("其他银行", "CashBankDataListPlugin_2", "tmc-tda-report", new Object[0]), getBankcateAmountColName(OHTERBANK_ID), true));
    	}
    	datas.add(getReportCol(ResManager
                .loadKDString("银行小计", "InvestBankBalanceDataListPlugin_2", "tmc-tda-report", new Object[0]), BANK_SUM, true));
    	if(colExists(totalSet,FinOrgTypeEnum.FINCOMP.getValue())) {
    		datas.add(getReportCol(FinOrgTypeEnum.FINCOMP.getName(), getBankcateAmountColName(FinOrgTypeEnum.FINCOMP.getValue()), true));
    	}
    	if(colExists(totalSet,FinOrgTypeEnum.CLEARINGHOUSE.getValue())) {
    		datas.add(getReportCol(FinOrgTypeEnum.CLEARINGHOUSE.getName(), getBankcateAmountColName(FinOrgTypeEnum.CLEARINGHOUSE.getValue()), true));
    	}
    	if(colExists(totalSet,OHTERFINANCE_ID)) {
    		datas.add(getReportCol(ResManager
                    .loadKDString("其他金融机构", "InvestBankBalanceDataListPlugin_1", "tmc-tda-report", new Object[0]), getBankcateAmountColName(OHTERFINANCE_ID), true));
    	}
    	
    	return datas;
	}
    
    /**
     * If one category id comes with several names, the last row read wins.
     */
    private Map<Long, String> getBankColKayAndNameMap(DataSet allData) {
    	Map<Long, String> bankMap = new HashMap<>(32);
    	if(!allData.isEmpty()) {
    		while (allData.hasNext()) {
				Row row = allData.next();
				bankMap.put(row.getLong(BANKCATE), row.getString(BANKNAME));
			}
    	}
    	return bankMap;
    }

    /**
     * True when the pivot produced an amount column for this category id.
     */
    private boolean colExists(DataSet dataSet,String bankCateId) {
    	return dataSet.getRowMeta().getFieldIndex(PREFIX + bankCateId + AMOUNT, false)!=-1;
    }

	/**
	 * A group column gets a caption with a balance child keyed colKey and a rate child keyed
	 * colKey plus rate, the names setRateColData fills; otherwise a single captioned column is
	 * built.
	 */
	private AbstractReportColumn getReportCol(String catpion, String colKey,boolean isGroupCol) {
		ColumnStyle columnStyle = new ColumnStyle(); 
		columnStyle.setTextAlign("right");
		AbstractReportColumn result;
		if (isGroupCol) {
			ReportColumnGroup newColGroup = new ReportColumnGroup();
			newColGroup.setFieldKey( colKey+ "Group");
			newColGroup.setCaption(new LocaleString(catpion));

			ReportColumn newCol = new ReportColumn();
			newCol.setFieldKey(colKey);
			newCol.setFieldType("text");
			newCol.setCaption(new LocaleString(
					ResManager.loadKDString("余额", "CashBankDataListPlugin_4", "tmc-tda-report", new Object[0])));
			newCol.setStyle(columnStyle);
			// Only the balances of categories 0 and 2 (other bank and other financial
			// institutions) are hyperlinked.
			if("bankcate_0amount".equals(colKey) || "bankcate_2amount".equals(colKey)) {
				newCol.setHyperlink(true);
			}
		

			ReportColumn newColRate = new ReportColumn();
			newColRate.setFieldKey(colKey + RATE);
			newColRate.setFieldType("text");
			newColRate.setCaption(new LocaleString(
					ResManager.loadKDString("预计收益率", "InvestByBalanceDataPlugin_2", "tmc-tda-report", new Object[0])));

			List<AbstractReportColumn> children = newColGroup.getChildren();
			children.add(newCol);
			children.add(newColRate);
			newColRate.setStyle(columnStyle);
			result = newColGroup;
		} else {
			ReportColumn newCol = new ReportColumn();
			newCol.setFieldKey(colKey);
			newCol.setFieldType("text");
			newCol.setCaption(new LocaleString(catpion));
			newCol.setStyle(columnStyle);
			result =  newCol;
		}
		return result;
	}
	/**
	 * For each column not ending in rate, divides the column named col plus rate by col and stores
	 * it under that rate name, turning a weighted sum into an average rate, e.g. 7 over 200 gives
	 * 0.035.
	 */
	private DataSet setRateColData(List<String> showColName, DataSet showData) {
		for (String col : showColName) {
            if (col.endsWith(RATE)) {
                continue;
            }
            showData = showData.addField(getCaseWhenSql(col + RATE, col), col + RATE);
        }
		return showData;
	}
	private String getCaseWhenSql(String dividend, String divisor) {
		// Yields 0 when the divisor is null or 0, so an empty category shows a zero rate instead
		// of being divided.
		return String.format(" case when (%s is null or %s = 0) then 0 else (%s) end ", divisor, divisor,
				dividend + "/" + divisor);
	}
   private Set<String> getBankCols(List<String> sumField,String suffix) {
	   // startsWith on the amount name also drops the matching amountrate column, since
	   // bankcate_<id>amountrate begins with bankcate_<id>amount.
	   return sumField.stream().filter(f -> f.endsWith(suffix) 
			   && !f.startsWith(getBankcateAmountColName(FinOrgTypeEnum.FINCOMP.getValue()))
			   && !f.startsWith(getBankcateAmountColName(FinOrgTypeEnum.CLEARINGHOUSE.getValue()))
			   && !f.startsWith(getBankcateAmountColName(OHTERFINANCE_ID)))
       		   .collect(Collectors.toSet());
   }
   private String getBankcateAmountColName(String bankCateId) {
	   return PREFIX + bankCateId + AMOUNT;
   }
    /**
     * Appends the category columns from topBankMap, then one overall group bound to bankcate_stat
     * and bankcate_statrate; it must run after filterResultDataSet has stored that entry for the
     * same query param.
     */
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {

    	@SuppressWarnings("unchecked")
		List<AbstractReportColumn> cols = (List<AbstractReportColumn>)this.getQueryParam().getCustomParam().get("topBankMap");
    	columns.addAll(cols);
    	ColumnStyle columnStyle = new ColumnStyle(); 
		columnStyle.setTextAlign("right");
		  // 合计
        ReportColumnGroup newColGroup = new ReportColumnGroup();
        newColGroup.setFieldKey("sumGroup");
        newColGroup.setCaption(new LocaleString(
        		ResManager.loadKDString("合计", "InvestBankBalanceDataListPlugin_0", "tmc-tda-report", new Object[0])));

		ReportColumn newCol = new ReportColumn();
		newCol.setFieldKey(STAT);
		newCol.setFieldType("text");
		newCol.setCaption(new LocaleString(
				ResManager.loadKDString("余额", "CashBankDataListPlugin_4", "tmc-tda-report", new Object[0])));
		newCol.setStyle(columnStyle);

		ReportColumn newColRate = new ReportColumn();
		newColRate.setFieldKey(STATRATE);
		newColRate.setFieldType("text");
		newColRate.setCaption(new LocaleString(
				ResManager.loadKDString("预计收益率", "InvestByBalanceDataPlugin_2", "tmc-tda-report", new Object[0])));

		List<AbstractReportColumn> children = newColGroup.getChildren();
		  newColRate.setStyle(columnStyle);
		children.add(newCol);
		children.add(newColRate);
        columns.add(newColGroup);
        return columns;
    }


}
