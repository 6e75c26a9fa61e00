/*
 * Runs a bank-distribution cash position report whose query gets the displayType from the form's
 * show parameters, then turns rate columns into two-decimal numbers or percent strings.
 * packageData keeps hyperlinks only on group rows and bank category cells, and hyperLinkClick uses
 * them to drill into the same report for one org in a new tab or to open tda_cashotherbankrpt as a
 * modal popup. Drill-down forms get the "next" flag, a Base64 filter and the orgid, and itemClick
 * reads these back when opening the detail report. The show-all button sets an isShowAll query
 * flag that a toolbar refresh click resets, and cell style rules mark the merge-offset row.
 */
package kd.tmc.tda.report.cash.form;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.mvc.report.ReportListModel;
import kd.bos.mvc.report.ReportView;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.events.CellStyleRule;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.tmc.fbp.common.helper.SnapDataHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tda.common.constant.MetaToDetailPluginMap;
import kd.tmc.tda.common.enums.AcctDisplayByBankTypeEnum;
import kd.tmc.tda.common.helper.HomeOverviewHelper;

/**
 * 资金头寸银行分布表
 */
public class CashBankListPlugin extends AbstractReportFormPlugin implements HyperLinkClickListener {
    private static final String ORGID = "orgid";
    private static final String FILTER = "filter";
    private static final String DISPLAY_TYPE = "displayType";
    /**
     * Field keys with this prefix are bank category columns: they keep their link on every row and
     * open the other-bank popup when clicked.
     */
    private static final String PREFIX = "bankcate_";
    private static final String FILTER_COMPANY = "filter_company";
    private static final String BTN_SHOWALL ="btn_showall";//返回全部数据

