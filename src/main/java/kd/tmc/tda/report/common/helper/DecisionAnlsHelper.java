/*
 * Static helpers that build, reshape and aggregate kd.bos.algo DataSets for treasury decision
 * reports. Tree-shaped org data is rolled up from the deepest level to the root. Rows can be
 * pivoted into per-value columns, total rows appended and empty tree nodes pruned. Bank accounts
 * and credit lines are split into top-N banks and the rest. Dormant accounts are found by counting
 * trades inside a window read from the dormant setting table, and report query parameters are
 * enriched with org, sub-org and base currency filter items. Most methods copy their input DataSet
 * before reading it, because iterating a DataSet consumes it.
 */
package kd.tmc.tda.report.common.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.FilterFunction;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Input;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowMetaFactory;
import kd.bos.algo.datatype.DateType;
import kd.bos.algo.datatype.TimestampType;
import kd.bos.algo.input.CollectionInput;
import kd.bos.algo.olap.util.Pair;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.tmc.fbp.common.constant.DBRouteConst;
import kd.tmc.fbp.common.enums.BankAcctStatusEnum;
import kd.tmc.fbp.common.enums.FinOrgTypeEnum;
import kd.tmc.fbp.common.enums.RptDateRangeEnum;
import kd.tmc.fbp.common.helper.AmountTransHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tda.common.enums.AcctDisplayByBankTypeEnum;
import kd.tmc.tda.common.helper.DecisionCommonHelper;
import kd.tmc.tda.report.bankacct.helper.BankAcctHelper;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsQingDataPlugin;

public class DecisionAnlsHelper {

    private static final Log logger = LogFactory.getLog(AbstractDecisionAnlsQingDataPlugin.class);
    /**
     * Column that marks row kind: 0 for ordinary rows (see getSelectField) and 2 for the total
     * rows built by addAllTotalDataSet, which sums only rows where it is 0.
     */
    protected static String sumField = "sumlevel";

    /**
     * Key under which dormantSettingFilter keeps the raw trade-count column of the first setting
     * row.
     */
    public static final String FTRADECOUNT_MAP = "FTRADECOUNT_MAP";
    /**
     * Key under which dormantSettingFilter keeps the raw date-range column of the first setting
     * row.
     */
    public static final String FDATARANGE_MAP = "FDATARANGE_MAP";

    /**
     * Returns the eight fixed tree columns followed by the caller's fields in their given order;
     * for example ["amt"] gives nine entries with "amt" at index 8. "0 sumlevel" is an expression
     * that yields a constant 0 column named sumlevel, so every selected row counts as a detail
     * row.
     */
    public static String[] getSelectField(List<String> sumField) {
        String[] fieldArray = new String[sumField.size() + 8];
        fieldArray[0] = "mixorgname";
        fieldArray[1] = "rowid";
        fieldArray[2] = "orgid";
        fieldArray[3] = "pid";
        fieldArray[4] = "isgroupnode";
        fieldArray[5] = "level";
        fieldArray[6] = "0 sumlevel";
        fieldArray[7] = "sortcode";
        int i = 8;
        for (String s : sumField) {
            fieldArray[i] = s;
            i++;
        }
        return fieldArray;
    }

    public static boolean checkEmptyAndClose(DataSet ds) {
        // A null DataSet counts as empty; otherwise the set is closed in the finally block even if
        // isEmpty throws, so it cannot be used afterwards.
        if (ds == null) return true;
        try {
            return ds.isEmpty();
        } finally {
            ds.close();
        }
    }

    /**
     * 读取数据集中指定字段的值，读取后关闭数据集
     *
     * @param topBankDs 前几大银行数据集
     * @param fieldName 银行名称字段
     * @return 银行名称集合
     */
    public static Set<String> getTopBanks(DataSet topBankDs, String fieldName) {
        // Duplicate names collapse in the set, and the DataSet is closed even when reading a row
        // fails.
        Set<String> topBanks = new HashSet<>(16);
        try {
            while (topBankDs.hasNext()) {
                Row row = topBankDs.next();
                topBanks.add(row.getString(fieldName));
            }
        } finally {
            topBankDs.close();
        }
        return topBanks;
    }

    public static FilterFunction buildContainFilter(Set<String> topBanks, String fieldName) {
        // Keeps rows whose name column holds one of the given banks; rows with a null or empty
        // name never match.
        return new FilterFunction() {
            @Override
            public boolean test(Row row) {
                return DecisionAnlsHelper.testContains(row, topBanks, fieldName);
            }
        };
    }

    public static FilterFunction buildOtherFilter(Set<String> topBanks, String fieldName) {
        // Complement of buildContainFilter, so rows with a null or empty name land here among the
        // other banks.
        return new FilterFunction() {
            @Override
            public boolean test(Row row) {
                return !DecisionAnlsHelper.testContains(row, topBanks, fieldName);
            }
        };
    }

    private static boolean testContains(Row row, Set<String> topBanks, String field) {
        String bankName = row.getString(field);
        if (bankName == null || bankName.isEmpty()) {
            return false;
        } else {
            return topBanks.contains(bankName);
        }
    }


    /**
     * 创建一行数据集
     *
     * @param className  定义dataset数据集的类名
     * @param fieldNames dataset列名
     * @param values     dataset数据值
     * @param dataTypes  dataset数据类型
     * @return dataset数据集
     */
    public static DataSet createRow(String className, String[] fieldNames, DataType[] dataTypes,
                                    Collection<Object[]> values) {
        // Builds an in-memory DataSet with one row per array; each array must follow the order of
        // fieldNames and dataTypes.
        RowMeta rowMeta = RowMetaFactory.createRowMeta(fieldNames, dataTypes);
        CollectionInput inputs = new CollectionInput(rowMeta, values);
        return Algo.create(className).createDataSet(new Input[]{inputs});
    }

    /**
     * 创建一行数据集，默认值为"0"，日期类型为当前日期
     *
     * @param fieldNames dataset列名
     * @return dataset 数据集
     */
    public static DataSet createRowByDefault(String[] fieldNames, DataType[] dataTypes) {
        // Produces a single row. Date and timestamp columns get the current time and every other
        // column gets "0" converted to its type. The loop walks dataTypes, so dataTypes must be no
        // longer than fieldNames.
        Collection<Object[]> collection = new ArrayList<>(2);
        Object[] objects = new Object[fieldNames.length];
        int i = 0;
        for (DataType dataType : dataTypes) {
            if ((dataType instanceof DateType) || (dataType instanceof TimestampType)) {
                objects[i++] = DataType.convertValue(dataType, new Date());
            } else {
                objects[i++] = DataType.convertValue(dataType, "0");
            }
        }
        collection.add(objects);
        return createRow("CreateRowByDefault", fieldNames, dataTypes, collection);
    }

