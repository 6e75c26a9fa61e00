/*
 * Builds the data for an average fund distribution analysis: fund amounts per organisation,
 * domestic flag and term, plus an all-area row for each organisation and term. getDataSet loads
 * the fund rows and rolls them up in one of two ways. With a single organisation they go into that
 * organisation; otherwise they go into the units one level below the selected organisation in the
 * chosen org view. It then adds an area caption and a displaytype key made of flag and term.
 * filterResultDataSet keeps one term when a term is selected. A click opens the linked period
 * report with the clicked displaytype split back into flag and date.
 */
package kd.tmc.tda.report.ccr.qing.data;

import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.olap.util.Pair;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.qing.QingFieldType;
import kd.bos.form.IFormView;
import kd.bos.mvc.SessionManager;
import kd.bos.report.ReportShowParameter;
import kd.tmc.fbp.common.helper.DataSetHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tda.common.helper.DraftBillUpdateFieldFunction;
import kd.tmc.tda.common.helper.TdaCommonHelper;
import kd.tmc.tda.report.ccr.helper.CashConcentrationDataHelper;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsQingDataPlugin;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;

/**
 * 平均资金分布表-分析
 */
public class AvgFundDistByOrgQingAnlsPlugin extends AbstractDecisionAnlsQingDataPlugin {

    /**
     * Each entry holds field key, localised caption, Qing field type code and a boolean flag. A
     * fresh mutable list is built on each call because AvgFundDistByOrgDiagramAnlsPlugin appends
     * to it.
     */
    protected List<Object[]> getColumnItems() {
        List<Object[]> fields = new LinkedList<>();
        fields.add(new Object[]{"mixorgname", ResManager.loadKDString("单位名称", "AvgFundDistByOrgQingAnlsPlugin_0", "tmc-tda-report"), QingFieldType.String.toNumber(), false});
        fields.add(new Object[]{"collectamount", ResManager.loadKDString("已归集资金", "AvgFundDistByOrgQingAnlsPlugin_1", "tmc-tda-report"), QingFieldType.Number.toNumber(), false});
        fields.add(new Object[]{"nocollectamount", ResManager.loadKDString("未归集资金", "AvgFundDistByOrgQingAnlsPlugin_2", "tmc-tda-report"), QingFieldType.Number.toNumber(), false});
        fields.add(new Object[]{"isdomestic", ResManager.loadKDString("境内外标识", "AvgFundDistByOrgQingAnlsPlugin_3", "tmc-tda-report"), QingFieldType.String.toNumber(), false});
        fields.add(new Object[]{"area", ResManager.loadKDString("境内外名称", "AvgFundDistByOrgQingAnlsPlugin_4", "tmc-tda-report"), QingFieldType.String.toNumber(), false});
        fields.add(new Object[]{"displaytype", ResManager.loadKDString("穿透字段","AvgFundDistByOrgQingAnlsPlugin_5","tmc-tda-report"),QingFieldType.String.toNumber(),false});
        return fields;
    }




    protected DataSet getDataSet(Map<String, Object> paramMap) {
        // orgview and org must be present in paramMap; a missing entry makes the getLong call fail
        // with a NullPointerException.
        Long orgViewId = ((DynamicObject)paramMap.get("orgview")).getLong("id");
        DynamicObject orgObject=(DynamicObject)paramMap.get("org");
        Long currentOrgId = orgObject.getLong("id");
        // The short name is preferred as the label, and the full name is used when the short name
        // is empty.
        String orgName = EmptyUtil.isEmpty(orgObject.getString("simplename")) ? orgObject.getString("name") : orgObject.getString("simplename");
        Date queryDate = DecisionAnlsHelper.getQueryDate(paramMap);
        List<Long> orgIds = getOrgIds(paramMap);
        DataSet fundDataSet = CashConcentrationDataHelper.getFundDataSet(this.getClass().getName(),orgIds, queryDate, paramMap, true);
        // With one organisation, all rows collapse to one per flag and term, labelled with the
        // selected organisation's name instead of a looked-up name.
        if(orgIds.size() == 1){
            //如果选择的单位是公司
            fundDataSet = fundDataSet.groupBy(new String[]{"isdomestic", "term"}).sum("collectamount").sum("nocollectamount").finish()
                    .addField("'" + orgName + "'","mixorgname");
        }else{
            fundDataSet = fundDataSet.groupBy(new String[]{"company", "isdomestic", "term"}).sum("collectamount").sum("nocollectamount").finish();
            // The org view is read three times, so the join and the level lookup work on copies
            // and the final level filter consumes the original.
            DataSet orgDateSet = TmcOrgDataHelper.getOrgDateSet(orgViewId);
            fundDataSet = orgDateSet.copy().leftJoin(fundDataSet)
                    .on("orgid","company")
                    .select(new String[]{"longnumber","level","isdomestic","term", "collectamount", "nocollectamount"})
                    .finish();
            // The left join keeps every organisation, so this drops those with no fund rows.
            fundDataSet = fundDataSet.filter("term is not null");
            // The selected organisation's row in the org view supplies the base level for the
            // filters below.
            Integer level = orgDateSet.copy().filter("orgid = " + currentOrgId).next().getInteger("level");
            fundDataSet = fundDataSet.filter("level > " + level);
            // After keeping only units deeper than the selected level, longnumber is rewritten for
            // level+1. It has to match the level+1 organisation rows joined below for amounts to
            // roll up to them. For example, with the selected org at level 2, a level-4 unit's
            // amounts end up under its level-3 unit.
            fundDataSet = DraftBillUpdateFieldFunction.updateFields(fundDataSet, new DraftBillUpdateFieldFunction[]{DraftBillUpdateFieldFunction.orgLongNumberUpdateFunction((level + 1))});
            fundDataSet = fundDataSet.groupBy(new String[]{"longnumber", "isdomestic", "term"}).sum("collectamount").sum("nocollectamount").finish();
            orgDateSet = orgDateSet.filter("level = " + (level + 1));
            // The fund rows are the left side of the join, so a longnumber with no matching
            // level+1 organisation keeps its amounts but gets a null mixorgname.
            fundDataSet = fundDataSet.leftJoin(orgDateSet).on("longnumber", "longnumber").select(new String[]{"mixorgname","isdomestic","term", "collectamount", "nocollectamount"}).finish();
        }
        // A missing flag counts as '1', which addPullDownField labels as domestic.
        fundDataSet = fundDataSet.updateField("isdomestic", "case when isdomestic is null then '1' else isdomestic end");
        // Regrouping merges rows that differed only before the flag defaulting, for example a
        // null-flag row and a '1' row of the same organisation and term.
        fundDataSet = fundDataSet.groupBy(new String[]{"mixorgname","isdomestic","term"}).sum("collectamount").sum("nocollectamount").finish();
        // Keeps a row if at least one of the two amounts is positive.
        fundDataSet = fundDataSet.filter("collectamount > 0 or nocollectamount > 0");
        // The set is used twice, once as is and once summed across flags, so it is split into two
        // copies.
        DataSet[] copys = DataSetHelper.copy(fundDataSet);
        fundDataSet = copys[0];
        DataSet allFundDataSet = copys[1];
        allFundDataSet = allFundDataSet.groupBy(new String[]{"mixorgname","term"}).sum("collectamount")
                .sum("nocollectamount").finish();
        // Summing without isdomestic gives one all-area row per organisation and term, tagged '2'.
        // For example, domestic 100 plus overseas 40 in one term gives a '2' row of 140.
        allFundDataSet = allFundDataSet.addField("'2'", "isdomestic");
        // The select lists the columns in fundDataSet's order so the union lines up.
        fundDataSet = fundDataSet.union(allFundDataSet.select(new String[]{"mixorgname", "isdomestic", "term", "collectamount", "nocollectamount"}));
        // Flag '1' and term T give displaytype '1_T', and fireLinkageInfo splits this on '_'
        // again.
        fundDataSet = fundDataSet.addField("concat(isdomestic,'_',term)","displaytype");
        return addPullDownField(fundDataSet);
    }

