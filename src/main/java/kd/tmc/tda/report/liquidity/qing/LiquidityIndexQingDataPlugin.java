/*
 * Supplies the liquidity indicator columns, data and cell formatting for a Qing report, along with
 * the list of reports it can link to. getColumnItems defines 41 columns: orgname as text, then
 * eight indicators each followed by their year-on-year and month-on-month columns, then 16
 * growth-rate columns, all numeric. The first constructor call copies the numeric codes into the
 * static NUMBER_FIELD_LIST, which translateCellDisplay later reads to zero-fill and round cells.
 * getDataSet sets the query date in the filter map before it hands the map to
 * LiquidityIndexQingDataHelper. The subclasses shown override only getShowFormId or
 * refreshFromHome and inherit the rest.
 */
package kd.tmc.tda.report.liquidity.qing;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.qing.QingFieldType;
import kd.bos.form.IFormView;
import kd.bos.mvc.SessionManager;
import kd.bos.report.ReportShowParameter;
import kd.tmc.tda.common.helper.LiquidityDataCheckHelper;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsQingDataPlugin;
import kd.tmc.tda.report.liquidity.helper.LiquidityIndexQingDataHelper;

/**
 * 流动性指标 - 界面扩展插件，主要用于提供聚合数据和明细数据的取数逻辑
 */
public class LiquidityIndexQingDataPlugin extends AbstractDecisionAnlsQingDataPlugin {

    /**
     * Resource project name passed as the third argument to every ResManager.loadKDString call in
     * getColumnItems, so all column labels are looked up in this one project.
     */
    protected static final String TMC_TDA_REPORT = "tmc-tda-report";

    /**
     * The only column typed String in getColumnItems, so it never enters NUMBER_FIELD_LIST;
     * getFormPrimaryKey returns it for every report id.
     */
    private static final String ORGNAME = "orgname";// 主键
    /**
     * Each of the eight indicator codes below is followed by its year-on-year and month-on-month
     * codes, in the same order they are added as columns.
     */
    private static final String ASSETSDEBTRATE = "assetsdebtrate";// 资产负债率
    private static final String LASTYEARRATE_ALM = "lastyearrate_alm";// 资产负债率同比
    private static final String LASTMONTHRATE_ALM = "lastmonthrate_alm";// 资产负债率环比
    private static final String INTDEBTRATE = "intdebtrate";// 有息负债率
    private static final String LASTYEARRATE_IBR = "lastyearrate_ibr";// 有息负债率同比
    private static final String LASTMONTHRATE_IBR = "lastmonthrate_ibr";// 有息负债率环比
    private static final String QUICKRATIO = "quickratio";// 速动比例
    private static final String LASTYEARRATE_QR = "lastyearrate_qr";// 速动比例同比
    private static final String LASTMONTHRATE_QR = "lastmonthrate_qr";// 速动比例环比
    private static final String FLOWRATIO = "flowratio";// 流动比例
    private static final String LASTYEARRATE_FR = "lastyearrate_fr";// 流动比例同比
    private static final String LASTMONTHRATE_FR = "lastmonthrate_fr";// 流动比例环比
    private static final String INTCOVERRATIO = "intcoverratio";// 利息保障倍数
    private static final String LASTYEARRATE_ICR = "lastyearrate_icr";// 利息保障倍数同比
    private static final String LASTMONTHRATE_ICR = "lastmonthrate_icr";// 利息保障倍数环比
    private static final String FUNDDUETHREEMTHRATIO = "fundduethreemthratio";// 货币资金对3个月内到期债务覆盖倍数
    private static final String LASTYEARRATE_FDTMR = "lastyearrate_fdtmr";// 货币资金对3个月内到期债务覆盖倍数同比
    private static final String LASTMONTHRATE_FDTMR = "lastmonthrate_fdtmr";// 货币资金对3个月内到期债务覆盖倍数环比
    private static final String DUETHREEMONTHAMT = "duethreemonthamt";// 3个月内到期有息债务
    private static final String LASTYEARRATE_DTMA = "lastyearrate_dtma";// 3个月内到期有息债务同比
    private static final String LASTMONTHRATE_DTMA = "lastmonthrate_dtma";// 3个月内到期有息债务环比
    private static final String DUETHREEMONTHRATIO = "duethreemonthratio";// 3个月内到期债务占比
    private static final String LASTYEARRATE_DTMR = "lastyearrate_dtmr";// 3个月内到期债务占比同比
    private static final String LASTMONTHRATE_DTMR = "lastmonthrate_dtmr";// 3个月内到期债务占比环比