    /**
     * 创建缺失的行，并绑定到主数据集
     *
     * @param dataSet    主数据集
     * @param typeName   类型字段
     * @param typeValues 应存在的类型值
     * @param index      类型值在行中的位置
     * @param supplier   缺失行的默认值
     * @return 绑定缺失数据行后的数据集
     */
    public static DataSet creatAbsentRow(DataSet dataSet, String typeName, List<String> typeValues, int index, Supplier supplier) {
        // The new rows reuse this field layout, so the union below joins two sets with matching
        // columns.
        RowMeta rowMeta = dataSet.getRowMeta();
        List<String> typeValuesClone = new ArrayList<>(typeValues);
        List<String> exists = new ArrayList<>(typeValuesClone.size());
        Collection<Object[]> collection = new ArrayList<>();
        // Reads a copy so that the caller's dataSet is still unread when it is returned or
        // unioned.
        DataSet copy = dataSet.copy();
        for (Iterator<Row> iterator = copy.iterator(); iterator.hasNext(); ) {
            Row row = iterator.next();
            String type = row.getString(typeName);
            exists.add(type);
        }
        // Leaves only the expected type values that no row carries. For example, expected [A, B,
        // C] with rows holding A leaves [B, C], and two default rows are appended.
        typeValuesClone.removeAll(exists);
        DataSet resultSet = dataSet;
        if (CollectionUtils.isNotEmpty(typeValuesClone)) {
            for (String absent : typeValuesClone) {
                // The supplier must return a fresh Object[] on every call, sized to the row meta,
                // because the array is changed in place and kept in the collection.
                Object[] value = (Object[]) supplier.get();
                value[index] = absent;
                collection.add(value);
            }
            DataSet createRow = DecisionAnlsHelper.createRow("creatAbsentRow",
                    rowMeta.getFieldNames(), rowMeta.getDataTypes(), collection);
            resultSet = resultSet.union(createRow);
        }
        return resultSet;
    }

    /**
     * 根据树/树形表构建的根据条件汇总的DataSet
     *
     * @param treeData     数据源
     * @param sumFields    条件汇总得列名,
     * @param customFields 自定义字段，保持不变的字段
     * @return 汇总后的数据集
     */
    public static DataSet getSumDataSetByLevel(DataSet treeData, List<String> sumFields, String customFields) {
        // Levels are handled deepest first, so by the time a level's rows are summed into their
        // parents they already include their own descendants.
        Set<Integer> levels = getLevels(treeData.copy());
        List<Integer> levelList = levels.stream().sorted(Comparator.reverseOrder()).collect(Collectors.toList());
        for (Integer level : levelList) {
            // Level 1 rows have no parent to add into, so they are skipped.
            if (level == 1) {
                continue;
            }
            String filter = "level=" + level;
            String sumFieldSts = getSumFields(sumFields, false, customFields);
            // Sums the rows of this level per pid into p-prefixed columns. For sum field amt, each
            // child's amt becomes pamt and is then summed per parent.
            GroupbyDataSet groupbyDataSet = treeData.copy().filter(filter).select(sumFieldSts.split(",")).groupBy(new String[]{"pid"});
            sumFields.forEach(field -> groupbyDataSet.sum("p" + field));
            DataSet deltailSm = groupbyDataSet.finish();
            String joinFieldSts = getSumFields(sumFields, true, customFields);
            // The left join on rowid = pid adds each parent's children total to its own value (amt
            // + pamt as amt). Rows without children keep their place because the join is left.
            // With levels 1 to 3, level 3 first flows into level 2 and then level 2 into level 1.
            treeData = treeData.leftJoin(deltailSm).on("rowid", "pid").
                    select(joinFieldSts.split(",")).finish();
        }
        return treeData;
    }

    /**
     * Collects the distinct non-null values of the level column. The DataSet passed in is
     * consumed.
     */
    private static Set<Integer> getLevels(DataSet treeData) {
        Set<Integer> levels = new HashSet<>();
        DataSet levelDs = treeData.groupBy(new String[]{"level"}).finish();
        levelDs.forEach(o -> {
            if (o.getInteger("level") != null) {
                levels.add(o.getInteger("level"));
            }
        });
        return levels;
    }

    /**
     * Builds the select list. Without join it is "pid,amt as pamt," and the trailing comma is
     * harmless because String.split drops trailing empty strings. With join it is "rowid, pid,
     * isgroupnode, level, sumlevel,amt+ pamt as amt," followed by customFields, which must be a
     * comma-separated list of the other columns to keep. Any column in neither list is dropped.
     */
    private static String getSumFields(List<String> sumFields, boolean isJoin, String customFields) {
        StringBuilder fieldStrs = new StringBuilder();
        String str = "pid,";
        if (isJoin) {
            str = "rowid, pid, isgroupnode, level, sumlevel,";
        }
        fieldStrs.append(str);
        for (String field : sumFields) {
            String expStr = field + " as p" + field;
            if (isJoin) {
                expStr = field + "+ p" + field + " as " + field;
            }
            fieldStrs.append(expStr).append(',');
        }
        if (isJoin) {
            //如果想要在此方法之外传递某些字段进行接续改变，需要传递相关字段
            return fieldStrs.append(customFields).toString();
        } else {
            return fieldStrs.substring(0, fieldStrs.length());
        }
    }

    /**
     * 把ds 中changeField的行值转换为列
     *
     * @param ds               原始数据集
     * @param changeField      原始数据集的需要变成列字段，要求字段类型为整形或字符串
     * @param groupFieldName   原始数据集的分析字段 如：需要分析"bankId,bankName"间的关系,这里要么是bankId 要么是bankName，又或者是(bankId,bankName)
     * @param beginChangeField 需要转换的列的名称中的前缀 如：将changeField中value为”2018/1/1“的行转换为列，前缀仍为 "FAcctDate",那么最终的列就是"FAcctDate2018/1/1"
     * @return 转化后的数据集
     */
    public static DataSet ChangeRowToColDataSet(DataSet ds, String changeField, String groupFieldName, String beginChangeField) {
        // Pass one walks a copy to find each distinct value of changeField and builds one filtered
        // DataSet per value. Pass two left-joins these onto the distinct group keys.
        DataSet tempDs = ds.copy();
        //存放需要变成列字段对应的数据集
        Set<DataSet> dsSet = new LinkedHashSet<>(10);
        //存放需要变成列字段对应的数据集的FieldName字段值
        Map<String, String> dsFieldName = new HashMap<>(10);
        while (tempDs.hasNext()) {
            Row row = tempDs.next();
            //分割字段的字段类型
            DataType dateType = tempDs.getRowMeta().getField(changeField).getDataType();
            //分割字段的值
            String fieldValue = row.getString(changeField);
            //分割字段对应的新字段名字
            String fieldName = beginChangeField + fieldValue;
            // String values are quoted in the filter expression and other types are compared
            // unquoted, so changeField must be an integer or string column as the javadoc says.
            String filter = changeField + " = '" + fieldValue + "'";
            if (!dateType.equals(DataType.StringType)) {
                filter = changeField + " = " + fieldValue;
            }
            // Each distinct value is handled only once; for example, values 1, 1, 2 yield two
            // per-value sets.
            if (dsFieldName.get(fieldValue) == null) {
                // Takes the source column named count and renames it prefix plus value; for prefix
                // "FAcctDate" and value 3 the new column is FAcctDate3. Each group key should
                // appear once per value, since every matching row joins.
                DataSet ds1 = ds.copy().filter(filter).select(groupFieldName + ", count as " + fieldName);
                dsSet.add(ds1);
                dsFieldName.put(fieldValue, "");
            }
        }
        // The base is one row per distinct group key, so groups that lack a value get null in that
        // value's column after the left join.
        DataSet result = ds.copy().select(groupFieldName).groupBy(groupFieldName.split(",")).finish();
        //存放数据集的列字段名
        List<String> fieldNameList = new ArrayList<>(result.getRowMeta().getFieldNames().length * dsSet.size());
        Collections.addAll(fieldNameList, result.getRowMeta().getFieldNames());
        for (DataSet dsTemp : dsSet) {
            if (result == null) {
                result = dsTemp;
                continue;
            }
            {
                for (String fieldName : dsTemp.getRowMeta().getFieldNames()) {
                    if (!fieldNameList.contains(fieldName)) {
                        fieldNameList.add(fieldName);
                    }
                }

                // Joins on every group field, trimmed, so "bankId, bankName" matches on both
                // columns.
                JoinDataSet temp = result.join(dsTemp, JoinType.LEFT);
                for (String groupField : groupFieldName.split(",")) {
                    temp = temp.on(groupField.trim(), groupField.trim());
                }
                result = temp.select(fieldNameList.toArray(new String[fieldNameList.size()])).finish();
            }
        }
        return result;
    }

