/*
 * Builds tree-shaped detail report data: query picks a detail plugin (this instance, or one
 * created by reflection from the entity mapping), takes its business DataSet and converts its
 * amount fields. It then hangs each business row under its organisation node from the chosen org
 * view and sums amounts up the levels. Business rows join organisations on rowid = company. A
 * group organisation that carries its own rows gets an extra synthetic node, so those rows sit
 * beside its child organisations. getColumns later turns the column item arrays captured during
 * query into report columns, so query must run first; getColumns clears the captured items
 * afterwards.
 */
package kd.tmc.tda.report.common.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.datatype.BigDecimalType;
import kd.bos.algo.datatype.IntegerType;
import kd.bos.algo.datatype.LongType;
import kd.bos.algo.olap.util.Pair;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ComboReportColumn;
import kd.bos.entity.report.MulComboReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DBServiceHelper;
import kd.tmc.fbp.common.helper.AmountTransHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.report.data.AbstractTmcListDataPlugin;
import kd.tmc.tda.common.constant.MetaToDetailPluginMap;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;

import org.apache.commons.lang.StringUtils;

/**
 * Subclasses supply the business DataSet and its sum fields through the abstract hooks; the other
 * protected methods are defaults they may override.
 */
public abstract class AbstractDetailDataPlugin extends AbstractTmcListDataPlugin {

    private static final Log logger = LogFactory.getLog(AbstractDetailDataPlugin.class);


    /**
     * Marker in column item slot 2 that makes getColumns build a multi-select combo column whose
     * field type is still reported as combofield.
     */
    public static final String TYPE_MULCOMBO = "MulComboReportColumn";
    public static final String MODEL = "tmc-tda-report";
    /**
     * Bookkeeping columns that every tree node row carries; they are kept out of the default-value
     * map, the group-by field lists and the fields passed for level summing.
     */
    private static final List<String> TREELIST = Arrays.asList("rowid", "pid", "isgroupnode", "level", "sumlevel");
    private static final String LONGNUMBER = "longnumber";
    /**
     * Serves both as the organisation-side join key and as the per-row id column that updateRowId
     * regenerates.
     */
    private static final String rowid = "rowid";

    //子类Column记录
    private List<Object[]> columnItems;
    /**
     * Subclasses override this to return their column definitions; each Object[] holds field key,
     * caption, field type, zero-show flag text and, for combo types, a List of ValueMapItem.
     */
    protected List<Object[]> getColumnItems() {
        return columnItems;
    }


    /**
     * Returns the raw business rows; a row is hung on the tree only if its company field equals an
     * organisation rowid.
     */
    protected abstract DataSet getDataSet(Map<String, Object> paramMap);
    /**
     * Amount fields that are both converted and summed level by level.
     */
    protected abstract List<String> getSumLists();
    /**
     * Business field that receives the organisation name on organisation rows; it is excluded from
     * the default-value map.
     */
    protected String getBaseString() {
        return "orgname";
    }
    protected List<String> getOrderByList() {
        return Collections.emptyList();
    }

    public Map<String,String> getHyperlinkMap(){
       return Collections.emptyMap();
    }

    /**
     * 超链接点击事件对应的实体名
     */
    public Function<HyperLinkClickEvent,String> getHyperlinkEntity(){
        return hyperlinkEntity -> "";
    }

    /**
     * When true, rows whose every sum field is zero or null are dropped after summing; when false,
     * getNotNullFilterStr is applied instead if it is non-empty.
     */
    protected Boolean getIsRemoveNoDataFlag() {
        return Boolean.TRUE;
    }
    protected String getNotNullFilterStr() {
        return null;
    }

    /**
     * A non-null value is appended to the sum list after amount conversion, so that field is
     * summed but never converted.
     */
    protected String getCountField() {
        return null;
    }

    /**
     * Last hook, applied after summing and ordering.
     */
    protected DataSet beforeReturn(DataSet dataSet){
        return dataSet;
    }