    /**
     * Flags '0' and '1' get their own captions, and any other value, including the all-area '2',
     * gets the all-area caption.
     */
    private DataSet addPullDownField(DataSet dataSet){
        dataSet = dataSet.addField("case when isdomestic = '0' then '" + getMulText(0) + "' " +
                "when isdomestic = '1' then '" + getMulText(1) + "' else '" + getMulText(2) + "' end", "area");
        return dataSet;
    }

    /**
     * 0 maps to the overseas caption, 1 to the domestic caption, and any other value to the
     * all-area caption.
     */
    private String getMulText(int areaType){
        if(0 == areaType){
            return ResManager.loadKDString("境外", "FundConcentrationQingPlugin_8",
                    "tmc-tda-report");
        }else if(1 == areaType){
            return ResManager.loadKDString("境内", "FundConcentrationQingPlugin_7",
                    "tmc-tda-report");
        }else{
            return ResManager.loadKDString("全部", "FundConcentrationQingPlugin_6",
                    "tmc-tda-report");
        }
    }

    @Override
    protected DataSet filterResultDataSet(DataSet ds, Map<String, Object> filterParam) {
        // Only the first value of the pair, the term, is used, and an empty term leaves all terms
        // in the result.
        Pair<String, String> typeLinkValue = TdaCommonHelper.getTypeLinkValue(getPageCache(), filterParam, "ccrtermtype", "ccrdate");
        String term = typeLinkValue.getValue1();
        if(EmptyUtil.isNoEmpty(term)){
            String filter = "term = '" + term + "'";
            return ds.filter(filter);
        }
        return ds;
    }

    @Override
    protected Set<String> getAmountFields() {
        // Only the two raw amounts are listed; the chart subclass's totalamt is not included.
        Set<String> fields = new HashSet<>(4);
        fields.add("collectamount");
        fields.add("nocollectamount");
        return fields;
    }

    @Override
    protected List<String> getLinkReport() {
        // The single linked report; fireLinkageInfo uses the same form id.
        return Collections.singletonList("tda_collfundtotalamtrpt");
    }

    @Override
    public void fireLinkageInfo(List<String> ids, String pageId, String formId, String appId) {
        super.fireLinkageInfo(ids, pageId, formId, appId);
        IFormView view = SessionManager.getCurrent().getView(pageId);
        ReportShowParameter parameter = new ReportShowParameter();
        parameter.setFormId("tda_collfundtotalamtrpt");
        parameter.setCaption(ResManager.loadKDString("归集资金单位分布表-时期", "AvgFundDistByOrgQingAnlsPlugin_6", "tmc-tda-report"));
        // Only the first clicked id is read. Its displaytype, for example '1_T', gives ccrdate 'T'
        // and isdomestic '1'.
        parameter.getCustomParams().put("ccrdate", ids.get(0).split("_")[1]);
        parameter.getCustomParams().put("isdomestic", ids.get(0).split("_")[0]);
        fireLinkageShowForm(view, parameter);
    }
    @Override
    protected String getFormPrimaryKey(String reportId){
        // Points are identified by displaytype, which is what lets fireLinkageInfo split the ids
        // into flag and term.
        return "displaytype";
    }
}