    /**
     * 把ds 中changeField的行值转换为列
     *
     * @param ds               原始数据集
     * @param changeField      原始数据集的需要变成列字段，要求字段类型为整形或字符串
     * @param groupFieldName   原始数据集的分析字段 如：需要分析"bankId,bankName"间的关系,这里要么是bankId 要么是bankName，又或者是(bankId,bankName)
     * @param beginChangeField 需要转换的列的名称中的前缀 如：将changeField中value为”2018/1/1“的行转换为列，前缀仍为 "FAcctDate",那么最终的列就是"FAcctDate2018/1/1"
     * @return 转化后的数据集
     */
    public static DataSet ChangeRowToMultiColDataSet(DataSet ds, String changeField, String groupFieldName, String beginChangeField,
                                                     Map<String, String> fieldMap) {
        // Works like ChangeRowToColDataSet, but each distinct value yields one column per fieldMap
        // entry instead of a single count column.
        DataSet tempDs = ds.copy();
        //存放需要变成列字段对应的数据集
        Set<DataSet> dsSet = new LinkedHashSet<>(10);
        //存放需要变成列字段对应的数据集的FieldName字段值
        Map<String, String> dsFieldName = new HashMap<>(10);
        while (tempDs.hasNext()) {
            Row row = tempDs.next();
            //分割字段的字段类型
            DataType dateType = tempDs.getRowMeta().getField(changeField).getDataType();
            //分割字段的值
            String fieldValue = row.getString(changeField);
            //分割字段对应的新字段名字
            String fieldName = beginChangeField + fieldValue;
            String filter = changeField + " = '" + fieldValue + "'";
            if (!dateType.equals(DataType.StringType)) {
                filter = changeField + " = " + fieldValue;
            }
            if (dsFieldName.get(fieldValue) == null) {
                StringJoiner fieldJoiner = new StringJoiner(", ");
                // Each map entry k to v renames source column k to prefix + value + "_" + v; for
                // example, entry amt to "a" with prefix P and value 5 gives "amt as P5_a".
                fieldMap.forEach((k, v) -> {
                    fieldJoiner.add(k + " as " + fieldName + "_" + v);
                });
                DataSet ds1 = ds.copy().filter(filter).select(groupFieldName + "," + fieldJoiner);
                dsSet.add(ds1);
                dsFieldName.put(fieldValue, "");
            }
        }
        // Distinct group keys form the base that every per-value set is left-joined onto.
        DataSet result = ds.copy().select(groupFieldName).groupBy(groupFieldName.split(",")).finish();
        //存放数据集的列字段名
        List<String> fieldNameList = new ArrayList<>(result.getRowMeta().getFieldNames().length * dsSet.size());
        Collections.addAll(fieldNameList, result.getRowMeta().getFieldNames());
        for (DataSet dsTemp : dsSet) {
            if (result == null) {
                result = dsTemp;
                continue;
            }
            {
                for (String fieldName : dsTemp.getRowMeta().getFieldNames()) {
                    if (!fieldNameList.contains(fieldName)) {
                        fieldNameList.add(fieldName);
                    }
                }

                // Left join keeps every group key; keys without rows for this value get nulls in
                // its columns.
                JoinDataSet temp = result.join(dsTemp, JoinType.LEFT);
                for (String groupField : groupFieldName.split(",")) {
                    temp = temp.on(groupField.trim(), groupField.trim());
                }
                result = temp.select(fieldNameList.toArray(new String[fieldNameList.size()])).finish();
            }
        }
        return result;
    }

    /**
     * 把ds 中changeField的行值转换为列，每个值对应changeFieldNames中的多个列
     *
     * @param ds               原始数据集
     * @param changeField      原始数据集的需要变成列字段，要求字段类型为整形或字符串
     * @param groupFieldName   原始数据集的分析字段 如：需要分析"bankId,bankName"间的关系,这里要么是bankId 要么是bankName，又或者是(bankId,bankName)
     * @param beginChangeField 需要转换的列的名称中的前缀 如：将changeField中value为”2018/1/1“的行转换为列，前缀仍为 "FAcctDate",那么最终的列就是"FAcctDate2018/1/1"加上changeFieldNames中的字段名
     * @param changeFieldNames 需要转换为列的字段名，每个字段按"前缀+值+字段名"生成新列
     * @return 转化后的数据集
     */
    public static DataSet ChangeMultRowToColDataSet(DataSet ds, String changeField, String groupFieldName, String beginChangeField, List<String> changeFieldNames) {
        // Pivots several columns per value. Per-value sets are kept in a HashSet, so the order in
        // which they are joined, and so the column order of the result, is not fixed.
        DataSet tempDs = ds.copy();
        //存放需要变成列字段对应的数据集
        Set<DataSet> dsSet = new HashSet<>(10);
        //存放需要变成列字段对应的数据集的FieldName字段值
        Map<String, String> dsFieldName = new HashMap<>(10);
        while (tempDs.hasNext()) {
            Row row = tempDs.next();
            //分割字段的字段类型
            DataType dateType = tempDs.getRowMeta().getField(changeField).getDataType();
            //分割字段的值
            String fieldValue = row.getString(changeField);
            // Builds ", f as prefix+value+f" for each name; for prefix P, value 7 and names [amt,
            // cnt] this gives ", amt as P7amt, cnt as P7cnt", appended right after the group
            // fields.
            StringBuilder fieldName = new StringBuilder();
            //为changeFieldNames中的每个字段生成带前缀的列
            for (String changeFieldName : changeFieldNames) {
                fieldName.append(", ").append(changeFieldName).append(" as ").append(beginChangeField).append(fieldValue).append(changeFieldName);
            }
            // Quoted only for string columns, as in the single-column pivot.
            String filter = changeField + " = '" + fieldValue + "'";
            if (!dateType.equals(DataType.StringType)) {
                filter = changeField + " = " + fieldValue;
            }
            if (dsFieldName.get(fieldValue) == null) {
                DataSet ds1 = ds.copy().filter(filter).select(groupFieldName + fieldName);
                dsSet.add(ds1);
                dsFieldName.put(fieldValue, "");
            }
        }
        DataSet result = ds.copy().select(groupFieldName).groupBy(groupFieldName.split(",")).finish();
        for (DataSet dsTemp : dsSet) {
            if (result == null) {
                result = dsTemp;
                continue;
            }
            {
                // Column order starts with the joined set's own columns and then adds the result's
                // columns not already named.
                List<String> fieldNameList = new ArrayList<>();
                Collections.addAll(fieldNameList, dsTemp.getRowMeta().getFieldNames());
                for (String fieldName : result.getRowMeta().getFieldNames()) {
                    if (!fieldNameList.contains(fieldName)) {
                        fieldNameList.add(fieldName);
                    }
                }
                JoinDataSet temp = result.join(dsTemp, JoinType.LEFT);
                for (String groupField : groupFieldName.split(",")) {
                    temp = temp.on(groupField.trim(), groupField.trim());
                }
                result = temp.select(fieldNameList.toArray(new String[fieldNameList.size()])).finish();
            }
        }
        return result;
    }

    /**
     * 在数据集里加一行合计
     *
     * @param bizDs        条线数据源
     * @param sumFields    合计字段列表
     * @param sumNameField 绘制合计的字段
     * @return 加入合计后的数据
     */
    public static DataSet addAllTotalDataSet(DataSet bizDs, List<String> sumFields, String sumNameField) {
        return addAllTotalDataSet(bizDs, sumFields, null, sumNameField);
    }