    /**
     * query adds the sum fields into the returned set, so the default hands back a fresh mutable
     * set.
     */
    protected Set<String> getCovertList(){
        return new HashSet<>() ;
    }

    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object o) {
        Map<String, Object> paramMap = transQueryParam(reportQueryParam);
        Object entity = reportQueryParam.getCustomParam().get("entity");
        // Custom parameters are merged only for entities in ENTITY_SET, overwriting same-named
        // keys from transQueryParam.
        if(MetaToDetailPluginMap.ENTITY_SET.contains(entity)){
            paramMap.putAll(reportQueryParam.getCustomParam());
        }
        // Every hook from here on is called on the chosen plugin, which is this instance unless
        // the entity maps to another class.
        AbstractDetailDataPlugin detailPlugin = getDetailPlugin(reportQueryParam);
        DataSet dataSet = detailPlugin.getDataSet(paramMap);
        List<String> stat = detailPlugin.getSumLists();

        Set<String> covertStat =detailPlugin.getCovertList();
        if(EmptyUtil.isNoEmpty(stat)){
            covertStat.addAll(stat);
        }

        String baseStr = detailPlugin.getBaseString();
        List<String> orderByList = detailPlugin.getOrderByList();
        Boolean isRemoveNoDataFlag = detailPlugin.getIsRemoveNoDataFlag();
        String notNullFilterStr = detailPlugin.getNotNullFilterStr();

        if(EmptyUtil.isNoEmpty(covertStat)){
            dataSet = AmountTransHelper.dealAmountConvert(dataSet,paramMap,covertStat);
        }

        // The list is copied before appending, so the list returned by getSumLists is not changed.
        if(detailPlugin.getCountField() !=null ){
            stat = new ArrayList<>(stat);
            stat.add(detailPlugin.getCountField());
        }
        // The base field maps to the expression orgname, so organisation rows fill it with their
        // own name.
        Map<String, String> vTreeBaseMap = Collections.singletonMap(baseStr, "orgname");
        Map<String, String> vbizBaseMap = getBizBaseMap(dataSet, stat, vTreeBaseMap);

        Long orgViewId = ((DynamicObject) paramMap.get("orgview")).getLong("id");
        DataSet  orgDateSet       = TmcOrgDataHelper.getOrgDateSet(orgViewId).addField("0","sumlevel");

        List<Long> allOrgIds = (List<Long>) paramMap.get("allorgids");
        // Keeps only the organisations listed in allorgids; the list is bound to the filter
        // through the named parameter.
        orgDateSet = orgDateSet.filter("rowid in allOrgIds", Collections.singletonMap("allOrgIds", allOrgIds));

        // Forces the selected organisation's pid to 0 so it becomes the root; e.g. with org id
        // 100, row 100 gets pid 0 and every other row keeps its parent.
        StringBuilder sb      = new StringBuilder("case when rowid =");
        sb.append(((DynamicObject) paramMap.get("org")).get("id")).append(" then 0 else pid end");
        orgDateSet = orgDateSet.updateField("pid", sb.toString());

        //业务数据挂组织树
        dataSet =getBizDsWithOrgTree(dataSet, rowid, "company", stat, vTreeBaseMap, vbizBaseMap, orgDateSet);
        //按层级汇总
        dataSet=getSumDataSet(dataSet,stat,isRemoveNoDataFlag,  notNullFilterStr);

        // Only null skips sorting; the default empty list still reaches orderBy with no fields.
        if (orderByList != null) {
            dataSet = dataSet.orderBy(orderByList.toArray(new String[orderByList.size()]));
        }
        dataSet = detailPlugin.beforeReturn(dataSet);

        return dataSet;
    }

    /**
     * If the mapping holds a plugin Pair, the class named by its first value is created through
     * its no-arg constructor, and its column items are captured into this instance for getColumns.
     * On any failure it logs and falls back to this instance.
     */
    private AbstractDetailDataPlugin getDetailPlugin(ReportQueryParam reportQueryParam){

        String entity = (String) reportQueryParam.getCustomParam().get("entity");
        AbstractDetailDataPlugin detailPlugin = this;
        String pluginName = "";
        Map<String, Object> pluginInfo = MetaToDetailPluginMap.getPluginInfo(entity);
        if (pluginInfo.get("plugin") != null) {
            try {
                Pair<String, String> pluginPair = (Pair<String, String>) pluginInfo.get("plugin");
                pluginName = pluginPair.getValue0();
                detailPlugin = (AbstractDetailDataPlugin) Class.forName(pluginName).newInstance();
                columnItems = detailPlugin.getColumnItems();
            } catch (Exception e) {
                // Only the simple class name, the text after the last dot, is logged.
                logger.info(String.format("映射获取明细DataSet失败，pulgin name is %s", pluginName.substring(pluginName.lastIndexOf(".") + 1)));
            }
        }
        // Hyperlink entries are filled from the chosen plugin only when either one is absent, so
        // an existing pair stays.
        if(pluginInfo.get("hyperlink") == null || pluginInfo.get("hyperlinkEntity") == null){//setting 超链接用
            pluginInfo.put("hyperlink",detailPlugin.getHyperlinkMap());
            pluginInfo.put("hyperlinkEntity",detailPlugin.getHyperlinkEntity());
        }
        return detailPlugin;
    }

    /**
     * Builds one report column per column item. Hyperlink keys and values come from the plugin
     * info for the same entity, as filled in by getDetailPlugin during query.
     */
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        ReportQueryParam queryParam = getQueryParam();
        String entity = (String) queryParam.getCustomParam().get("entity");

        Map<String, Object> pluginInfo = MetaToDetailPluginMap.getPluginInfo(entity);

        //超链接记录
        Map<String, String> hyperlinks = (Map<String, String>) pluginInfo.get("hyperlink");
        Set<String> hyperlinkKeys = null,hyperlinkValues = null;
        if(hyperlinks != null){
            hyperlinkKeys = hyperlinks.keySet();
            hyperlinkValues = new HashSet<>(hyperlinks.values());
        }


        // Prefers items captured from a mapped plugin; otherwise it calls this instance's own
        // getColumnItems override.
        List<Object[]> columnList = this.columnItems != null ? this.columnItems : getColumnItems();
        for (Object[] obj : columnList) {
            ReportColumn newReportColumn = new ReportColumn();
            String columnFieldKey  = obj[0].toString();
            newReportColumn.setFieldKey(columnFieldKey);
            newReportColumn.setFieldType(obj[2].toString());

            // Rate fields show 8 decimals and the interest-rate fields below show 10; both read
            // the zero-show flag from slot 3.
            if("rate".equals(columnFieldKey) || "gm_rate".equals(columnFieldKey)){
                newReportColumn.setZeroShow(Boolean.parseBoolean(obj[3].toString()));
                newReportColumn.setScale(8);
            }else if("avgintrate".equals(columnFieldKey) || "intrate".equals(columnFieldKey)|| "referenceratevalue".equals(columnFieldKey)
                    || "ratefloatpoint".equals(columnFieldKey)|| "startloanrate".equals(columnFieldKey)|| "loanrate".equals(columnFieldKey)){
                newReportColumn.setZeroShow(Boolean.parseBoolean(obj[3].toString()));
                newReportColumn.setScale(10);
            } else  if("decimal".equals(obj[2].toString())){
                newReportColumn.setZeroShow(Boolean.parseBoolean(obj[3].toString()));
                newReportColumn.setScale(2);
            }else if("combofield".equals(obj[2].toString())){
                ComboReportColumn comboReportColumn = new ComboReportColumn();
                comboReportColumn.setFieldKey(columnFieldKey);
                comboReportColumn.setCaption(new LocaleString(obj[1].toString()));
                comboReportColumn.setFieldType(obj[2].toString());
                comboReportColumn.setComboItems((List<ValueMapItem>) obj[4]);
                columns.add(comboReportColumn);
                continue;
            }else if (TYPE_MULCOMBO.equals(obj[2].toString())) {
                ComboReportColumn comboReportColumn = new MulComboReportColumn();
                comboReportColumn.setFieldKey(columnFieldKey);
                comboReportColumn.setFieldType("combofield");
                comboReportColumn.setCaption(new LocaleString(obj[1].toString()));
                comboReportColumn.setComboItems((List<ValueMapItem>) obj[4]);
                columns.add(comboReportColumn);
                continue;
            }else {
                // Keys of the hyperlink map become clickable and its values are hidden; e.g. with
                // {"billno":"billid"}, billno is a link and billid is hidden, unless either is a
                // rate, decimal or combo column.
                if (hyperlinkKeys != null && hyperlinkKeys.contains(columnFieldKey)){
                    newReportColumn.setHyperlink(true);
                } else if (hyperlinkValues != null && hyperlinkValues.contains(columnFieldKey)){
                    newReportColumn.setHide(true);
                }
            }
            newReportColumn.setCaption(new LocaleString(obj[1].toString()));
            columns.add(newReportColumn);

        }
        // Clearing the captured items means the next getColumns call uses what the next query
        // captures, or this instance's override.
        columnItems = null;
        return columns;
    }

    /**
     * @description: 获取DataSet数据集vbizMap信息
     * @param bizDsBase ：业务查询结果DataSet
     * @param sumList ：求和字段
     * @param vTreeBaseMap ：组织零值匹配校验Map（key：field；value：fieldName；如果为null，则对组织零值不进行处理）
     * @return 业务字段默认值Map（key：field；value：fieldDefaultValue）
     */
    private Map<String, String> getBizBaseMap(DataSet bizDsBase, List<String> sumList, Map<String, String> vTreeBaseMap) {
        if (bizDsBase == null) {
            return Collections.emptyMap();
        }
        //业务数据所有字段infoList
        Map<String, DataType> bizDsBaseAllFieldMap = Arrays.stream(bizDsBase.getRowMeta().getFields())
                .collect(Collectors.toMap(Field::getName, Field::getDataType));
        // Every business field except the base field, sum fields, tree columns and longnumber
        // needs a filler value on node rows that have no business data.
        List<String> bizDsBaseAllFieldList = new ArrayList<>(bizDsBaseAllFieldMap.keySet());
        if (vTreeBaseMap != null) {
            bizDsBaseAllFieldList.removeAll(vTreeBaseMap.keySet());
        }
        bizDsBaseAllFieldList.removeAll(sumList);
        bizDsBaseAllFieldList.removeAll(TREELIST);
        bizDsBaseAllFieldList.remove(LONGNUMBER);
        // Values are expression strings for addFields; e.g. a BigDecimal field that is not summed
        // gets "0.00", a Long field "0L", and a string field "null".
        return bizDsBaseAllFieldList.stream().collect(Collectors.toMap(o -> o, o -> {
            DataType tDataType = bizDsBaseAllFieldMap.get(o);
            if (tDataType instanceof BigDecimalType) {
                return "0.00";
            }
            if (tDataType instanceof IntegerType) {
                return "0";
            }
            if (tDataType instanceof LongType) {
                return "0L";
            } else {
                return "null";
            }
        }));
    }

    /**
     * @description: 获取带组织树业务DataSet数据
     * @param bizDsBase ：业务数据DataSet（无校验）
     * @param lField ：组织主键/组织值
     * @param rField ：业务数据组织值
     * @param sumList ：汇总字段
     * @param vTreeBaseMap ：组织零值匹配校验Map（key：field；value：fieldName；如果为null，则对组织零值不进行处理）
     * @param vbizBaseMap ：业务数据零值匹配校验Map（key：field；value：fieldDefaultValue；如果为null，则对数据零值不进行处理）
     * @param orgDateSet : 组织dataset
     * @return kd.bos.algo.DataSet
     */
    public DataSet getBizDsWithOrgTree(DataSet bizDsBase,//业务数据DataSet
                                       String lField, //组织主键/组织值
                                       String  rField, //业务数据组织值
                                       List<String> sumList, //汇总字段
                                       Map<String, String> vTreeBaseMap, //组织零值匹配校验Map（key：field；value：fieldName）
                                       Map<String, String> vbizBaseMap,  //业务数据零值匹配校验Map（key：field；value：fieldDefaultValue）
                                       DataSet orgDateSet) {   //组织dataset
        //判空处理
        if (bizDsBase == null || lField == null || rField == null) {
            // Without business data or either join field name, the input is returned untouched.
            return bizDsBase;
        }

        if (vTreeBaseMap == null) {
            vTreeBaseMap = Collections.emptyMap();
        }
        if (vbizBaseMap == null) {
            vbizBaseMap = Collections.emptyMap();
        }
        //无组织数据或业务数据为空时，不挂组织树
        if (orgDateSet == null || bizDsBase.copy().isEmpty()) {
            // With no organisation set or no business rows, the rows stay flat at root level
            // instead of being attached to a tree.
            return getBizDsUpOrgTree(bizDsBase.addNullField(LONGNUMBER));
        }
        // Both join fields must exist, rowid on the organisation side and company on the business
        // side.
        boolean islField = Arrays.stream(orgDateSet.getRowMeta().getFields()).anyMatch(o -> o.getName().equals(lField));
        boolean isrField = Arrays.stream(bizDsBase.getRowMeta().getFields()).anyMatch(o -> o.getName().equals(rField));
        if (!(islField && isrField)) { //过滤左右组织关联字段是否存在
            return getBizDsUpOrgTree(bizDsBase.addNullField(LONGNUMBER));
        }

        //1.业务dataset组织机构树数据
        //1.1取业务数据所有字段 记录 不让改动
        List<String> fieldList = new ArrayList<>(TREELIST);
        fieldList.addAll(vTreeBaseMap.keySet());
        fieldList.addAll(vbizBaseMap.keySet());
        fieldList.addAll(sumList);
        fieldList.add(LONGNUMBER);
        // Fixed column order shared by all three parts of the final union; union needs identical
        // column lists.
        String[] selectField = fieldList.toArray(new String[fieldList.size()]);
        // One "0" per sum field, so node rows start with zero sums.
        String[] sumVel = sumList.stream().map(o -> "0").toArray(String[]::new);
        // Inner join: only business rows with a matching organisation survive, and each carries
        // that organisation's tree columns.
        DataSet bizDsOrgs0 = orgDateSet.copy().join(bizDsBase.copy()).on(lField, rField).select(selectField).finish();
        //1.2业务组织加组织职位名称 ：部门名称
        List<String> bankAcctvgb = new ArrayList<>(TREELIST);
        bankAcctvgb.addAll(vTreeBaseMap.keySet());
        bankAcctvgb.add(LONGNUMBER);
        // Collapses the rows of group organisations to one row per organisation, as the seed for a
        // synthetic node.
        DataSet bizDsOrgs1 = bizDsOrgs0.copy().where("isgroupnode='1'").groupBy(bankAcctvgb.toArray(new String[]{})).finish();

        bizDsOrgs1 = addMapFields(bizDsOrgs1, vbizBaseMap).addFields(sumVel, sumList.toArray(new String[]{}));

        // The synthetic node becomes a child of its organisation, one level deeper, and gets a
        // fresh rowid below.
        bizDsOrgs1 = bizDsOrgs1.updateField("pid", rowid).updateField("level", "level+1").select(selectField);
        bizDsOrgs1 = updateRowId(bizDsOrgs1);
        // Maps organisation rowid to synthetic node rowid; e.g. group org 200 with node 901 gives
        // {"200":"901"}.
        Map<String, String> tPidMap = getDsMap(bizDsOrgs1, "pid", rowid);
        // Each business row becomes a child of its organisation. The level offset is chosen once
        // for the whole set: 2 when any synthetic node exists, otherwise 1.
        DataSet bizDsOrgs2 = bizDsOrgs0.copy().updateField("pid", rowid).updateField("level", "level+" + (tPidMap.size() > 0 ? 2 : 1));
        bizDsOrgs2 = updateRowId(bizDsOrgs2);
        // Rows whose pid is a map key are moved under the synthetic node; e.g. rows of org 200 get
        // pid 901, while rows of leaf organisations keep their organisation as parent.
        bizDsOrgs2 = updatePId(bizDsOrgs2, tPidMap);
        //无结果集
        if (bizDsOrgs2 == null) {
            return bizDsOrgs2;
        }
        //2.组织dataset数据
        DataSet orgDateSet1 = addMapFields(orgDateSet, vbizBaseMap);
        orgDateSet1 = addMapFields(orgDateSet1, vTreeBaseMap);
        orgDateSet1 = orgDateSet1.addFields(sumVel, sumList.toArray(new String[]{})).select(selectField);

        //3.业务结果/组织
        DataSet allDateSet = bizDsOrgs2.union(bizDsOrgs1, orgDateSet1);

        return allDateSet;
    }

    /**
     * @description: 获取不带组织树的业务结果数据
     * @param bizDsBase ：业务dataset（无校验）
     * @return kd.bos.algo.DataSet
     */
    public DataSet getBizDsUpOrgTree(DataSet bizDsBase) {// 业务数据DataSet
        if (bizDsBase == null) {
            return bizDsBase;
        }
        // rowid starts as one generated id shared by all rows, and updateRowId then gives each row
        // its own; every row becomes a level-0, non-group root with pid 0.
        return updateRowId(bizDsBase.addFields(new String[]{String.valueOf(DBServiceHelper.genGlobalLongId()), "0", "'0'", "0"}, new String[]{"rowid", "pid", "isgroupnode", "level"}));
    }

    /**
     * @description: 给DataSet数据集添加Map字段信息
     * @param bizDataSet ：业务DataSet数据集
     * @param vTreeGbMap ：添加的字段Map信息
     * @return kd.bos.algo.DataSet
     */
    private DataSet addMapFields(DataSet bizDataSet, Map<String, String> vTreeGbMap) {//需要给数据加的字段Map信息
        DataSet bizDS = bizDataSet.copy();
        if (vTreeGbMap.size() > 0) {
            List<String> vTreeGbKeyList = new ArrayList<>(vTreeGbMap.size());
            List<String> vTreeGbValueList = new ArrayList<>(vTreeGbMap.size());
            for (Map.Entry<String, String> vTreeGbEntry : vTreeGbMap.entrySet()) {
                vTreeGbKeyList.add(vTreeGbEntry.getKey());
                vTreeGbValueList.add(vTreeGbEntry.getValue());
            }
            // Map keys become the new field names and map values their expressions.
            bizDS = bizDS.addFields(vTreeGbValueList.toArray(new String[]{}), vTreeGbKeyList.toArray(new String[]{}));
        }
        return bizDS;
    }

    /**
     * @description: 更新DataSet rowField的值（重新生成主键）
     * @param bizDsSet ：待处理DataSet数据集
     * @return kd.bos.algo.DataSet
     */
    private DataSet updateRowId(DataSet bizDsSet) {
        // getFieldList copes with null, so the list can be read before the null check.
        List<String> rowFieldList = getFieldList(bizDsSet);
        if (bizDsSet == null || !rowFieldList.contains(rowid)) {
            return bizDsSet;
        }
        //空数据集返回同结构的空数据集
        if (bizDsSet.isEmpty()) {
            // An empty set is returned as a new empty set with the same row meta.
            return DecisionAnlsHelper.createEmptyDataSet(bizDsSet.getRowMeta());
        }
        DataSet bizDs = bizDsSet.copy();
        // Rebuilds the rows with the same meta, putting a freshly generated global id, as a
        // string, in rowid and copying every other column by name.
        DataSetBuilder bizDsBulider =Algo.create(AbstractDetailDataPlugin.class.getSimpleName()).createDataSetBuilder(bizDs.getRowMeta());
        for (Row row : bizDs) {
            List<Object> updataRow = new ArrayList<>(rowFieldList.size());
            rowFieldList.forEach(rowField -> {
                if (rowid.equals(rowField)) {
                    updataRow.add(String.valueOf(DBServiceHelper.genGlobalLongId()));
                } else {
                    updataRow.add(row.get(rowField));
                }
            });
            bizDsBulider.append(updataRow.toArray());
        }
        return bizDsBulider.build();
    }

    /**
     * @description: 获取DataSet字段列表
     * @param bizDsBase ：待处理DataSet数据集
     * @return java.util.List<java.lang.String>
     */
    private List<String> getFieldList(DataSet bizDsBase) {
        if (bizDsBase == null) {
            return Collections.emptyList();
        }
        return Arrays.stream(bizDsBase.getRowMeta().getFields()).map(Field::getName).collect(Collectors.toList());
    }

    /**
     * @description: 将DataSet数据集转Map
     * @param bizDsSet ：待处理DataSet数据集
     * @param keyField ：DataSet的key字段
     * @param valueField ：DataSet的value字段
     * @return java.util.Map<java.lang.String,java.lang.String>
     */
    private Map<String, String> getDsMap(DataSet bizDsSet, String keyField, String valueField) {
        Map<String, String> tDsMap = new HashMap<String, String>(16);
        List<String> rowFieldList = getFieldList(bizDsSet);
        // Emptiness is tested on one copy and rows are read from another; if a key appears more
        // than once, the last row read wins.
        if (bizDsSet != null && !bizDsSet.copy().isEmpty() && rowFieldList.contains(keyField) && rowFieldList.contains(valueField)) {
            DataSet bizDs = bizDsSet.copy();
            for (Row row : bizDs) {
                tDsMap.put(row.getString(keyField), row.getString(valueField));
            }
            bizDs.close();
        }
        return tDsMap;
    }

    /**
     * @description: 更新DataSet pid的值
     * @param bizDsSet ：待处理DataSet数据集
     * @param tPidMap ：判断是否需要更新Map信息
     * @return kd.bos.algo.DataSet
     */
    private DataSet updatePId(DataSet bizDsSet, Map<String, String> tPidMap) {
        List<String> rowFieldList = getFieldList(bizDsSet);
        String pid ="pid";
        // Returns the input unchanged when there is nothing to remap.
        if (bizDsSet == null || bizDsSet.copy().isEmpty() || !rowFieldList.contains(pid) || tPidMap == null || tPidMap.size() < 1) {
            return bizDsSet;
        }
        DataSet bizDs = bizDsSet.copy();
        DataSetBuilder bizDsBulider = Algo.create(AbstractDetailDataPlugin.class.getSimpleName()).createDataSetBuilder(bizDs.getRowMeta());
        for (Row row : bizDs) {
            List<Object> updataRow = new ArrayList<>(rowFieldList.size());
            rowFieldList.forEach(rowField -> {
                // Only the pid column is rewritten, and only when its value is a map key.
                if (rowField.equals(pid) && tPidMap.containsKey(row.getString(rowField))) {
                    updataRow.add(tPidMap.get(row.getString(rowField)));
                } else {
                    updataRow.add(row.get(rowField));
                }
            });
            bizDsBulider.append(updataRow.toArray());
        }
        bizDs.close();
        return bizDsBulider.build();
    }

    public DataSet getSumDataSet(DataSet allDateSet,  List<String> sumList ,
                                 boolean isRemoveNoData, String notNullFilterStr){
        if(allDateSet == null || allDateSet.copy().isEmpty()){
            return allDateSet;
        }
        // The fields left after removing tree and sum columns are passed to getSumDataSetByLevel
        // as a comma-joined list.
        List<String> selectList = getFieldList(allDateSet);

        selectList.removeAll(TREELIST);
        selectList.removeAll(sumList);

        DataSet bizDs =getSumDataSetByLevel(allDateSet.copy(), sumList,
                String.join(",", selectList.toArray(new String[] {})));

        String[] fieldNames = bizDs.getRowMeta().getFieldNames();
        // The distinct pid values are exactly the rows that have at least one child.
        DataSet pidGroupDs= bizDs.copy().groupBy(new String[] { "pid" }).finish().select("pid parentid");

        bizDs=bizDs.leftJoin(pidGroupDs).on("rowid", "parentid")
                .select(fieldNames,  new String[] { "parentid" }).finish();


        // Marks a row as a group when some row names it as pid; e.g. with rows 100 (pid 0) and 901
        // (pid 100), row 100 gets '1' and row 901 gets '0'.
        bizDs=bizDs.updateField("isgroupnode", "case when parentid=null then '0' else '1' end ");
        if(isRemoveNoData){
            // The select drops the helper parentid column again.
            bizDs=bizDs.filter(getFilterStr(sumList)).select(fieldNames);
        }else if (StringUtils.isNotEmpty(notNullFilterStr)){
            // After the custom filter some children may be gone, so parents are recomputed, and
            // group nodes left with no children are dropped; leaves are kept.
            bizDs = bizDs.filter(notNullFilterStr).select(fieldNames);
            DataSet pidGroupDsNew = bizDs.copy().groupBy(new String[] { "pid" }).finish().select("pid parentid");
            bizDs = bizDs.leftJoin(pidGroupDsNew).on("rowid", "parentid")
                    .select(fieldNames,  new String[] { "parentid" }).finish();
             bizDs = bizDs.filter("isgroupnode = '0' or (isgroupnode = '1' and parentid != null)");
        }
        return bizDs;
    }

    /**
     * Arguments come in value/name pairs and need an even count; e.g. ("1","Yes","0","No") gives
     * two items.
     */
    public List<ValueMapItem> getValueMapItemList(String... valueMapStr){
        List<ValueMapItem> valueMapItemList = new ArrayList<>(10);
        for(int i = 0; i < valueMapStr.length; i+=2){
            ValueMapItem valueMapItem = new ValueMapItem("", valueMapStr[i],new LocaleString(valueMapStr[i + 1]));
            valueMapItemList.add(valueMapItem);
        }
        return valueMapItemList;
    }

    /**
     * Needs at least one field; the trim cuts the trailing " or ". E.g. ["amt"] gives "( amt !=0
     * and amt!=null )", so a row passes if any field is non-zero and not null.
     */
    public String getFilterStr(List<String> amountFields){
        StringBuilder filter = new StringBuilder();
        amountFields.forEach(o -> {
            filter.append("( ");
            filter.append(o);
            filter.append(" !=0 and ");
            filter.append(o);
            filter.append("!=null ) or ");
        });
        return filter.substring(0, filter.length()-4);
    }


}
