/*
 * Computes fund concentration for domestic, overseas and all funds and reshapes it into one chart
 * row per area and fund type. Fund rows for the selected organizations at the query date are
 * grouped by isdomestic. They are then copied to derive a summed row with area code '2' and given
 * two rates: collected over collectable amount, and collected over full amount. Missing area rows
 * are filled with zeros and a localized area name is added. Each area row then becomes two output
 * rows, full basis (type 0) and collectable basis (type 1). Linkage and show-parameter updates
 * open tda_collfunddistbyorgrpt with the clicked area passed as dateRange.
 */
package kd.tmc.tda.report.bankacct.qing.data;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowMetaFactory;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.qing.QingFieldType;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.mvc.SessionManager;
import kd.bos.report.ReportShowParameter;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tda.report.ccr.helper.CashConcentrationDataHelper;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsQingDataPlugin;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;

public class FundConcentrationQingPlugin extends AbstractDecisionAnlsQingDataPlugin {
    private static final String FUNDCONCENTRATION = "fundConcentration";
    private static final String FUNDTYPE = "fundType";
    private static final String FUND_TYPE_NUM = "fundTypeNum";
    private static final String AREA = "area";
    private static final String AREA_NUM = "area_num";
    //私有属性
    private static final String AREANUMBER = "areanumber";//区域类型
    private static final String COLLECTAMOUNT = "collectamount";
    private static final String FINANCEAMOUNT = "financeamount";
    private static final String COMPANYAMOUNT = "companyamount";
    private static final String AMOUNT="amount";
    private static final String COLLECTABLEAMOUNT = "collectableamount";
    private static final String ISDOMESTIC ="isdomestic";
    private static final String COLLECTABLERATE ="collectablerate";
    private static final String ALLRATE ="allrate";
    //定义字段名和数据类型
    private static String[] newFieldNames = new String[]{"fundConcentration", "fundType", "fundTypeNum", "area","area_num"};
    private static DataType[] newDataTypes = new DataType[]{
            DataType.BigDecimalType,
            DataType.StringType,
            DataType.IntegerType,
            DataType.StringType,
            DataType.IntegerType
    };
    @Override
    protected List<Object[]> getColumnItems() {
        List<Object[]> field = new LinkedList<>();
        field.add(new Object[]{FUNDCONCENTRATION, ResManager.loadKDString("资金集中度", "FundConcentrationQingPlugin_1", "tmc-tda-report"), QingFieldType.Number.toNumber(),false});
        field.add(new Object[]{FUNDTYPE, ResManager.loadKDString("资金类型", "FundConcentrationQingPlugin_2", "tmc-tda-report"), QingFieldType.String.toNumber(),false});
        field.add(new Object[]{FUND_TYPE_NUM, ResManager.loadKDString("资金类型编码", "FundConcentrationQingPlugin_5", "tmc-tda-report"), QingFieldType.String.toNumber(),false});
        field.add(new Object[]{AREA, ResManager.loadKDString("区域", "FundConcentrationQingPlugin_9", "tmc-tda-report"), QingFieldType.String.toNumber(),false});
        field.add(new Object[]{AREA_NUM, ResManager.loadKDString("区域编码", "FundConcentrationQingPlugin_12", "tmc-tda-report"), QingFieldType.String.toNumber(),false});
        return field;
    }


