/*
 * Drives the report form for the end-of-period investment balance distribution. Before each query
 * it turns the 'click' custom parameter into customtype and datetype filters. After the query,
 * every column whose name starts with 'bank' is shown as a two-decimal string. Clicking a
 * bankcate_ cell opens tda_investamtotherbankrpt as a modal, passing the current filters and row
 * context as custom parameters; InvestAmtOtherBankFormPlugin.verifyQuery turns these back into
 * filters. packageData removes links from other cells except on group rows.
 */
package kd.tmc.tda.report.invest.form;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.EventObject;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.ShowType;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.util.StringUtils;
import kd.tmc.fbp.common.helper.SnapDataHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 期末投资余额分布
 */
public class InvestAmtBankFormPlugin extends AbstractReportFormPlugin implements HyperLinkClickListener {

    private final static String ORGID = "orgid";
    private final static String DISPLAY_TYPE = "displayType";
    private final static String PREFIX = "bankcate_";
    private final static String FILTER_COMPANY = "filter_company";

    private final static String DATE_TYPE = "datetype";
    private final static String TOP_BANKCATE = "topbankcate";

    @Override
    public void processRowData(String gridPk, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
        super.processRowData(gridPk, rowData, queryParam);
        for (DynamicObject row : rowData) {
            // Column names come from the collection's type, so the same set applies to every row.
            for (String colName : getRateColName(rowData)) {
                setCellShow(colName, row);
            }
        }
    }

    private static void setCellShow(String colName, DynamicObject row) {
        // 在表格中涉及到比例的需要带上 % 符号
        BigDecimal rateBigDecimal = StringUtils.isEmpty(row.getString(colName)) ? BigDecimal.ZERO : row.getBigDecimal(colName);
        String showStr = rateBigDecimal.setScale(2, RoundingMode.HALF_UP).toString();
        if (colName.endsWith("rate")) {
            showStr += " %";
        }
        // The formatted string replaces the numeric value in the row.
        row.set(colName, showStr);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 单元格打开银行机构分布标签
        ReportList reportlist = getControl("reportlistap");
        reportlist.addHyperClickListener(this);
    }

    /**
     * 参数校验
     */
    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        ReportShowParameter parameter = (ReportShowParameter)this.getView().getFormShowParameter();
        Map<String, Object> customParams = parameter.getCustomParams();
        // click字段包含两个信息，适用单位类型和适用期限单位
        String[] fields = parseClickField(customParams);
        // fields[0] becomes customtype, and fields[1] must parse as an int for datetype. The click
        // value therefore needs an underscore followed by a numeric part, or this throws.
        queryParam.getFilter().addFilterItem("customtype", fields[0]);
        queryParam.getFilter().addFilterItem("datetype", Integer.parseInt(fields[1]));
        queryParam.getFilter().addFilterItem("orgViewNumber", this.getPageCache().get("orgViewNumber"));
        return super.verifyQuery(queryParam);
    }

    /**
     * 解析参数
     */
    private String[] parseClickField(Map<String, Object> customParams) {
        String clickField = (String)customParams.get("click");
        if (EmptyUtil.isNoEmpty(clickField)) {
            // The value is split on every underscore, so a value shaped like 'month_41' gives
            // ['month', '41'].
            return clickField.split("_");
        }
        return new String[]{"month", "41"};
    }

    public void hyperLinkClick(HyperLinkClickEvent event) {
            int rowIndex = event.getRowIndex();
            ReportList rptList = (ReportList) event.getSource();
            DynamicObject row = rptList.getReportModel().getRowData(rowIndex);
            long orgId = row.getLong(ORGID);
            String fieldName = event.getFieldName();
                // Only bankcate_ columns open the drill-down; clicks on other cells do nothing.
                if (!EmptyUtil.isEmpty(fieldName) && fieldName.startsWith(PREFIX)) {
                    // 选中列才给显示对应的window
                    ReportShowParameter param = new ReportShowParameter();
                    param.getOpenStyle().setShowType(ShowType.Modal);
                    Map<String, Object> paramMap = SnapDataHelper.transQueryParam(this.getQueryParam());
                    // parent_id is the first company in filter_company, so that filter must hold
                    // at least one entry.
                    long parentId = ((DynamicObject)((DynamicObjectCollection)paramMap.get(FILTER_COMPANY)).get(0)).getLong("id");
                    param.getCustomParams().put("parent_id", Long.toString(parentId));
                    param.getCustomParams().put("customtype", paramMap.get("customtype"));
                    param.getCustomParams().put(DATE_TYPE, paramMap.get(DATE_TYPE));
                    param.getCustomParams().put(TOP_BANKCATE, row.getString(TOP_BANKCATE));
                    // A row whose orgid counts as empty falls back to the parent company.
                    if (EmptyUtil.isEmpty(orgId)) {
                        param.getCustomParams().put("current_org_id", Long.toString(parentId));
                    } else {
                        param.getCustomParams().put("current_org_id", Long.toString(orgId));
                    }
                    // The home flag is passed on only when this form was itself opened with it.
                    if (this.getView().getFormShowParameter().getCustomParams().get("home") != null) {
                        param.getCustomParams().put("home", Boolean.TRUE);
                    }
                    // 过滤出来对应的银行类型，如果选择的列是理财金额显示银行列表，如果选择的该列是其他列显示其他非银行列表
                    param.setFormId("tda_investamtotherbankrpt");
                    // bankcate_0amount opens the bank view; every other bankcate_ column opens the
                    // finance view under its own caption.
                    if ("bankcate_0amount".equals(fieldName)) {
                        param.getCustomParams().put(DISPLAY_TYPE, "bank");
                    } else {
                        param.getCustomParams().put(DISPLAY_TYPE, "finance");
                        param.setCaption(ResManager.loadKDString("投资理财金额其他金融机构分布", "InvestAmtBankFormPlugin_0", "tmc-tda-report"));
                    }
                    this.getView().showForm(param);
                }
    }

    /**
     * 设置单元格的超链
     * @param packageDataEvent
     */
    @Override
    public void packageData(PackageDataEvent packageDataEvent) {
        super.packageData(packageDataEvent);
        DynamicObject row = packageDataEvent.getRowData();
        String isGroupNode = row.getString("isgroupnode");

        // 表格中单元格的值，不做任何处理
        Object formatValue = packageDataEvent.getFormatValue();
        String fieldKey = ((ReportColumn)packageDataEvent.getSource()).getFieldKey();
        // bankcate_ columns return before the check below, so they always keep their link.
        if (fieldKey.startsWith(PREFIX)) {
            // 银行分布列特殊处理
            return;
        }
        // 非汇总行不需要超链
        if (formatValue != null && !"1".equals(isGroupNode)) {
            packageDataEvent.getNoLinkKey().add(fieldKey);
        }
    }

    private Set<String> getRateColName(DynamicObjectCollection rowData) {
        DataEntityPropertyCollection properties = rowData.getDynamicObjectType().getProperties();
        // The 'bank' prefix also matches bankcate_ columns, so they are formatted too, but only
        // names ending in 'rate' get a percent sign.
        return properties.stream()
                .filter(r -> StringUtils.isNotEmpty(r.getName()) && r.getName().startsWith("bank"))
                .map(IDataEntityProperty::getName).collect(Collectors.toSet());
    }

}