    /**
     * The displayType custom param is added to the filter before each query, so the query side can
     * split domestic and foreign banks; if the param is absent, a null value is added.
     */
    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        ReportShowParameter formShowParameter = (ReportShowParameter)this.getView().getFormShowParameter();
        queryParam.getFilter().addFilterItem(DISPLAY_TYPE, formShowParameter.getCustomParams().get(DISPLAY_TYPE));
        return super.verifyQuery(queryParam);
    }

    /**
     * Rate column names are worked out once per batch from the collection's type, not per row, and
     * every row is then formatted in place.
     */
    @Override
    public void processRowData(String gridPk, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
        super.processRowData(gridPk, rowData, queryParam);
        BigDecimal onehundred = new BigDecimal("100");
        Iterator<DynamicObject> iterator = rowData.iterator();
        Set<String> showColName = getRateColName(rowData);
        while (iterator.hasNext()){
            DynamicObject row = iterator.next();
            setCellShow(onehundred, showColName, row);
        }

    }

    /**
     * 设置行列格式
     * @param onehundred ： 100整数
     * @param showColName ： 比例列
     * @param row ： 当前数据集
     */
    private static void setCellShow(BigDecimal onehundred, Set<String> showColName, DynamicObject row) {
        // Empty values count as zero. Columns ending in "amountrate" hold fractions and become
        // percent strings: 0.12345 × 100 = 12.345, which HALF_UP turns into "12.35%". Other
        // columns stay numbers, rounded to two decimals.
        for ( String colName : showColName ){
            BigDecimal rateBigDecimal = StringUtils.isEmpty(row.getString(colName)) ? BigDecimal.ZERO : row.getBigDecimal(colName);
            if (colName.endsWith("amountrate")){
                String showStr = rateBigDecimal.multiply(onehundred).setScale(2, RoundingMode.HALF_UP).toString()  + "%";
                row.set(colName, showStr);
                continue;
            }
            // For example, 3.14159 becomes 3.14, and 2.005 becomes 2.01.
            rateBigDecimal = rateBigDecimal.setScale(2,RoundingMode.HALF_UP);
            row.set(colName, rateBigDecimal);
        }
    }

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        // Without these registrations, itemClick and hyperLinkClick would never be called for the
        // toolbar or the report grid.
        this.addItemClickListeners("toolbarap");
        ReportList reportlist = (ReportList)this.getView().getControl("reportlistap");
        reportlist.addHyperClickListener(this);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        // The detail report always opens in a new main tab, and its parameters depend on how this
        // form was opened: as a drill-down, from the home page, or at top level.
        if (key.equals("btn_showdetail")){
            ReportShowParameter param = new ReportShowParameter();
            FormShowParameter formShowParameter = getView().getFormShowParameter();
            // In a drill-down, the orgid custom param is expected to be the String that
            // hyperLinkClick stores, and it is parsed back to a Long here.
            if(formShowParameter.getCustomParam("next") != null){  //穿透
                ReportQueryParam queryParam = this.getQueryParam();
                FilterInfo filter = queryParam.getFilter();
                Long orgId = Long.valueOf((String)formShowParameter.getCustomParam(ORGID));
                param.getCustomParams().put(ORGID, orgId);
                param.getCustomParams().put("next", true);
                param.getCustomParams().put(FILTER, SerializationUtils.serializeToBase64(filter));
            }else if(formShowParameter.getCustomParam("home")!=null){
                param.getCustomParams().put("home", Boolean.TRUE);
            }else{
                param.getCustomParams().put("next", true);
                param.getCustomParams().put(FILTER, SerializationUtils.serializeToBase64(this.getQueryParam().getFilter()));
            }
            // Entities that share a plugin are mapped to one key first, so the plugin info lookup
            // and the "entity" param both use that key.
            String entity = this.getView().getEntityId();
            if (MetaToDetailPluginMap.getSamePluginMap().get(entity) != null){
                entity = (String) MetaToDetailPluginMap.getSamePluginMap().get(entity);
            }
            Map<String, Object> pluginInfo = MetaToDetailPluginMap.getPluginInfo(entity);
            // A caption is set only when plugin info names a plugin; DOMESTIC gets the domestic
            // caption, and any other display type gets the foreign one.
            if (pluginInfo.get("plugin") != null){
                if(AcctDisplayByBankTypeEnum.DOMESTIC.getValue().equals(formShowParameter.getCustomParam(DISPLAY_TYPE))){
                    param.setCaption(ResManager.loadKDString("资金头寸境内银行分布表明细", "CashBankListPlugin_0", "tmc-tda-report", new Object[0]));
                }else{
                    param.setCaption(ResManager.loadKDString("资金头寸境外银行分布表明细", "CashBankListPlugin_1", "tmc-tda-report", new Object[0]));
                }
            }
            param.getCustomParams().put(DISPLAY_TYPE, formShowParameter.getCustomParam(DISPLAY_TYPE));
            param.getCustomParams().put("entity", entity);
            param.setFormId("tda_treedetailcommonrpt");
            param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            getView().showForm(param);
        } else if (BTN_SHOWALL.equals(key)){
            // The flag is put into the query's custom params before the refresh, so the re-run
            // query sees it; the button is then hidden until beforeItemClick shows it again.
            this.getQueryParam().getCustomParam().put("isShowAll", true);
            this.getView().invokeOperation("refresh");
            this.getView().setVisible(false, new String[]{BTN_SHOWALL});

        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String key = evt.getItemKey();
        // A toolbar refresh click clears isShowAll and shows the show-all button again, so a
        // normal refresh goes back to the default data.
        if("refresh".equals(key)) {
            this.getQueryParam().getCustomParam().put("isShowAll", false);
            this.getView().setVisible(true, new String[]{BTN_SHOWALL});
        }

    }

    public void hyperLinkClick(HyperLinkClickEvent event) {
        // There are two cases: bank category cells open a modal popup for the clicked org, and
        // other links on group rows drill into this same report for that org.
        int rowIndex = event.getRowIndex();
        ReportList rptList = (ReportList) event.getSource();
        //当前行数据
        DynamicObject row = rptList.getReportModel().getRowData(rowIndex);
        String isGroupNode = row.getString("isgroupnode");
        long orgid = row.getLong("orgid");
        String fieldName = event.getFieldName();
        if (EmptyUtil.isNoEmpty(fieldName) && fieldName.startsWith(PREFIX)) {
            ReportShowParameter param = new ReportShowParameter();
            param.getOpenStyle().setShowType(ShowType.Modal);
            Map<String, Object> paramMap = SnapDataHelper.transQueryParam(getQueryParam());
            // The parent org is the id of the first entry in the filter_company value of the
            // converted query params.
            long parentId = ((DynamicObject)((DynamicObjectCollection) paramMap.get(FILTER_COMPANY)).get(0)).getLong("id");
            param.getCustomParams().put("parent_id", Long.toString(parentId));
            // When the row's orgid counts as empty, the parent id is used instead, so the popup
            // always gets a current org.
            if (EmptyUtil.isEmpty(orgid)){
                param.getCustomParams().put("current_org_id", Long.toString(parentId));
            }else{
                param.getCustomParams().put("current_org_id", Long.toString(orgid));
            }
            // displayType here comes from the converted query params, which carry the filter item
            // added in verifyQuery.
            param.getCustomParams().put(DISPLAY_TYPE, paramMap.get(DISPLAY_TYPE));
            if (this.getView().getFormShowParameter().getCustomParams().get("home") != null) {
                param.getCustomParams().put("home", Boolean.TRUE);
            }
            param.setFormId("tda_cashotherbankrpt");
            this.getView().showForm(param);
            return;
        }

        // Only group rows with an org id can drill down; packageData already removes links from
        // the other rows, so this is the matching check on the click side.
        if (EmptyUtil.isEmpty(orgid) || !"1".equals(isGroupNode)){
            //若行数据不是分组数据则不作处理
            return;
        }
        ReportQueryParam queryParam = this.getQueryParam();
        FilterInfo filter = queryParam.getFilter();
        //创建一个参数对象
        ReportShowParameter param = new ReportShowParameter();
        //设置本报表展示更详细的组织数据
        param.getCustomParams().put(ORGID, Long.toString(orgid));
        ReportShowParameter formShowParameter = (ReportShowParameter) this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        //把原来的过滤和参数都展示在新的页面
        param.getCustomParams().put(DISPLAY_TYPE, customParams.get(DISPLAY_TYPE));
        // The filter is serialized as Base64 so the new tab can restore it, and "next" marks the
        // form as a drill-down, which itemClick reads.
        param.getCustomParams().put(FILTER, SerializationUtils.serializeToBase64(filter));
        param.getCustomParams().put("next", Boolean.TRUE);
        param.setFormId(formShowParameter.getFormId());
        param.setCaption(formShowParameter.getCaption());
        //在新的标签页展示
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        HomeOverviewHelper.hyperLinkClickFromHome(this.getView(), param);
        this.getView().showForm(param);
    }

    /**
     * Bank category columns keep their links on every row. Any other column that has a formatted
     * value on a non-group row is put in the no-link set, so only group rows stay clickable there.
     */
    @Override
    public void packageData(PackageDataEvent packageDataEvent) {
        super.packageData(packageDataEvent);
        DynamicObject row = packageDataEvent.getRowData();
        String isGroupNode = row.getString("isgroupnode");
        Object formatValue = packageDataEvent.getFormatValue();
        String fieldKey = ((ReportColumn)packageDataEvent.getSource()).getFieldKey();

        if (fieldKey.startsWith(PREFIX)){
            return;
        }
        if (formatValue != null && !"1".equals(isGroupNode)) {
            packageDataEvent.getNoLinkKey().add(fieldKey);
        }
    }


    /**
     * 获取比例列的字段
     * @param rowData： 行数据集
     */
    private Set<String> getRateColName(DynamicObjectCollection rowData){

        // The "bank" prefix also matches bankcate_ fields, so bank category values are rounded to
        // two decimals too.
        DataEntityPropertyCollection properties = rowData.getDynamicObjectType().getProperties();

        return properties.stream()
                .filter(property -> StringUtils.isNotEmpty(property.getName())
                        && property.getName().startsWith("bank"))
                .map(IDataEntityProperty::getName)
                .collect(Collectors.toSet());

    }

    @Override
    public void setCellStyleRules(List<CellStyleRule> cellStyleRules) {
        // Candidates are checked in the order org_name, mixorgname, orgname, and retainAll keeps
        // that order, so the first one present in the result builds the condition, for example:
        // org_name = '<merge-offset label>'. When none of them is present, the method returns
        // without adding rules or calling super.
        ReportView reportView = (ReportView) getView();
        ReportListModel reportModel = (ReportListModel) reportView.getReportList().getReportModel();
        List<ReportColumn> reportColumnList = reportModel.getReportTaskResult().getReportColumnList();
        Set<String> columns = reportColumnList.stream().map(ReportColumn::getFieldKey).collect(Collectors.toSet());

        //合并抵消的名称
        String mergeName = ResManager.loadKDString("合并抵消", "DecisionAnlsPenetrateCommonListPlugin_0", "tmc-tda-formplugin", new Object[0]);
        List<String> ruleNames = new ArrayList<>(Arrays.asList("org_name", "mixorgname", "orgname"));
        ruleNames.retainAll(columns);
        if (ruleNames.size() == 0) {
            return;
        }
        StringBuilder conditionBuilder = new StringBuilder(ruleNames.get(0))
                .append(" = '").append(mergeName).append("'");
        if (CollectionUtils.isNotEmpty(columns) && CollectionUtils.isNotEmpty(ruleNames)) {
            // For each column, a red rule marks every cell in the merge-offset row.
            columns.forEach(fieldKey -> {
                //合并抵消涂红
                CellStyleRule cellStyleRule = createCellStyleRule("red", fieldKey, conditionBuilder.toString());
                cellStyleRules.add(cellStyleRule);
            });
            columns.forEach(fieldKey -> {
                //合并抵消行中值为0.00或0.00%则涂白字体
                String suffix = String.format(" and (%1$s ='0.00' or %1$s ='0.00 %%' or %1$s ='0.00%%')", fieldKey);
                CellStyleRule cellStyleRule = createCellStyleRule("white", fieldKey, conditionBuilder + suffix);
                cellStyleRules.add(cellStyleRule);
            });
        }
        super.setCellStyleRules(cellStyleRules);
    }

    /**
     * Every rule built here has a white background and degree 100; only the text colour, field and
     * condition differ.
     */
    private CellStyleRule createCellStyleRule(String color, String fieldKey, String condition) {
        CellStyleRule cellStyleRule = new CellStyleRule();
        cellStyleRule.setFieldKey(fieldKey);
        cellStyleRule.setForeColor(color);
        cellStyleRule.setBackgroundColor("white");
        cellStyleRule.setDegree(100);
        cellStyleRule.setCondition(condition);
        return cellStyleRule;
    }

}