    /**
     * 在数据集里加一行合计
     *
     * @param bizDs        条线数据源
     * @param sumFields    合计字段列表
     * @param gruopFields  分组字段列表
     * @param sumNameField 绘制合计的字段
     * @return 加入合计后的数据
     */
    public static DataSet addAllTotalDataSet(DataSet bizDs, List<String> sumFields, List<String> gruopFields, String sumNameField) {
        DataSet ds;
        // Works on a copy so bizDs itself is left unread and can still be unioned with the
        // returned total rows.
        DataSet dsTemp = bizDs.copy();
        // sumlevel = 0 的数据进行合计sum，就能计算出合计的值
        String[] groupField = null;
        // With no group fields the group key stays null and the sums span all detail rows, giving
        // a single grand total row.
        if (EmptyUtil.isNoEmpty(gruopFields)) {
            groupField = gruopFields.toArray(new String[0]);
        }
        // Only rows with sumlevel = 0 are summed, so rows already marked as totals are not counted
        // twice.
        GroupbyDataSet gdsTemp = dsTemp.filter(sumField + " = 0").groupBy(groupField);
        for (String sumField : sumFields) {
            gdsTemp.sum(sumField);
        }
        ds = gdsTemp.finish();

        // Rebuilds the layout of bizDs column by column so the total rows have the same shape as
        // bizDs. Inside this loop sumField names the static sumlevel column, not a loop variable.
        List<String> selectField = new LinkedList<>();
        Field[] fields = bizDs.getRowMeta().getFields();
        // 固定构建sumlevel=2
        for (Field field : fields) {
            if (sumFields.contains(field.getName())) {
                selectField.add(field.getName());
            } else if (field.getName().equals(sumNameField)) {
                // The label column gets the localized total text; getKDString returns it already
                // wrapped in single quotes, so it works as a string literal in the expression.
                selectField.add(String.format(getKDString() + " as %s", field.getName()));
            } else if (field.getName().equals(sumField)) {
                selectField.add("2 as " + sumField);
            } else if (gruopFields != null && gruopFields.contains(field.getName().trim())) {
                selectField.add(field.getName());
            } else {
                // Columns that are neither summed, grouped nor the label are null in the total
                // rows.
                selectField.add("NULL as " + field.getName());
            }
        }
        // The result holds only the total rows, each with sumlevel 2.
        return ds.select(String.join(",", selectField));
    }

    private static String getKDString() {
        // The quotes belong to the resource text so the label can be placed straight into a select
        // expression.
        return ResManager.loadKDString("'合计'", "DecisionAnlsHelper_2", "tmc-tda-report", new Object[0]);
    }

    /**
     * 获取截止查询日封存账户
     *
     * @param orgIds    组织的id
     * @param queryDate 查询日期
     * @return DataSet
     */
    public static DataSet getAcctByOrgIdAndDate(List<Long> orgIds, Date queryDate, Long orgview) {
        // Counts dormant accounts per opening org, then hangs the counts onto the org tree of the
        // given view.
        DataSet allDataSet = dormantDataSet(orgIds, queryDate);
        allDataSet = allDataSet.groupBy(new String[]{"openorg"}).count("acctcount").finish();
        DataSet orgDataSet = TmcOrgDataHelper.getOrgDateSet(orgview);
        // Left join from the org tree keeps orgs without dormant accounts; their acctcount is null
        // until the roll-up.
        DataSet ds = orgDataSet
                .leftJoin(allDataSet).on("rowid", "openorg")
                .select(new String[]{"orgname", "simplename", "mixorgname", "rowid", "orgid", "pid", "isgroupnode", "level", "0 sumlevel", "acctcount", "sortcode"}).finish();
        // Rolls counts up the tree so every parent includes all its descendants' accounts.
        ds = getSumDataSetByLevel(ds, Collections.singletonList("acctcount"), "orgname,simplename,orgid,mixorgname,sortcode");
        // Keeps only orgs with at least one dormant account, directly or below them.
        return ds.filter("acctcount > 0");
    }

    /**
     * 获取休眠账户dataset
     * @param orgIds
     * @param queryDate
     * @return
     */
    public static DataSet dormantDataSet(List<Long> orgIds, Date queryDate) {
        //获取封存设置基础数据
        Map<String, Object> settingFilterMap = dormantSettingFilter(queryDate);
        //交易日期在封存设置的日期范围内
        QFilter dailytimefilter = new QFilter("bizdate", ">=", settingFilterMap.get("queryStartDate"))
                .and(new QFilter("bizdate", "<=", settingFilterMap.get("queryEndDate")));
        //开户日期不晚于查询开始日期
        QFilter acctimefilter = new QFilter("opendate", "<=", settingFilterMap.get("queryStartDate"));
        //账户组织在所有组织中
        QFilter orgfilter = new QFilter("openorg.id", "in", orgIds);
        //金融企业类型不为清算行和财务公司
        QFilter finorgtypefilter;
        // Accounts of clearing houses and finance companies are left out of the dormancy check.
        List<Object> isfin = new ArrayList<>();
        isfin.add(FinOrgTypeEnum.CLEARINGHOUSE.getValue());
        isfin.add(FinOrgTypeEnum.FINCOMP.getValue());
        finorgtypefilter = new QFilter("finorgtype", "not in", isfin);
        //账户状态不为关闭
        QFilter acctstatusfilter = new QFilter("acctstatus", "!=", BankAcctStatusEnum.CLOSED.getValue());
        //根据过滤条件查询账户设置信息
        QFilter[] acctfilters = {acctimefilter, orgfilter, finorgtypefilter, acctstatusfilter};
        //查询该组织下所有开户时间在查询日前，账户类型不在这个范围，账户状态不为关闭的账户信息
        DataSet acctDataSet = QueryServiceHelper.queryDataSet("dormantAcct", "bd_accountbanks", "id,openorg,bankaccountnumber,finorgtype,issetbankinterface", acctfilters, null);
        // Trade rows are later restricted to the ids of the accounts found above; the copy keeps
        // acctDataSet readable for the join at the end.
        QFilter acctFilter = new QFilter("accountbank", "in", DecisionCommonHelper.getFieldValues(acctDataSet.copy(), "id", Long.class));
        //根据过滤条件查询交易流水信息
        DataSet dailyAllDataSet = null;
        // The dormant config picks the trade source: bank journal, transaction detail, or both
        // split by account kind. Any other value leaves dailyAllDataSet null.
        String dormantConfig = BankAcctHelper.getDormantConfig();
        if ("bankjournal".equalsIgnoreCase(dormantConfig)) {
            QFilter[] dailyFilters = {dailytimefilter, acctFilter};
            dailyAllDataSet = queryTradeCountByEntity("cas_bankjournal", dailyFilters);
        } else if ("transdetail".equalsIgnoreCase(dormantConfig)) {
            QFilter[] dailyFilters = {dailytimefilter, acctFilter};
            dailyAllDataSet = queryTradeCountByEntity("bei_transdetail", dailyFilters);
        } else if ("other".equalsIgnoreCase(dormantConfig)) {
            //获取账户集合的id（判断内部和非内部账户）
            Map<String, List<Long>> acctIdMap = getAcctIdMap(acctDataSet);
            List<Long> innerList = acctIdMap.get("inner");
            List<Long> normalList = acctIdMap.get("normal");
            //获取内部账户的交易流水
            QFilter innerAcctFilter = new QFilter("accountbank", "in", innerList.toArray());
            QFilter[] dailyFilters = {dailytimefilter, innerAcctFilter};
            dailyAllDataSet = queryTradeCountByEntity("bei_transdetail", dailyFilters);
            //获取非内部账户的交易流水
            QFilter normalAcctFilter = new QFilter("accountbank", "in", normalList.toArray());
            dailyFilters = new QFilter[]{dailytimefilter, normalAcctFilter};
            if (dailyAllDataSet == null) {
                dailyAllDataSet = queryTradeCountByEntity("cas_bankjournal", dailyFilters);
            } else {
                dailyAllDataSet = dailyAllDataSet.union(queryTradeCountByEntity("cas_bankjournal", dailyFilters));
            }
        }

        // tradenumber is passed as a named parameter to the filter expression below.
        Map<String, Object> count = new HashMap<>();
        count.put("tradenumber", settingFilterMap.get("tradenumber"));
        /*
          上面计算结果：
          账户信息，例如 id   openorg account
                     100  139    aaa
           查询的对应账号的交易流水 例如
                     accountbank   tradecount
                       aaa            3
          同步id和account
                     139   3

          筛选交易流水小于封存账户交易笔数的账号集
                     139
         */
        return acctDataSet.join(dailyAllDataSet, JoinType.LEFT).on("bankaccountnumber", "accountbank.bankaccountnumber")
                .select(new String[]{"id", "openorg"}, new String[]{"tradecount"}).finish()
                .filter("tradecount = null or tradecount<tradenumber", count);
    }

