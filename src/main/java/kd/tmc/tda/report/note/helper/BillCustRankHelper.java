/*
 * Builds the deliverer ranking columns of a bill report. splitTopDeliver separates the rows of the
 * deliverers with the largest summed amount from all other rows. getSumField and getSelectField
 * pick the per-deliverer amount fields, named deliver_<id>amount, together with the org-tree
 * fields, and groupby sums them. getCols reads one total row and orders those columns by total,
 * largest first, with the deliver_0amount column for all other deliverers placed last.
 * getBillCustRankColumns then appends them and a closing total column.
 */
package kd.tmc.tda.report.note.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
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
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ColumnStyle;
import kd.bos.entity.report.ReportColumn;
import kd.bos.util.CollectionUtils;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;

public class BillCustRankHelper {

	/**
	 * A per-deliverer amount column is named PREFIX + id + AMOUNT, and id 0 marks the column that
	 * pools the other deliverers.
	 */
	private final static String DELIVERNAME = "delivername";
	private final static String DELIVERID = "deliver";
	private final static String PREFIX = "deliver_";
	private final static String ROWID = "rowid";
	private final static String ORGID = "orgid";
	private final static String AMOUNT = "amount";
	private final static String OHTERDELIVER_ID = "0";
	private final static String STAT = "bankcate_stat";

	
	/**
	 * The first element of the pair holds the top deliverers' rows and the second holds the other
	 * data set the split returns. If no deliverer qualifies, the pair is ds and an empty data set
	 * with ds's columns.
	 */
	public static Pair<DataSet, DataSet> splitTopDeliver(DataSet ds, String amount, int top) {
		Set<String> topDeliverSet = new HashSet<>(16);
		// Ranks only ids above 0, grouped by id and name, with the largest sum first and the name
		// breaking ties. The copy leaves ds unread for the split below.
		DataSet topDeliverDataSet = ds.copy().filter(DELIVERID + " > 0").select(new String[]{DELIVERID, DELIVERNAME, amount}).groupBy(new String[]{DELIVERID, DELIVERNAME}).sum(amount).finish()
							.orderBy(new String[]{ amount + " desc", DELIVERNAME }).top(top);
		while (topDeliverDataSet.hasNext()) {
			Row row = topDeliverDataSet.next();
			// Ids go into a set, so an id that appears under two names counts once, and fewer than
			// top ids may remain.
			topDeliverSet.add(row.getLong(0).toString());
		}
		if(!topDeliverSet.isEmpty()) {
			String topFilter = DELIVERID + " in (" + String.join(",", topDeliverSet) + ")";
			DataSet[] splitTopDataSet = ds.splitByFilter(new String[]{ topFilter }, true);
			if(splitTopDataSet != null && splitTopDataSet.length > 1) {
				return new Pair<>(splitTopDataSet[0], splitTopDataSet[1]);
			}
			// When the split yields fewer than two data sets, the whole input is returned with an
			// empty rest.
			return new Pair<>(ds, DecisionAnlsHelper.createEmptyDataSet(ds.getRowMeta().getFieldNames(), ds.getRowMeta().getDataTypes()));
		}
		return new Pair<>(ds, DecisionAnlsHelper.createEmptyDataSet(ds.getRowMeta().getFieldNames(), ds.getRowMeta().getDataTypes()));
	}

	/**
	 * Keeps the fields starting with deliver_, in the data set's field order, for example
	 * deliver_15amount.
	 */
	public static List<String> getSumField(DataSet result) {
		List<String> sumField = new ArrayList<>(25);
		for (String fieldName : result.getRowMeta().getFieldNames()) {
			if(fieldName.startsWith(PREFIX)) {
				sumField.add(fieldName);
			}
		}
		return sumField;
	}

	/**
	 * Puts the per-deliverer sums first, then the org name twice (once aliased orgname), the tree
	 * fields and a constant sumlevel of 0.
	 */
	public static List<String> getSelectField(List<String> sumField) {
		List<String> selectField = new ArrayList<>(30);
		selectField.addAll(sumField);
		selectField.add("mixorgname orgname");
		selectField.add("mixorgname");
		selectField.add(ROWID);
		selectField.add(ORGID);
		selectField.add("pid");
		selectField.add("isgroupnode");
		selectField.add("level");
		selectField.add("0 sumlevel");
		return selectField;
	}

    /**
     * Sums each listed field per group. With an empty list, the result holds only the distinct
     * group keys.
     */
    public static DataSet groupby(DataSet groupDataSet, String[] groupStrs, List<String> sumFields) {
        GroupbyDataSet groupbyDataSet = groupDataSet.groupBy(groupStrs);
        for (String sumField : sumFields) {
            groupbyDataSet = groupbyDataSet.sum(sumField);
        }
        return  groupbyDataSet.finish();
    }