    /**
     * The 16 growth-rate codes all end in "_rate", which translateCellDisplay uses to leave their
     * null values empty instead of filling zero; no other code here has that suffix, since names
     * like assetsdebtrate lack the underscore.
     */
    private static final String LASTYEARRATE_ALM_RATE = "lastyearrate_alm_rate";// 资产负债率同比增长率
    private static final String LASTMONTHRATE_ALM_RATE = "lastmonthrate_alm_rate";// 资产负债率环比增长率
    private static final String LASTYEARRATE_IBR_RATE = "lastyearrate_ibr_rate";// 有息负债率同比增长率
    private static final String LASTMONTHRATE_IBR_RATE = "lastmonthrate_ibr_rate";// 有息负债率环比增长率
    private static final String LASTYEARRATE_QR_RATE = "lastyearrate_qr_rate";// 速动比例同比增长率
    private static final String LASTMONTHRATE_QR_RATE = "lastmonthrate_qr_rate";// 速动比例环比增长率
    private static final String LASTYEARRATE_FR_RATE = "lastyearrate_fr_rate";// 流动比例同比增长率
    private static final String LASTMONTHRATE_FR_RATE = "lastmonthrate_fr_rate";// 流动比例环比增长率
    private static final String LASTYEARRATE_ICR_RATE = "lastyearrate_icr_rate";// 利息保障倍数同比增长率
    private static final String LASTMONTHRATE_ICR_RATE = "lastmonthrate_icr_rate";// 利息保障倍数环比增长率
    private static final String LASTYEARRATE_FDTMR_RATE = "lastyearrate_fdtmr_rate";// 货币资金对3个月内到期债务覆盖倍数同比增长率
    private static final String LASTMONTHRATE_FDTMR_RATE = "lastmonthrate_fdtmr_rate";// 货币资金对3个月内到期债务覆盖倍数环比增长率
    private static final String LASTYEARRATE_DTMA_RATE = "lastyearrate_dtma_rate";// 3个月内到期有息债务同比增长率
    private static final String LASTMONTHRATE_DTMA_RATE = "lastmonthrate_dtma_rate";// 3个月内到期有息债务环比增长率
    private static final String LASTYEARRATE_DTMR_RATE = "lastyearrate_dtmr_rate";// 3个月内到期债务占比同比增长率
    private static final String LASTMONTHRATE_DTMR_RATE = "lastmonthrate_dtmr_rate";// 3个月内到期债务占比环比增长率

    /**
     * Builds the shared numeric-field set from the column definitions on the first construction
     * only; later instances see a non-null set and skip the loop. For the current columns it
     * collects 40 codes, every column except orgname.
     */
    public LiquidityIndexQingDataPlugin() {
        // 数值类型字段集合只在首次创建实例时初始化
        if (NUMBER_FIELD_LIST == null) {
            NUMBER_FIELD_LIST = new HashSet<>(45);
            List<Object[]> fields = getColumnItems();
            fields.forEach(obj -> {
                // Index 2 of each entry holds the field type from QingFieldType.toNumber(), boxed
                // as an Integer, and index 0 holds the field code; changing the entry layout in
                // getColumnItems would break this cast or collect the wrong value.
                if (((Integer) obj[2]).intValue() == QingFieldType.Number.toNumber()) {
                    NUMBER_FIELD_LIST.add((String) obj[0]);
                }
            });
        }
    }