    /*
     * 根据账户信息对象的dataset集合获取内部/外部账户id的集合
     */
    private static Map<String, List<Long>> getAcctIdMap(DataSet acctDs) {
        // Both keys start on the same empty list, and each is then replaced with its own list
        // built from the filters below.
        Map<String, List<Long>> map = new HashMap<>(10);
        List<Long> initList = new ArrayList<>(10);
        map.put("inner", initList);
        map.put("normal", initList);
        //获取内部账户id：金融机构类别为1或3，或接入银企直联的账户
        DataSet acctDs0 = acctDs.copy();
        // Internal means finorgtype 1 or 3, or an account connected to the bank interface.
        DataSet innerDs = acctDs0.filter("finorgtype = '1' or finorgtype = '3' or issetbankinterface = true ").select("id");
        map.put("inner", new ArrayList<>(DecisionCommonHelper.getFieldValues(innerDs, "id", Long.class)));
        //获取外部账户id
        DataSet acctDs1 = acctDs.copy();
        // Normal is the exact complement of the internal filter, so each account lands in one list
        // only.
        DataSet normalDs = acctDs1.filter("finorgtype <> '1' and finorgtype <> '3' and issetbankinterface = false ").select("id");
        map.put("normal", new ArrayList<>(DecisionCommonHelper.getFieldValues(normalDs, "id", Long.class)));
        return map;
    }

    private static DataSet queryTradeCountByEntity(String entity, QFilter[] dailyFilters) {
        // Counts trade rows per account number within the given filters, giving columns
        // accountbank.bankaccountnumber and tradecount.
        return QueryServiceHelper.queryDataSet("dormantAcct", entity,
                        "accountbank.bankaccountnumber", dailyFilters, null)
                .groupBy(new String[]{"accountbank.bankaccountnumber"}).count("tradecount").finish();
    }

    public static Map<String, Object> dormantSettingFilter(Date queryDate) {
        HashMap<String, Object> settingFilterMap = new HashMap<>();
        // Defaults of 5 trades over six months apply when the setting table has no row.
        int tradenumber = 5;//封存设定交易笔数
        String datarange = "sixmonth";//封存设定日期范围
        // The read runs in its own new transaction, which is closed in the finally block.
        TXHandle txHandle = TX.requiresNew();
        try {
            String selectStr = "SELECT FTRADECOUNT,FDATARANGE FROM T_AM_DORMANTSET";
            Map<String, String> info = DB.query(DBRouteConst.SYS, selectStr, new Object[0], rs -> {
                Map<String, String> lockInfo = new HashMap<>();
                // Only the first row of the setting table is used.
                if (rs.next()) {
                    lockInfo.put(FTRADECOUNT_MAP, rs.getString(1));
                    lockInfo.put(FDATARANGE_MAP, rs.getString(2));
                }
                return lockInfo;
            });
            if (info.size() != 0) {
                // A trade count that is not a number makes Integer.parseInt throw
                // NumberFormatException.
                tradenumber = Integer.parseInt(info.get(FTRADECOUNT_MAP));
                datarange = info.get(FDATARANGE_MAP);
            }

        } finally {
            if (txHandle != null) {
                txHandle.close();
            }
        }

        Date queryStartDate = new Date();
        Date queryEndDate = new Date();
        // A custom range is stored as three "&"-separated parts: the custom marker, the start time
        // in milliseconds and the end time in milliseconds. Any other part count leaves both dates
        // at the current time.
        if (datarange.contains(RptDateRangeEnum.CUSTOM.getValue())) {
            String[] data = datarange.split("&");
            if (data.length == 3) {
                queryStartDate = new Date(Long.parseLong(data[1]));
                queryEndDate = new Date(Long.parseLong(data[2]));
            }
        } else {
            // Preset ranges end on the day after queryDate and start that many months or years
            // before that end.
            queryStartDate = transRange2Date(datarange, queryDate);
            queryEndDate = DateUtils.getNextDay(queryDate, 1);
        }
        settingFilterMap.put("queryStartDate", queryStartDate);
        settingFilterMap.put("queryEndDate", queryEndDate);
        settingFilterMap.put("tradenumber", tradenumber);
        return settingFilterMap;
    }

    /**
     * 将"sixmonth"形式的日期范围转换为对应的开始日期
     */
    public static Date transRange2Date(String datarange, Date queryDate) {
        // For query day D the end is D+1; the six-month range then starts on D+1 minus six months.
        // An unknown range string leaves the start at D+1. The result is passed through
        // DateUtils.getDataFormat with true.
        Date endDate = DateUtils.getNextDay(queryDate, 1);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(endDate);
        if (RptDateRangeEnum.ONEMONTH.getValue().equals(datarange)) {
            calendar.add(Calendar.MONTH, -1);
        } else if (RptDateRangeEnum.THREEMONTH.getValue().equals(datarange)) {
            calendar.add(Calendar.MONTH, -3);
        } else if (RptDateRangeEnum.SIXMONTH.getValue().equals(datarange)) {
            calendar.add(Calendar.MONTH, -6);
        } else if (RptDateRangeEnum.NIGHTMONTH.getValue().equals(datarange)) {
            calendar.add(Calendar.MONTH, -9);
        } else if (RptDateRangeEnum.ONEYEAR.getValue().equals(datarange)) {
            calendar.add(Calendar.YEAR, -1);
        } else if (RptDateRangeEnum.TWOYEAR.getValue().equals(datarange)) {
            calendar.add(Calendar.YEAR, -2);
        } else if (RptDateRangeEnum.THREEYEAR.getValue().equals(datarange)) {
            calendar.add(Calendar.YEAR, -3);
        }
        return DateUtils.getDataFormat(calendar.getTime(), true);
    }

    /**
     * 根据是否境内，获取银行账户
     *
     * @param allDataSet，acctDisplayByBankTypeEnum
     * @return bankAcctSet
     */
    public static DataSet getAcctSetByType(DataSet allDataSet, AcctDisplayByBankTypeEnum acctDisplayByBankTypeEnum) {
        // Any value other than domestic or overseas keeps every row, because the filter expression
        // is always true.
        String isDomesticFilter = "true";
        if (acctDisplayByBankTypeEnum == AcctDisplayByBankTypeEnum.DOMESTIC) {
            isDomesticFilter = "isdomestic = '1'";
        } else if (acctDisplayByBankTypeEnum == AcctDisplayByBankTypeEnum.OVERSEAS) {
            isDomesticFilter = "isdomestic = '0'";
        }
        return allDataSet.filter(isDomesticFilter);
    }