    /**
     * A null isdomestic counts as '1'. Rows with isoffset '1' keep their collectamount but add 0
     * to amount and collectableamount. The grouped rows are split into two full copies. One
     * collapses into the summed row with areanumber '2'. The other copies isdomestic into
     * areanumber and is reselected in the summed row's column order so the union lines up. Rates
     * fall back to 0.0 on a null or zero denominator: collected 30, collectable 120 and full 200
     * give 0.25 and 0.15. The absent-row defaults list the eight columns in order, and index 5 is
     * the areanumber slot.
     */
    @Override
    protected DataSet getDataSet(Map<String, Object> paramMap) {

        //第一步，取出所有组织
        List allorgids = getOrgIds(paramMap);
        //将选中的组织ids放到入参中；
        paramMap.put("allorgids", allorgids);
        //第二步：取出资金数据
        DataSet fundCcrAnlsByPointDataSet = CashConcentrationDataHelper.getFundDataSet( "FundCcrAnlsByPointQingPlugin", (List<Long>)paramMap.get("allorgids"),DecisionAnlsHelper.getQueryDate(paramMap),paramMap, false );
        //更新字段，是否抵消
        fundCcrAnlsByPointDataSet = fundCcrAnlsByPointDataSet.updateFields(
                new String[]{ISDOMESTIC,AMOUNT,COLLECTABLEAMOUNT},
                new String[]{
                        "case when isdomestic is null then '1' else isdomestic end",
                        "case when isoffset = '1' then 0.0 else amount end",
                        "case when isoffset = '1' then 0.0 else collectableamount end"
                });
        //选择字段
        fundCcrAnlsByPointDataSet = fundCcrAnlsByPointDataSet.select(new String[]{
                ISDOMESTIC, COLLECTAMOUNT, FINANCEAMOUNT,COMPANYAMOUNT,AMOUNT,COLLECTABLEAMOUNT
        });
        //分组
        fundCcrAnlsByPointDataSet = fundCcrAnlsByPointDataSet.groupBy(new String[]{ISDOMESTIC})
                .sum(COLLECTAMOUNT)
                .sum(FINANCEAMOUNT)
                .sum(COMPANYAMOUNT)
                .sum(AMOUNT)
                .sum(COLLECTABLEAMOUNT)
                .finish();
        //复制为两份数据
        DataSet[] fundCcrAnlsByPointDataSets = fundCcrAnlsByPointDataSet.splitByFilter(new String[]{"true","true"}, false);

        //全局的所有数据，后续追加到分组结果
        DataSet allAreaSet= fundCcrAnlsByPointDataSets[0].groupBy()
                .sum(COLLECTAMOUNT)
                .sum(FINANCEAMOUNT)
                .sum(COMPANYAMOUNT)
                .sum(AMOUNT)
                .sum(COLLECTABLEAMOUNT)
                .finish()
                .addField("'2'",AREANUMBER);
        //按区域的数据追加全部区域
        fundCcrAnlsByPointDataSet=fundCcrAnlsByPointDataSets[1]
                .addField(ISDOMESTIC,AREANUMBER)
                .select(allAreaSet.getRowMeta().getFieldNames())
                .union(allAreaSet);
        //更新集中度
        fundCcrAnlsByPointDataSet=fundCcrAnlsByPointDataSet.addField(
                "case when collectableamount is null or collectableamount = 0 then 0.0 else (collectamount / collectableamount) end",
                COLLECTABLERATE);
        //更新全口径
        fundCcrAnlsByPointDataSet=fundCcrAnlsByPointDataSet.addField(
                "case when amount is null or amount = 0 then 0.0 else (collectamount / amount) end",
                ALLRATE);
        //补齐缺失的区域行
        fundCcrAnlsByPointDataSet = DecisionAnlsHelper.creatAbsentRow(fundCcrAnlsByPointDataSet, AREANUMBER , Arrays.asList("0", "1", "2"), 5, ()->(new Object[]{"0.0","0.0","0.0","0.0","0.0","0","0.0","0.0"}));
        //下拉数据
        DataSet newResult = addPullDownField(fundCcrAnlsByPointDataSet);
        // 构建DataSetBuilder
        RowMeta builderMeta = RowMetaFactory.createRowMeta(newFieldNames, newDataTypes);
        // The rates are rebuilt into a new set whose rows follow newFieldNames.
        DataSetBuilder builder = Algo.create("FinanceCostDataHelper.handleIntCalc").createDataSetBuilder(builderMeta);
        //处理两种不同资金类型
        String coll=ResManager.loadKDString("可归集", "FundConcentrationQingPlugin_4", "tmc-tda-report");
        // Both fund type labels are looked up once and shared by every output row.
        String full=ResManager.loadKDString("全口径", "FundConcentrationQingPlugin_3", "tmc-tda-report");
        // Each area row yields two output rows, so three area rows give six.
        for (Row row : newResult) {
            BigDecimal collecTableRate = row.getBigDecimal(COLLECTABLERATE);
            BigDecimal allRate = row.getBigDecimal(ALLRATE);
            String area= row.getString(AREA);
            //处理区域
            String areanum= row.getString(AREANUMBER);
            // Area codes are renumbered for the output: '1' becomes 1, '0' becomes 2, and '2' or
            // any other code becomes 0; fireLinkageInfo maps these numbers back.
            Integer newAreaNum=0;
            if("1".equals(areanum)){
                newAreaNum=1;
            }else if("0".equals(areanum)){
                newAreaNum=2;
            }
            // Full-basis row: the rate against all amounts, with fund type number 0.
            builder.append(new Object[]{
                    allRate,
                    full,
                    0,
                    area,
                    newAreaNum
            });
            // Collectable-basis row: the rate against the collectable amount, with fund type
            // number 1.
            builder.append(new Object[]{
                    collecTableRate,
                    coll,
                    1,
                    area,
                    newAreaNum
            });
        }
        // 构建最终结果
        DataSet finalResult = builder.build();
        return finalResult;
    }

