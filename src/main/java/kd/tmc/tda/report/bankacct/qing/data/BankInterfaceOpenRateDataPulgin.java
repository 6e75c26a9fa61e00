/*
 * Builds the bank-interface opening rate per area for a Qing chart. Accounts with finorgtype '0'
 * or '3' are counted per area twice: once in total, and once counting only those whose
 * bankinterface is 'bi_true'. The rate is the interfaced count over the total. The two counts come
 * from two copies of one account set and are left-joined on areas, and then a summed 'all' row is
 * appended. Rows missing for domestic, overseas or all are filled with zeros before the rate is
 * computed. Clicking a point opens tda_acctbankinterface_rpt, keyed by the areas column.
 */
package kd.tmc.tda.report.bankacct.qing.data;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.qing.QingFieldType;
import kd.bos.form.IFormView;
import kd.bos.mvc.SessionManager;
import kd.bos.report.ReportShowParameter;
import kd.tmc.tda.common.helper.BasicParamHelper;
import kd.tmc.tda.report.bankacct.helper.BankAcctHelper;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsQingDataPlugin;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;

public class BankInterfaceOpenRateDataPulgin extends AbstractDecisionAnlsQingDataPlugin {
    private static final String DOMESTIC = "domestic";
    private static final String OVERSEAS = "overseas";
    private static final String ALL = "all";
    private static final String OPENING_RATE = "opening_rate";
    private static final String TOTAL = "total";
    private static final String AREAS = "areas";

    @Override
    protected List<Object[]> getColumnItems(){
        List<Object[]> fields = new LinkedList<>();
        fields.add(new Object[]{OPENING_RATE, ResManager.loadKDString("银企开通率","BankInterfaceOpenRateDataPulgin_1", "tmc-tda-report"), QingFieldType.Number.toNumber(), false});
        fields.add(new Object[]{AREAS, ResManager.loadKDString("区域","BankInterfaceOpenRateDataPulgin_8", "tmc-tda-report"), QingFieldType.String.toNumber(), false});
        return fields;
    }
    @Override
    protected DataSet getDataSet(Map<String, Object> paramMap){
        // The organization ids go into the same map that is handed to the account query below.
        paramMap.put("allorgids", getOrgIds(paramMap));
        // opening_rate starts as a 0.0 placeholder so the grouping below can sum it; the real rate
        // of every row is set only in the last step.
        DataSet bankAcctSet = BankAcctHelper.query(this.getClass().getName(), paramMap)
                .filter("finorgtype = '0' or finorgtype = '3'")
                .select(new String[]{"id",  "finorgtype", "bankinterface", "areas", "0.0 as opening_rate"});
        bankAcctSet = BasicParamHelper.getBasicParamApplicationConfigs(bankAcctSet, "bankapplyconditiontag");
        // Both filters are "true", so each of the two sets holds every account: the first feeds
        // the interfaced count and the second feeds the total count.
        DataSet[] bankAcctSets = bankAcctSet
                .splitByFilter(new String[]{"true","true"},false);

        DataSet bankInterfaceSet = bankAcctSets[0].filter("bankinterface = 'bi_true'");
        bankInterfaceSet = bankInterfaceSet.groupBy(new String[]{"areas"})
                .count("bankinterface")
                .sum("opening_rate")
                .finish();
        // total counts all accounts of an area, whether interfaced or not.
        DataSet totalColSet = bankAcctSets[1].groupBy(new String[]{"areas"})
                .count("total")
                .finish();
        // A left join from the totals keeps areas that have no interfaced account, and their
        // bankinterface comes back null.
        DataSet resultSet = totalColSet.leftJoin(bankInterfaceSet)
                .on("areas", "areas")
                .select(new String[]{"areas", "bankinterface", "total", "opening_rate"})
                .finish();
        DataSet[] resultSets = resultSet.splitByFilter(new String[]{"true", "true"}, false);
        // groupBy with no key folds the area rows into one row labelled 'all'; for example,
        // domestic 3 of 12 and overseas 1 of 2 give all 4 of 14.
        DataSet totalRowSet = resultSets[0].groupBy().sum("bankinterface").sum("total").sum("opening_rate").finish().select(new String[]{"'all' as areas", "bankinterface", "total", "opening_rate"});
        resultSet = resultSets[1].union(totalRowSet);
        // Clears the nulls the join leaves in the two count columns before the rate is computed.
        resultSet = DecisionAnlsHelper.updateValueWhenNull(resultSet, Arrays.asList(new String[]{"bankinterface", "total"}));
        // Adds a default row for any of domestic, overseas or all that is absent; the default
        // values follow the column order areas, bankinterface, total, opening_rate.
        resultSet = DecisionAnlsHelper.creatAbsentRow(resultSet, "areas",  Arrays.asList(new String[]{"domestic","overseas","all"}), 0, ()->(new Object[] {"", "0", "0", "0.00"}));
        // The rate is recomputed from the counts for every row, so 'all' is a ratio of sums: 4/14
        // ≈ 0.2857, not 0.25 plus 0.5. A zero total or zero interfaced count gives 0.00.
        resultSet =resultSet.updateField("opening_rate", "case when (total = 0 or bankInterface = 0) then 0.00 else bankInterface*1.0/total end");

        return resultSet;
    }

    @Override
    protected  Object translateCellDisplay(String Field, Object value, Row rs){

            // Rates are shown rounded half-up to four decimals, so 0.285714 becomes 0.2857; cells
            // that are not decimals pass through unchanged.
            if(value instanceof BigDecimal){
                return ((BigDecimal) value).setScale(4, BigDecimal.ROUND_HALF_UP);
            }
            return value;
    }

    @Override
    protected List<String> getLinkReport() {
        return Collections.singletonList("tda_acctbankinterface_rpt");
    }

    @Override
    protected String getFormPrimaryKey(String reportId) {
        // Linkage identifies a clicked point by its areas value.
        return AREAS;
    }
    @Override
    public void fireLinkageInfo(List<String> ids, String pageId, String formId, String appId) {
        // After the base linkage handling, opens the account distribution report in the view of
        // the given page.
        super.fireLinkageInfo(ids, pageId, formId, appId);
        IFormView view = SessionManager.getCurrent().getView(pageId);
        ReportShowParameter showParameter = new ReportShowParameter();
        showParameter.setFormId("tda_acctbankinterface_rpt");
        showParameter.setCaption(ResManager.loadKDString("银企账户分布表", "BankInterfaceOpenRateDataPulgin_0", "tmc-tda-report"));
        fireLinkageShowForm(view, showParameter);
    }

}