    /**
     * 根据是否境内，获取银行账户
     *
     * @param allDataSet，acctDisplayByBankTypeEnum
     * @return 依据银行类型分类的数据集
     */
    public static DataSet getAcctByType(DataSet allDataSet, AcctDisplayByBankTypeEnum acctDisplayByBankTypeEnum) {
        // Unlike getAcctSetByType, only rows with finorgtype '0' are kept before the domestic or
        // overseas split.
        allDataSet = allDataSet.filter("finorgtype = '0'");
        String isDomesticFilter = "true";
        if (acctDisplayByBankTypeEnum == AcctDisplayByBankTypeEnum.DOMESTIC) {
            isDomesticFilter = "isdomestic = '1'";
        } else if (acctDisplayByBankTypeEnum == AcctDisplayByBankTypeEnum.OVERSEAS) {
            isDomesticFilter = "isdomestic = '0'";
        }
        return allDataSet.filter(isDomesticFilter);
    }

    /**
     * 获取前几大银行类别
     *
     * @param bankAcctSet 银行账户集
     * @param top         前几大
     * @return 前几大银行类别
     */
    public static Map<String, String> getTopBankCate(DataSet bankAcctSet, int top) {
        // Ranks bank categories by account count, largest first. A LinkedHashMap keeps that
        // ranking, mapping the category id as text to the bank name.
        Map<String, String> topBank = new LinkedHashMap<>(20);
        DataSet topBankCateSet = bankAcctSet.copy();
        // A top of 0 means no limit: every category with bankcate > 0 is returned.
        if (top == 0) {
            topBankCateSet = topBankCateSet.filter("bankcate > 0")
                    .groupBy(new String[]{"bankcate", "bankname"}).count("num").finish()
                    .orderBy(new String[]{"num desc"});
        } else {
            topBankCateSet = topBankCateSet.filter("bankcate > 0")
                    .groupBy(new String[]{"bankcate", "bankname"}).count("num").finish()
                    .orderBy(new String[]{"num desc"}).top(top);
        }
        while (topBankCateSet.hasNext()) {
            Row row = topBankCateSet.next();
            // Column 0 is bankcate and column 1 is bankname, following the group-by key order.
            topBank.put(row.getLong(0).toString(), row.getString(1));
        }
        return topBank;
    }

    /**
     * 获取前几大银行类别
     *
     * @param bankAcctSet 银行账户集
     * @param top         前几大
     * @return 前几大银行类别
     */
    public static Map<String, String> getTopBankCate(DataSet bankAcctSet, String sumAndOrderbyCol, int top) {
        Map<String, String> topBank = new LinkedHashMap<>(20);
        // Ranks categories by the summed value of sumAndOrderbyCol, breaking ties by higher
        // bankcate. Here top is always applied, so 0 yields no categories.
        DataSet topBankCateSet = bankAcctSet.copy()
                .filter("bankcate > 0").select(new String[]{"bankcate", "bankname", sumAndOrderbyCol}).groupBy(new String[]{"bankcate", "bankname"})
                .sum(sumAndOrderbyCol).finish()
                .orderBy(new String[]{sumAndOrderbyCol + " desc", "bankcate desc"}).top(top);

        while (topBankCateSet.hasNext()) {
            Row row = topBankCateSet.next();
            topBank.put(row.getLong(0).toString(), row.getString(1));
        }
        return topBank;
    }

    /**
     * 前几大银行按照指定聚合字段降序分成两个数据集
     *
     * @param bankDataSet      银行账户集
     * @param sumAndOrderbyCol 用来数据聚合、排序，取top的字段
     * @param top              top多少
     * @return 第一个数据集是前几大银行账户集，第二个数据集是非前几大银行账户集
     */
    public static Pair<DataSet, DataSet> splitTopBank(DataSet bankDataSet, String sumAndOrderbyCol, int top) {
        // An empty column name ranks by account count; otherwise banks are ranked by the sum of
        // that column.
        Set<String> topBankCate = StringUtils.isEmpty(sumAndOrderbyCol) ? getTopBankCate(bankDataSet.copy(), top).keySet() : getTopBankCate(bankDataSet.copy(), sumAndOrderbyCol, top).keySet();
        if (!topBankCate.isEmpty()) {
            // Category ids come from Long values, so they are joined unquoted into the in-list,
            // for example "bankcate in (3,7)".
            String topFilter = "bankcate in (" + String.join(",", topBankCate) + ")";
            // The code takes index 0 as the rows matching the filter and index 1 as the rest.
            DataSet[] splitTopDataSet = bankDataSet.splitByFilter(new String[]{topFilter}, true);
            if (splitTopDataSet != null && splitTopDataSet.length > 1) {
                return new Pair<>(splitTopDataSet[0], splitTopDataSet[1]);
            } else {
                // If the split gives fewer than two sets, or no category ranks at all, the whole
                // set is the first element and an empty set with the same columns is the second.
                return new Pair<>(bankDataSet, createEmptyDataSet(bankDataSet.getRowMeta()));
            }
        } else {
            return new Pair<>(bankDataSet, createEmptyDataSet(bankDataSet.getRowMeta()));
        }
    }

    /**
     * 前几大银行按照账户数降序分成两个数据集
     *
     * @param bankDataSet 银行账户集
     * @param top         前几大
     * @return 第一个数据集是前几大银行账户集，第二个数据集是非前几大银行账户集
     */
    public static Pair<DataSet, DataSet> splitTopBank(DataSet bankDataSet, int top) {
        return DecisionAnlsHelper.splitTopBank(bankDataSet, null, top);
    }

    public static QFilter getCreditFilter() {
        // Limits credit queries to banks and finance companies.
        return new QFilter("finorgtype", "in", new String[]{FinOrgTypeEnum.BANK.getValue(), FinOrgTypeEnum.FINCOMP.getValue()});
    }

    public static DataSet getfinCompCreditLimit(DataSet allDataSet) {
        // Keeps only rows with finorgtype '3'.
        return allDataSet.filter("finorgtype = '3'");
    }

    /**
     * 银行授信总额和已用
     *
     * @param bankCreditLimitSet
     * @return
     */
    public static Map<String, String> getTopCreditLimitBankCate(DataSet bankCreditLimitSet) {
        Map<String, String> topBank = new LinkedHashMap<>(20);
        // Fixed top 10 by summed total credit. useamt is summed as well but does not affect the
        // ranking or the returned map.
        DataSet topBankCateSet = bankCreditLimitSet.copy()
                .filter("bankcate > 0").select(new String[]{"bankcate", "bankname", "totalamt", "useamt"})
                .groupBy(new String[]{"bankcate", "bankname"}).sum("totalamt").sum("useamt").finish()
                .orderBy(new String[]{"totalamt desc"}).top(10);
        while (topBankCateSet.hasNext()) {
            Row row = topBankCateSet.next();
            topBank.put(row.getLong(0).toString(), row.getString(1));
        }
        return topBank;
    }