    /**
     * 保存所有数值类型字段属性编码，在这里是判断是否转化BigDecimal类型时用
     */
    private static Set<String> NUMBER_FIELD_LIST = null;

    /**
     * Defines the report columns in display order; each entry is {field code, label, QingFieldType
     * number, Boolean.FALSE}. It is final, so subclasses share exactly these columns, and the
     * constructor relies on the code at index 0 and the type at index 2. A new list of 41 entries
     * is built on every call.
     */
    protected final List<Object[]> getColumnItems() {
        List<Object[]> field = new LinkedList<>();
        // Labels use resource keys LiquidityIndexQingDataPlugin_1 to _25, numbered in the order
        // the columns are added; orgname uses _1 and is the one String column.
        field.add(new Object[] { ORGNAME, ResManager.loadKDString("组织", "LiquidityIndexQingDataPlugin_1", TMC_TDA_REPORT, new Object[0]),
            QingFieldType.String.toNumber(), Boolean.valueOf(false) });
        field.add(new Object[] { ASSETSDEBTRATE, ResManager.loadKDString("资产负债率", "LiquidityIndexQingDataPlugin_2", TMC_TDA_REPORT, new Object[0]),
            QingFieldType.Number.toNumber(), Boolean.valueOf(false) });
        field.add(new Object[] { LASTYEARRATE_ALM, ResManager.loadKDString("资产负债率同比", "LiquidityIndexQingDataPlugin_3", TMC_TDA_REPORT, new Object[0]),
            QingFieldType.Number.toNumber(), Boolean.valueOf(false) });
        field.add(new Object[] { LASTMONTHRATE_ALM, ResManager.loadKDString("资产负债率环比", "LiquidityIndexQingDataPlugin_4", TMC_TDA_REPORT, new Object[0]),
            QingFieldType.Number.toNumber(), Boolean.valueOf(false) });
        field.add(new Object[] { INTDEBTRATE, ResManager.loadKDString("有息负债率", "LiquidityIndexQingDataPlugin_5", TMC_TDA_REPORT, new Object[0]),
            QingFieldType.Number.toNumber(), Boolean.valueOf(false) });
        field.add(new Object[] { LASTYEARRATE_IBR, ResManager.loadKDString("有息负债率同比", "LiquidityIndexQingDataPlugin_6", TMC_TDA_REPORT, new Object[0]),
            QingFieldType.Number.toNumber(), Boolean.valueOf(false) });
        field.add(new Object[] { LASTMONTHRATE_IBR, ResManager.loadKDString("有息负债率环比", "LiquidityIndexQingDataPlugin_7", TMC_TDA_REPORT, new Object[0]),
            QingFieldType.Number.toNumber(), Boolean.valueOf(false) });
        field.add(new Object[] { QUICKRATIO, ResManager.loadKDString("速动比例", "LiquidityIndexQingDataPlugin_8", TMC_TDA_REPORT, new Object[0]),
            QingFieldType.Number.toNumber(), Boolean.valueOf(false) });
        field.add(new Object[] { LASTYEARRATE_QR, ResManager.loadKDString("速动比例同比", "LiquidityIndexQingDataPlugin_9", TMC_TDA_REPORT, new Object[0]),
            QingFieldType.Number.toNumber(), Boolean.valueOf(false) });
        field.add(new Object[] { LASTMONTHRATE_QR, ResManager.loadKDString("速动比例环比", "LiquidityIndexQingDataPlugin_10", TMC_TDA_REPORT, new Object[0]),
            QingFieldType.Number.toNumber(), Boolean.valueOf(false) });
        field.add(new Object[] { FLOWRATIO, ResManager.loadKDString("流动比例", "LiquidityIndexQingDataPlugin_11", TMC_TDA_REPORT, new Object[0]),
            QingFieldType.Number.toNumber(), Boolean.valueOf(false) });
        field.add(new Object[] { LASTYEARRATE_FR, ResManager.loadKDString("流动比例同比", "LiquidityIndexQingDataPlugin_12", TMC_TDA_REPORT, new Object[0]),
            QingFieldType.Number.toNumber(), Boolean.valueOf(false) });
        field.add(new Object[] { LASTMONTHRATE_FR, ResManager.loadKDString("流动比例环比", "LiquidityIndexQingDataPlugin_13", TMC_TDA_REPORT, new Object[0]),
            QingFieldType.Number.toNumber(), Boolean.valueOf(false) });
        field.add(new Object[] { INTCOVERRATIO, ResManager.loadKDString("利息保障倍数", "LiquidityIndexQingDataPlugin_14", TMC_TDA_REPORT, new Object[0]),
            QingFieldType.Number.toNumber(), Boolean.valueOf(false) });
        field.add(new Object[] { LASTYEARRATE_ICR, ResManager.loadKDString("利息保障倍数同比", "LiquidityIndexQingDataPlugin_15", TMC_TDA_REPORT, new Object[0]),
            QingFieldType.Number.toNumber(), Boolean.valueOf(false) });
        field.add(new Object[] { LASTMONTHRATE_ICR, ResManager.loadKDString("利息保障倍数环比", "LiquidityIndexQingDataPlugin_16", TMC_TDA_REPORT, new Object[0]),
            QingFieldType.Number.toNumber(), Boolean.valueOf(false) });
        field.add(new Object[] { FUNDDUETHREEMTHRATIO,
            ResManager.loadKDString("货币资金对3个月内到期债务覆盖倍数", "LiquidityIndexQingDataPlugin_17", TMC_TDA_REPORT, new Object[0]), QingFieldType.Number.toNumber(),
            Boolean.valueOf(false) });
        field.add(new Object[] { LASTYEARRATE_FDTMR,
            ResManager.loadKDString("货币资金对3个月内到期债务覆盖倍数同比", "LiquidityIndexQingDataPlugin_18", TMC_TDA_REPORT, new Object[0]),
            QingFieldType.Number.toNumber(), Boolean.valueOf(false) });
        field.add(new Object[] { LASTMONTHRATE_FDTMR,
            ResManager.loadKDString("货币资金对3个月内到期债务覆盖倍数环比", "LiquidityIndexQingDataPlugin_19", TMC_TDA_REPORT, new Object[0]),
            QingFieldType.Number.toNumber(), Boolean.valueOf(false) });
        field.add(new Object[] { DUETHREEMONTHAMT, ResManager.loadKDString("3个月内到期有息债务", "LiquidityIndexQingDataPlugin_20", TMC_TDA_REPORT, new Object[0]),
            QingFieldType.Number.toNumber(), Boolean.valueOf(false) });
        field.add(new Object[] { LASTYEARRATE_DTMA, ResManager.loadKDString("3个月内到期有息债务同比", "LiquidityIndexQingDataPlugin_21", TMC_TDA_REPORT, new Object[0]),
            QingFieldType.Number.toNumber(), Boolean.valueOf(false) });
        field.add(new Object[] { LASTMONTHRATE_DTMA, ResManager.loadKDString("3个月内到期有息债务环比", "LiquidityIndexQingDataPlugin_22", TMC_TDA_REPORT, new Object[0]),
            QingFieldType.Number.toNumber(), Boolean.valueOf(false) });
        field.add(new Object[] { DUETHREEMONTHRATIO, ResManager.loadKDString("3个月内到期债务占比", "LiquidityIndexQingDataPlugin_23", TMC_TDA_REPORT, new Object[0]),
            QingFieldType.Number.toNumber(), Boolean.valueOf(false) });
        field.add(new Object[] { LASTYEARRATE_DTMR, ResManager.loadKDString("3个月内到期债务占比同比", "LiquidityIndexQingDataPlugin_24", TMC_TDA_REPORT, new Object[0]),
            QingFieldType.Number.toNumber(), Boolean.valueOf(false) });
        field.add(new Object[] { LASTMONTHRATE_DTMR, ResManager.loadKDString("3个月内到期债务占比环比", "LiquidityIndexQingDataPlugin_25", TMC_TDA_REPORT, new Object[0]),
            QingFieldType.Number.toNumber(), Boolean.valueOf(false) });
        // 同比、环比增长率字段，为空时不补零，见{@link #translateCellDisplay(String, Object, Row)}
        field.add(new Object[] { LASTYEARRATE_ALM_RATE, LASTYEARRATE_ALM_RATE, QingFieldType.Number.toNumber(), Boolean.valueOf(false) });
        field.add(new Object[] { LASTMONTHRATE_ALM_RATE, LASTMONTHRATE_ALM_RATE, QingFieldType.Number.toNumber(), Boolean.valueOf(false) });
        field.add(new Object[] { LASTYEARRATE_IBR_RATE, LASTYEARRATE_IBR_RATE, QingFieldType.Number.toNumber(), Boolean.valueOf(false) });
        field.add(new Object[] { LASTMONTHRATE_IBR_RATE, LASTMONTHRATE_IBR_RATE, QingFieldType.Number.toNumber(), Boolean.valueOf(false) });
        field.add(new Object[] { LASTYEARRATE_QR_RATE, LASTYEARRATE_QR_RATE, QingFieldType.Number.toNumber(), Boolean.valueOf(false) });
        field.add(new Object[] { LASTMONTHRATE_QR_RATE, LASTMONTHRATE_QR_RATE, QingFieldType.Number.toNumber(), Boolean.valueOf(false) });
        field.add(new Object[] { LASTYEARRATE_FR_RATE, LASTYEARRATE_FR_RATE, QingFieldType.Number.toNumber(), Boolean.valueOf(false) });
        field.add(new Object[] { LASTMONTHRATE_FR_RATE, LASTMONTHRATE_FR_RATE, QingFieldType.Number.toNumber(), Boolean.valueOf(false) });
        field.add(new Object[] { LASTYEARRATE_ICR_RATE, LASTYEARRATE_ICR_RATE, QingFieldType.Number.toNumber(), Boolean.valueOf(false) });
        field.add(new Object[] { LASTMONTHRATE_ICR_RATE, LASTMONTHRATE_ICR_RATE, QingFieldType.Number.toNumber(), Boolean.valueOf(false) });
        field.add(new Object[] { LASTYEARRATE_FDTMR_RATE, LASTYEARRATE_FDTMR_RATE, QingFieldType.Number.toNumber(), Boolean.valueOf(false) });
        field.add(new Object[] { LASTMONTHRATE_FDTMR_RATE, LASTMONTHRATE_FDTMR_RATE, QingFieldType.Number.toNumber(), Boolean.valueOf(false) });
        field.add(new Object[] { LASTYEARRATE_DTMA_RATE, LASTYEARRATE_DTMA_RATE, QingFieldType.Number.toNumber(), Boolean.valueOf(false) });
        field.add(new Object[] { LASTMONTHRATE_DTMA_RATE, LASTMONTHRATE_DTMA_RATE, QingFieldType.Number.toNumber(), Boolean.valueOf(false) });
        field.add(new Object[] { LASTYEARRATE_DTMR_RATE, LASTYEARRATE_DTMR_RATE, QingFieldType.Number.toNumber(), Boolean.valueOf(false) });
        field.add(new Object[] { LASTMONTHRATE_DTMR_RATE, LASTMONTHRATE_DTMR_RATE, QingFieldType.Number.toNumber(), Boolean.valueOf(false) });
        return field;
    }