    /**
     *
     * 功能描述: DataSet加工下拉数据字段
     *
     */
    private DataSet addPullDownField(DataSet dataSet) {
        //处理区域：1，国内；0，国外
        dataSet= dataSet.addField("case when areanumber = '0' then '" + getMulText(0) + "' when areanumber = '1' then '" + getMulText(1) + "' else '" + getMulText(2) + "' end", "area");
        // The added area column maps areanumber '0' and '1' to their localized names, and every
        // other code, including '2', to the all name. Each name is placed inside single quotes in
        // the expression.
        return dataSet;
    }
    /**
     * Returns the localized area label for a code: 0 gives overseas, 1 gives domestic, and any
     * other value gives all.
     */
    private String getMulText(int areaType) {
        if (0 == areaType) {
            return ResManager.loadKDString("境外", "FundConcentrationQingPlugin_8", "tmc-tda-report");
        } else if (1 == areaType) {
            return ResManager.loadKDString("境内", "FundConcentrationQingPlugin_7", "tmc-tda-report");
        } else {
            return ResManager.loadKDString("全部", "FundConcentrationQingPlugin_6", "tmc-tda-report");
        }
    }
    //报表
    @Override
    protected List<String> getLinkReport() {
        return Collections.singletonList("tda_fundconcentration");
    }

    @Override
    public void fireLinkageInfo(List<String> ids, String pageId, String formId, String appId) {
        IFormView view = SessionManager.getCurrent().getView(pageId);
        ReportShowParameter showParameter = new ReportShowParameter();
        showParameter.setFormId("tda_collfunddistbyorgrpt");
        // 单据主界面
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setCaption(ResManager.loadKDString("资金集中度分布表", "CashConcernRateByOrgQingAnlsPlugin_0", "tmc-tda-report"));
        // Only ids.get(0), the clicked area_num, is read, and it is turned back into the area code
        // the target expects: 1 stays '1', 2 becomes '0', and anything else becomes '2'.
        String area = "2";
        if("1".equals(ids.get(0))){
            area="1";
        }else if("2".equals(ids.get(0))){
            area="0";
        }
        // The area code travels as the custom parameter dateRange, the same key that
        // updateShowParam sets.
        showParameter.getCustomParams().put("dateRange", area);
        fireLinkageShowForm(view, showParameter);
    }

    @Override
    protected String getFormPrimaryKey(String reportId) {
        // Clicked points are identified by area_num, so fireLinkageInfo receives the renumbered
        // area codes in ids.
        return AREA_NUM;
    }

    @Override
    protected Object translateCellDisplay(String Field, Object value, Row rs){
        // Rates are displayed rounded half-up to four decimals; for example, 0.15625 becomes
        // 0.1563.
        if(value instanceof BigDecimal){
            return ((BigDecimal) value).setScale(4, BigDecimal.ROUND_HALF_UP);
        }
        return value;
    }

    @Override
    public void updateShowParam(ReportShowParameter param, JSONObject clickArgs, IPageCache pageCache,
                                   Map<String, Object> paramMap) {

        // Sets up the same target report as fireLinkageInfo, but takes the area from the click's
        // selectFilter instead of from an id.
        param.setFormId("tda_collfunddistbyorgrpt");
        // 单据主界面
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        param.setCaption(ResManager.loadKDString("资金集中度分布表", "CashConcernRateByOrgQingAnlsPlugin_0", "tmc-tda-report"));
        //筛选数据
        String selectValue = null;
        if(EmptyUtil.isNoEmpty(clickArgs.get("selectFilter"))){
            JSONObject jsonObject=(JSONObject)clickArgs.get("selectFilter");
            // The filter is keyed by the localized area column label and holds the selected
            // localized area name.
            selectValue = (String) jsonObject.get(ResManager.loadKDString("区域", "FundConcentrationQingPlugin_9", "tmc-tda-report"));
        }
        //默认全部
        String area = "2";
        // A missing or unmatched name leaves the default '2'; the domestic and overseas names map
        // to '1' and '0', the same area codes the summed rows use.
        if(EmptyUtil.isNoEmpty(selectValue)){
            if(ResManager.loadKDString("境内", "FundConcentrationQingPlugin_7", "tmc-tda-report").equals(selectValue)){
                area = "1";
            }else if(ResManager.loadKDString("境外", "FundConcentrationQingPlugin_8", "tmc-tda-report").equals(selectValue)){
                area = "0";
            }
        }
        param.getCustomParams().put("dateRange", area);

    }
}