    /**
     * 将银行授信按照授信总额前十大的银行进行分类，然后给出前十大银行和非前十大的银行授信集
     *
     * @param bankDataSet
     * @return 前十大的银行授信集和非前十大的银行授信集
     */
    public static Pair<DataSet, DataSet> splitCreditLimitTopBank(DataSet bankDataSet) {
        Set<String> topBankCate = getTopCreditLimitBankCate(bankDataSet.copy()).keySet();
        if (!topBankCate.isEmpty()) {
            // The top list and the non-top list use the same categories, so each row with a
            // category goes to exactly one side.
            String topFilter = "bankcate in (" + String.join(",", topBankCate) + ")";
            String notTopFilter = "bankcate not in (" + String.join(",", topBankCate) + ")";
            // The copy for the top side leaves bankDataSet readable for the non-top filter that
            // follows.
            DataSet topBankCreditLimitSet = bankDataSet.copy().filter(topFilter);
            DataSet nonTopBankCreditLimitSet = bankDataSet.filter(notTopFilter);
            return new Pair<>(topBankCreditLimitSet, nonTopBankCreditLimitSet);
        } else {
            // With no ranked category all rows are top and the "1 = 0" filter gives an empty set
            // with the same columns.
            return new Pair<>(bankDataSet.copy(), bankDataSet.copy().filter("1 = 0"));
        }
    }

    public static Date getQueryDate(Map<String, Object> paramMap) {
        // A missing date means today; a String must match "yyyy-MM-dd HH:mm:ss"; any other type is
        // cast to Date and fails with ClassCastException if it is not one. The result is truncated
        // to the day.
        Object date = paramMap.get("querydate");
        Date queryDate;
        if (date == null) {
            queryDate = DateUtils.getCurrentDate();
        } else if (date instanceof String) {
            queryDate = DateUtils.stringToDate((String) date, "yyyy-MM-dd HH:mm:ss");
        } else {
            queryDate = (Date) date;
        }
        return DateUtils.truncateDate(queryDate);
    }

    /**
     * ReportQueryParam转换为QFilter
     * QFilter替换进ReportQueryParam
     *
     * @param param   filter
     * @param filters qFilters
     * @return filter
     */
    public static ReportQueryParam tranFilterToParam(ReportQueryParam param, QFilter[] filters) {
        // Each QFilter overwrites the value of every filter item with the same property, or is
        // added as a new item if absent. The param is changed in place and returned.
        List<FilterItemInfo> filterItems = param.getFilter().getFilterItems();
        for (QFilter fi : filters) {
            if (param.getFilter().containProp(fi.getProperty())) {
                for (FilterItemInfo filterItem : filterItems) {
                    if (fi.getProperty().equals(filterItem.getPropName())) {
                        filterItem.setValue(fi.getValue());
                    }
                }
            } else {
                param.getFilter().addFilterItem(fi.getProperty(), fi.getValue());
            }
        }
        // The orgview and org filter items must exist and hold DynamicObjects, otherwise this line
        // throws.
        Long orgViewId = ((DynamicObject) param.getFilter().getFilterItem("orgview").getValue()).getLong("id");
        Long orgId = ((DynamicObject) param.getFilter().getFilterItem("org").getValue()).getLong("id");
        List<Long> orgIdList = TmcOrgDataHelper.getAllSubordinateOrgsForCache(orgViewId,
                Collections.singletonList(orgId), true);

        // Puts the org and all its subordinates into allorgids, replacing any earlier value.
        if (param.getFilter().containProp("allorgids")) {
            for (FilterItemInfo filterItem : filterItems) {
                if ("allorgids".equals(filterItem.getPropName())) {
                    filterItem.setValue(orgIdList);
                }
            }
        } else {
            param.getFilter().addFilterItem("allorgids", orgIdList);
        }
        logger.info("------获取组织的所有下级组织，走查询：" + orgViewId + "-" + orgId);
        //获取直接下级组织
        List<Long> subOrgIds = TmcOrgDataHelper.getSecondOrgIdsForCache(orgViewId, orgId, true);
        // Direct child orgs go into suborgids under the same replace-or-add rule.
        if (param.getFilter().containProp("suborgids")) {
            for (FilterItemInfo filterItem : filterItems) {
                if ("suborgids".equals(filterItem.getPropName())) {
                    filterItem.setValue(subOrgIds);
                }
            }
        } else {
            param.getFilter().addFilterItem("suborgids", subOrgIds);
        }
        // Base currency of the org view goes into basecurrency the same way.
        if (param.getFilter().containProp("basecurrency")) {
            for (FilterItemInfo filterItem : filterItems) {
                if ("basecurrency".equals(filterItem.getPropName())) {
                    filterItem.setValue(AmountTransHelper.getBaseCurrency(orgViewId));
                }
            }
        } else {
            param.getFilter().addFilterItem("basecurrency", AmountTransHelper.getBaseCurrency(orgViewId));
        }
        return param;
    }

    /**
     * 最终生成所有列都有的检查过的数据集
     *
     * @param dataSet   需要查询的dataset数据集
     * @param allFields 总共有的列名
     * @return 最终生成所有列都有的检查过的数据集
     */
    public static DataSet addAbsentFields(DataSet dataSet, List<String> allFields) {
        // Missing columns get the text "0".
        return DecisionAnlsHelper.addAbsentFields(dataSet, allFields, "0");
    }

    /**
     * 最终生成所有列都有的检查过的数据集
     *
     * @param dataSet   需要查询的dataset数据集
     * @param allFields 总共有的列名
     * @return 最终生成所有列都有的检查过的数据集
     */
    public static DataSet addAbsentFields(DataSet dataSet, List<String> allFields, String defaultValue) {
        String[] fieldNames = dataSet.getRowMeta().getFieldNames();
        //先取出所有字段的列名来
        //逐个比较找出缺失的列名
        ArrayList<String> tempFields = new ArrayList<>(allFields);
        // Columns already present are left untouched; for example, allFields [a, b, c] on a set
        // holding only a adds b and c.
        tempFields.removeAll(new HashSet<>(Arrays.asList(fieldNames)));
        if (!kd.bos.orm.util.CollectionUtils.isEmpty(tempFields)) {
            String[] value = new String[tempFields.size()];
            for (int i = 0; i < tempFields.size(); i++) {
                value[i] = defaultValue;
            }
            // Every added column holds the same constant default value on every row.
            dataSet = dataSet.addFields(value, tempFields.toArray(new String[0]));
        }
        return dataSet;
    }

    /**
     * 某些字段的值若为空，则返回为 0
     *
     * @param dataSet 需要查询的dataset数据集
     * @param fields  检查值是否为null的列名
     * @return 最终生成所有值都有的检查过的数据集
     */
    public static DataSet updateValueWhenNull(DataSet dataSet, List<String> fields) {
        // Builds "case when f = NULL then 0 else f end" for each field and writes it back into
        // that same field.
        String exp1 = "case when ";
        String exp2 = " = NULL then 0 else ";
        String exp3 = " end";
        String[] value = new String[fields.size()];
        for (int i = 0; i < fields.size(); i++) {
            value[i] = exp1 + fields.get(i) + exp2 + fields.get(i) + exp3;
        }
        dataSet = dataSet.updateFields(fields.toArray(new String[0]), value);
        return dataSet;
    }

    /**
     * 把每个节点下面的数据都为0或者null 的树的节点删除
     * @param treeData 树dataset
     * @param amountFields 判断字段，根据判断字段的值删除
     * @param updateIsGroupnode
     * @return 删除不含数据的树节点后的dataset
     */
    public static DataSet removeNoDataTreeDs(DataSet treeData, List<String> amountFields, boolean updateIsGroupnode) {
        String[] fieldNames = treeData.getRowMeta().getFieldNames();
        // Keeps a row when any amount field is non-zero and non-null. Parent rows are kept only if
        // their own values meet this rule, so this is normally applied after a roll-up.
        treeData = treeData.copy().filter(getFilterStr(amountFields)).select(fieldNames);
        if (updateIsGroupnode) {
            // The distinct pid values of the remaining rows tell which rows still have children.
            DataSet pidGroupDs = treeData.copy().groupBy(new String[]{"pid"}).finish().select("pid parentid");
            treeData = treeData.leftJoin(pidGroupDs).on("rowid", "parentid")
                    .select(fieldNames, new String[]{"parentid"}).finish();
            // A row becomes a group node (1) only if some remaining row names it as parent,
            // otherwise a leaf (0).
            treeData = treeData.updateField("isgroupnode", "case when parentid=null then 0 else 1 end ");

        }
        return treeData;
    }