    /**
     * 获取数据
     * @param reportParams - 报表过滤条件
     * @return - 返回数据结果集
     */
    protected DataSet getDataSet(Map<String, Object> reportParams) {
        // Replaces any querydate already in reportParams with the date LiquidityDataCheckHelper
        // resolves, so the caller's map is changed in place and the helper query reads the
        // resolved date; the algo key is built from the fixed prefix LiquidityQing.
        Date realQueryDate = LiquidityDataCheckHelper.getRealQueryDate(reportParams);
        reportParams.put("querydate", realQueryDate);
        return new LiquidityIndexQingDataHelper().queryDataSet(reportParams, this.createAlgoKey("LiquidityQing"));
    }

    /**
     * 数值字段为空时补零（增长率字段除外），BigDecimal保留4位小数
     * @param Field - 字段编码
     * @param value - 值
     * @param rs - 当前行
     * @return 返回显示的值
     */
    @Override
    protected Object translateCellDisplay(String Field, Object value, Row rs) {
        // Only codes in NUMBER_FIELD_LIST are touched; orgname and any code not defined in
        // getColumnItems pass through unchanged. Example: assetsdebtrate null becomes 0.0000,
        // lastyearrate_alm_rate null stays null, and a BigDecimal 0.123456 becomes 0.1235 with
        // HALF_UP rounding.
        if (NUMBER_FIELD_LIST.contains(Field)) {
            // The suffix test exempts only the growth-rate columns; year-on-year and
            // month-on-month columns such as lastyearrate_alm end in the indicator code, so they
            // are zero-filled like the indicators themselves.
            if (value == null && !Field.endsWith("_rate")) {
                value = BigDecimal.ZERO;
            }
            // A zero-filled value reaches this check as BigDecimal.ZERO and is returned as 0.0000;
            // a numeric value of another type, such as a Double, is returned without rounding, and
            // a null growth rate falls through as null.
            if (value instanceof BigDecimal) {
                return ((BigDecimal) value).setScale(4, RoundingMode.HALF_UP);
            }
        }
        return value;
    }