	/**
	 * Returns no columns for an empty total set. Otherwise it takes the next row of totalSet as
	 * the totals and reads allData to the end to caption each column.
	 */
	public static List<AbstractReportColumn> getCols(DataSet totalSet, DataSet allData) {
		if(totalSet.isEmpty()) {
			return new ArrayList<>();
		}
		Map<Long, String> deliverMap = getDeliverColKayAndNameMap(allData);
		//获取全部出票人金额sum列（不含其他）
		Set<String> deliverCols = getDeliverCols(Arrays.asList(totalSet.getRowMeta().getFieldNames()), AMOUNT);
		List<AbstractReportColumn> datas = new ArrayList<>();
		String otherDeliverCateColKey = getDeliverAmountColName(OHTERDELIVER_ID);
		if(CollectionUtils.isNotEmpty(deliverCols)) {
			Row totalRow = totalSet.next();
			List<Pair<String, BigDecimal>> totalRowData = new ArrayList<>(32);
			deliverCols.forEach((r) -> {
				BigDecimal bankCateAmount = totalRow.getBigDecimal(r);
				if (!otherDeliverCateColKey.equals(r)) {
					totalRowData.add(new Pair<>(r, bankCateAmount));
				}
			});
			// Sorts descending by total. The sort is stable, so equal totals keep the set's
			// iteration order, which is not fixed.
			Collections.sort(totalRowData, (o1,o2) -> o2.getValue1().compareTo(o1.getValue1()));
			for (Pair<String, BigDecimal> colNamePair : totalRowData) {
				String colKey = colNamePair.getValue0();
				// Cuts out the id between the prefix and the suffix, so deliver_123amount gives
				// 123. An id that is absent from allData gets a null caption.
				String substring = colKey.substring(PREFIX.length(), colKey.indexOf(AMOUNT));
				Long bankCateId = Long.valueOf(substring);
				datas.add(getReportCol(deliverMap.get(bankCateId), colKey));
			}
		}
		// The others column, when present, always goes last, whatever its total.
		if(colExists(totalSet, OHTERDELIVER_ID)) {
			datas.add(getReportCol(ResManager.loadKDString("其他", "BillBalanceCustRankDataListPlugin_1", "tmc-tda-report"), getDeliverAmountColName(OHTERDELIVER_ID)));
		}
		return datas;
	}

	/**
	 * When an id repeats, the name from the last row wins.
	 */
	private static Map<Long, String> getDeliverColKayAndNameMap(DataSet allData) {
		Map<Long, String> deliverMap = new HashMap<>(32);
		if(!allData.isEmpty()) {
			while (allData.hasNext()) {
				Row row = allData.next();
				deliverMap.put(row.getLong(DELIVERID), row.getString(DELIVERNAME));
			}
		}
		return deliverMap;
	}


	/**
	 * Keeps the names ending in the suffix, except deliver_0amount, in an unordered set.
	 */
	private static Set<String> getDeliverCols(List<String> sumField, String suffix) {
		return sumField.stream().filter((f) -> f.endsWith(suffix) && !(getDeliverAmountColName(OHTERDELIVER_ID).equals(f)))
				.collect(Collectors.toSet());
	}

	private static String getDeliverAmountColName(String deliverId) {
		return  PREFIX + deliverId + AMOUNT ;
	}

	private static AbstractReportColumn getReportCol(String catpion, String colKey) {
		ColumnStyle columnStyle = new ColumnStyle();
		columnStyle.setTextAlign("right");

		ReportColumn newCol = new ReportColumn();
		newCol.setFieldKey(colKey);
		newCol.setFieldType("decimal");
		newCol.setZeroShow(true);
		newCol.setScale(2);
		newCol.setCaption(new LocaleString(catpion));
		newCol.setStyle(columnStyle);
		AbstractReportColumn result = newCol;
		return result;
	}

	private static boolean colExists(DataSet dataSet, String deliverId) {
		// A field index of -1 means the column is absent.
		return dataSet.getRowMeta().getFieldIndex(getDeliverAmountColName(deliverId), false) != -1;
	}

	
    /**
     * Appends the given columns to the caller's list in place, then adds a total column keyed
     * bankcate_stat, and returns that same list.
     */
    public static List<AbstractReportColumn> getBillCustRankColumns(List<AbstractReportColumn> columns, List<AbstractReportColumn> cols) {
        columns.addAll(cols);
        ReportColumn newCol = new ReportColumn();
        newCol.setFieldKey(STAT);
        newCol.setFieldType("decimal");
        newCol.setZeroShow(true);
        newCol.setScale(2);
        newCol.setCaption(new LocaleString(ResManager.loadKDString("合计", "BillBalanceCustRankDataListPlugin_2", "tmc-tda-report")));
        columns.add(newCol);
        return columns;
    }

}