    /**
     * Produces "( a !=0 and a!=null ) or ( b !=0 and b!=null )" by cutting the final " or ". An
     * empty list makes substring throw StringIndexOutOfBoundsException.
     */
    private static String getFilterStr(List<String> amountFields) {
        StringBuilder filter = new StringBuilder();
        amountFields.forEach(o -> {
            filter.append("( ");
            filter.append(o)
                    .append(" !=0 and ")
                    .append(o)
                    .append("!=null ) or ");
        });
        return filter.substring(0, filter.length() - 4);
    }

    /**
     * 生成日期下拉框的数据集
     */
    public static DataSet getDateDateSet(Date queryDate) {
        // Twelve month rows: the query month (i = 0), the last days of the ten earlier months,
        // then the month eleven back.
        List<Object[]> dateDataSetRow = new ArrayList<>(12);
        for (int i = 0; i < 11; i++) {
            Date thisDate = i == 0 ? queryDate : DateUtils.getLastDateOfAnyMonth(queryDate, -i);
            dateDataSetRow.add(new Object[]{DateUtils.formatString(thisDate, "yyyyMM"), DateUtils.formatString(thisDate, "yyyyMM"), i});
        }
        Date firstDate = DateUtils.getLastDateOfAnyMonth(queryDate, -11);
        dateDataSetRow.add(new Object[]{DateUtils.formatString(firstDate, "yyyyMM"), DateUtils.formatString(firstDate, "yyyyMM"), 11});
        // Reversed so the oldest month comes first; sortnum then runs from 11 down to 0, with the
        // query month last.
        Collections.reverse(dateDataSetRow);
        return createRow("kd.tmc.tda.report.common.helper.DecisionAnlsHelper.getDateDateSet", new String[]{"datestring", "showname", "sortnum"},
                new DataType[]{DataType.StringType, DataType.StringType, DateType.IntegerType}, dateDataSetRow);
    }

    public static DataSet createEmptyDataSet(RowMeta rowMeta) {
        return createEmptyDataSet(rowMeta.getFieldNames(), rowMeta.getDataTypes());
    }

    public static DataSet createEmptyDataSet(String[] fieldNames, DataType[] dataTypes) {
        RowMeta rowMeta = new RowMeta(fieldNames, dataTypes);
        // A DataSet with the given columns and no rows.
        return Algo.create("EmptyDataSet").createDataSetBuilder(rowMeta).build();
    }

    public static List<ValueMapItem> getEnumItemsByProperty(String entity, String property) {
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(entity);
        // Returns null when the entity has no such property. A property that is not a combo makes
        // the cast throw ClassCastException.
        DynamicProperty propertyObj = dataEntityType.getProperty(property);
        if (propertyObj == null) return null;
        return ((ComboProp) propertyObj).getComboItems();
    }

    public static DataSet typeGroupFiledSum(DataSet ds, String groupFileds, String prefix, String singleTypeFiled, List<String> sumFields, List<String> needColFiled) {
        // One sub-DataSet per distinct value of the type field, each later pivoted into its own
        // columns.
        DataSet[] groupDataSet = ds.copy().splitByGroup(new String[]{singleTypeFiled});
        // needColFiled must be a mutable list: it gains a total_ column per sum field and one
        // column per type and sum field, and every name in it, including any the caller put there,
        // is summed at the end.
        if (needColFiled == null) {
            throw new KDBizException(ResManager.loadKDString("类别分组后列字段集合不能为空", "DecisionAnlsHelper_10",
                    "tmc-tda-report", new Object[0]));
        }
        String[] groupFiledArr = groupFileds.split(",");
        int len = groupFiledArr.length;
        String[] groupArr = new String[len + 1];
        for (int i = 0; i < groupFiledArr.length; i++) {
            // Group field names are trimmed in place, so the final group-by also uses the trimmed
            // names.
            groupFiledArr[i] = groupFiledArr[i].trim();
            groupArr[i] = groupFiledArr[i];
        }
        groupArr[len] = singleTypeFiled;
        // The base has one row per group key and type, with total_ sums over all types.
        GroupbyDataSet baseSetGroup = ds.groupBy(groupArr);
        for (String sumField : sumFields) {
            baseSetGroup.sum(sumField, "total_" + sumField);
            needColFiled.add("total_" + sumField);
        }
        DataSet baseSet = baseSetGroup.finish();
        int size = sumFields.size() + 1;
        for (DataSet dataSet : groupDataSet) {
            if (dataSet.isEmpty()) {
                continue;
            }
            Row row = dataSet.copy().next();
            String groupFiledValue = row.getString(singleTypeFiled);
            GroupbyDataSet dataSetGroup = dataSet.groupBy(groupArr);
            List<String> newField = new ArrayList<>(size);
            for (String sumField : sumFields) {
                // Type columns are prefix + type value + field; for prefix p, types CNY and USD
                // and field amt this gives pCNYamt and pUSDamt.
                String alias = prefix + groupFiledValue + sumField;
                dataSetGroup.sum(sumField, alias);
                newField.add(alias);
                needColFiled.add(alias);
            }
            dataSet = dataSetGroup.finish();
            // Joined on group fields plus the type, so each type's sums land only on base rows of
            // that type and stay null elsewhere.
            JoinDataSet joinDataSet = baseSet.leftJoin(dataSet);
            for (String groupF : groupArr) {
                joinDataSet = joinDataSet.on(groupF, groupF);
            }
            // Column order of the joined result is not fixed, as the names pass through a HashSet.
            Set<String> fiedls = new HashSet<>(newField);
            fiedls.addAll(Arrays.asList(baseSet.getRowMeta().getFieldNames()));
            baseSet = joinDataSet.select(fiedls.toArray(new String[0])).finish();
        }
        // Grouping by the group fields alone folds the per-type rows together; summing leaves one
        // row per group with all type columns filled.
        GroupbyDataSet groupByDS = baseSet.groupBy(groupFiledArr);
        for (String sumField : needColFiled) {
            groupByDS.sum(sumField);
        }
        return groupByDS.finish();
    }

    public static Map<String, String> getFieldMap(DataSet dataSet, String typeField) {
        HashMap<String, String> map = new HashMap<>(16);
        // Every row, even one repeating a value, gets a new key, because each code is reserved
        // before the next row is read.
        Iterator<Row> iterator = dataSet.copy().iterator();
        Set<Integer> hashCodes = new HashSet<>(32);
        while (iterator.hasNext()) {
            Row row = iterator.next();
            String field = row.getString(typeField);
            // 按字段值生成不重复的键
            int code = getHashCode(hashCodes, String.valueOf(field));
            hashCodes.add(code);
            String hashCode = String.valueOf(code);
            map.put(hashCode, field);
        }
        return map;
    }

    public static int getHashCode(Set<Integer> hashCodes, String s) {
        // Negative hash codes are flipped to positive; Integer.MIN_VALUE stays negative because
        // its negation overflows.
        int i = s.hashCode();
        if (i < 0) {
            i = -1 * i;
        }
        if (hashCodes == null) {
            return i;
        }
        // Probes upward past codes already taken; if 7 and 8 are used, a string hashing to 7 gets
        // 9. The caller must add the result to the set itself.
        while (hashCodes.contains(i)) {
            i++;
        }
        return i;
    }
}