    /**
     * 返回金额字段
     */
    @Override
    protected Set<String> getAmountFields() {
        // Exactly three codes are marked as amounts: the due-within-three-months interest-bearing
        // debt column and its year-on-year and month-on-month columns; their growth-rate columns
        // and every other numeric column are left out. A new set is returned on each call.
        Set<String> fields = new HashSet<>(4);
        fields.add(DUETHREEMONTHAMT);
        fields.add(LASTYEARRATE_DTMA);
        fields.add(LASTMONTHRATE_DTMA);
        return fields;
    }

    /**
     * 获取联查报表id
     * @return - 报表id
     */
    @Override
    protected List<String> getLinkReport() {
        // Eight report form ids, including the ones the alm, flowratio, fdtr and dtmr subclasses
        // return from getShowFormId; a new list is built on each call.
        return Stream.of("tda_liquidity_alm", "tda_liquidity_liability", "tda_liquidity_qucikratio", "tda_liquidity_flowratio", "tda_liquidity_icr",
            "tda_liquidity_fdtr", "tda_liquidity_dtma", "tda_liquidity_dtmr").collect(Collectors.toList());
    }

    /**
     * 联查打开报表
     * @param ids - 联查id集合
     * @param pageId - 联查前页面pageId
     * @param formId - 联查报表formId
     * @param appId - 联查报表appId
     */
    @Override
    public void fireLinkageInfo(List<String> ids, String pageId, String formId, String appId) {
        // Finds the view of the page the link started from by its pageId in the current session,
        // then opens the target report with a show parameter that carries only formId, through the
        // inherited fireLinkageShowForm.
        IFormView view = SessionManager.getCurrent().getView(pageId);
        ReportShowParameter parameter = new ReportShowParameter();
        parameter.setFormId(formId);
        fireLinkageShowForm(view, parameter);
    }

    @Override
    protected String getFormPrimaryKey(String reportId) {
        // Returns orgname whatever reportId is passed, so every linked report in getLinkReport
        // gets the same key column.
        return ORGNAME;
    }
}
