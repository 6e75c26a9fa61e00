/*
 * Builds the rows for a Qing analysis of account counts per bank, in three blocks: domestic
 * accounts, overseas accounts, and a tail of non-bank institution types. For each of the first two
 * blocks, a helper with a limit of 15 splits off a top group of banks that keep their own names,
 * and the remainder is merged into one "其他银行" row. getColumnItems declares the columns that
 * getDataSet fills. fireLinkageInfo (from a linked report) and updateShowParam (from a chart
 * click) both open tda_acctbankrpt with a displayType parameter set to domestic or overseas.
 */
package kd.tmc.tda.report.bankacct.qing.data;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.olap.util.Pair;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.qing.QingFieldType;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.mvc.SessionManager;
import kd.bos.report.ReportShowParameter;
import kd.tmc.tda.common.enums.AcctDisplayByBankTypeEnum;
import kd.tmc.tda.report.bankacct.helper.BankAcctHelper;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsQingDataPlugin;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;

/**
 * @Description 填报账户情况分析表(分布表模式)数据插件
 * 
 */
public class AcctDisplayByBankQingAnlsPlugin extends AbstractDecisionAnlsQingDataPlugin {

    /**
     * These field names are shared by the column definitions and the DataSet select and groupBy
     * calls, so a rename must be made in both places.
     */
    private static final String BANKNAME = "bankname";
    private static final String ACCTNUM = "acctnum";
    private static final String ISDOMESTIC = "isdomestic";

    @Override
    protected List<Object[]> getColumnItems() {
        // Each entry holds the field key, its localized caption, the Qing field type number and a
        // false flag, all passed through to the base class.
        List<Object[]> field = new LinkedList<>();
        field.add(new Object[] { BANKNAME, ResManager.loadKDString("银行类别", "AcctDisplayByBankQingAnlsPlugin_1", "tmc-tda-report", new Object[0]),
                QingFieldType.String.toNumber(), false });
        field.add(new Object[] { ISDOMESTIC, ResManager.loadKDString("是否境内", "AcctDisplayByBankQingAnlsPlugin_2", "tmc-tda-report", new Object[0]),
                QingFieldType.String.toNumber(), false });
        field.add(new Object[] { ACCTNUM, ResManager.loadKDString("账户数量", "AcctDisplayByBankQingAnlsPlugin_3", "tmc-tda-report", new Object[0]),
                QingFieldType.Int.toNumber(), false });
        field.add(new Object[] { "qingsort", ResManager.loadKDString("排序列", "AcctDisplayByBankQingAnlsPlugin_4", "tmc-tda-report", new Object[0]),
                QingFieldType.Int.toNumber(), false });
        return field;
    }

    @Override
    protected List<String> getLinkReport() {
        // fireLinkageInfo compares the incoming formId against the first entry only, so any other
        // linked report is treated as overseas.
        return Arrays.asList("tda_domesticacctqingrpt", "tda_overseasacctqingrpt");
    }

    @Override
    protected String getFormPrimaryKey(String reportId) {
        // Every linked report uses bankname as its key, whatever reportId is passed in.
        return "bankname";
    }

    @Override
    public void fireLinkageInfo(List<String> ids, String pageId, String formId, String appId) {
        super.fireLinkageInfo(ids, pageId, formId, appId);
        IFormView view = SessionManager.getCurrent().getView(pageId);
        ReportShowParameter param = new ReportShowParameter();
        // Only tda_domesticacctqingrpt maps to DOMESTIC, and every other formId maps to OVERSEAS;
        // the caption below follows the same test.
        AcctDisplayByBankTypeEnum type = "tda_domesticacctqingrpt".equals(formId) ? AcctDisplayByBankTypeEnum.DOMESTIC
            : AcctDisplayByBankTypeEnum.OVERSEAS;
        String caption = "tda_domesticacctqingrpt".equals(formId)
                ? ResManager.loadKDString("境内账户银行分布表", "AcctDisplayByBankQingAnlsPlugin_5", "tmc-tda-report", new Object[0])
                : ResManager.loadKDString("境外账户银行分布表", "AcctDisplayByBankQingAnlsPlugin_6", "tmc-tda-report", new Object[0]);
        param.getCustomParams().put("displayType", type.getValue());
        param.setFormId("tda_acctbankrpt");
        param.setCaption(caption);
        fireLinkageShowForm(view, param);
    }

    @Override
    protected DataSet getDataSet(Map<String, Object> paramMap) {
        // The resolved org ids are stored under allorgids in the same map that
        // BankAcctHelper.query receives on the next line.
        paramMap.put("allorgids", getOrgIds(paramMap));
        DataSet allAcctSet = BankAcctHelper.query(this.getClass().getName(), paramMap).select(
            "bankaccountnumber,finorgtype,org openorg,bankcate,bankname, case when areas = 'domestic' then '1' else '0' end as isdomestic");
        // The code below reads index 0 as bank accounts and labels index 1 as settlement centre, 2
        // as finance company, 3 as third party and 4 as other institutions.
        DataSet allAcctSets[] = BankAcctHelper.getAcctSetByFinOrgTypeConfigs(allAcctSet);

        // 按境内账户拆分D1、D2
        DataSet bankDomesticAcctSet = DecisionAnlsHelper.getAcctByType(allAcctSets[0].copy(), AcctDisplayByBankTypeEnum.DOMESTIC);
        // The domestic pass takes a copy of allAcctSets[0] because the same set is read again for
        // the overseas pass. value0 of the split feeds the named bank rows; value1 can be null,
        // which is handled below.
        Pair<DataSet, DataSet> splitDomesticDataSet = DecisionAnlsHelper.splitTopBank(bankDomesticAcctSet, 15);
        // D1
        DataSet topDomesticBankAcctSet = ((DataSet) splitDomesticDataSet.getValue0()).select(new String[] { BANKNAME, ISDOMESTIC })
            .groupBy(new String[] { BANKNAME, ISDOMESTIC }).count(ACCTNUM).finish();
        // The top banks are sorted by descending count before the union, so the named banks appear
        // ahead of the merged "other" row.
        topDomesticBankAcctSet = topDomesticBankAcctSet.orderBy(new String[] { ACCTNUM + " desc" });

        DataSet domesticUnionSet;
        // When there are accounts beyond the top group, their bankname is overwritten with one
        // quoted literal, because updateField takes an expression. The groupBy then collapses them
        // into a single row. For example, 20 domestic banks give the top-group rows plus one
        // "其他银行" row.
        if (splitDomesticDataSet.getValue1() != null) {
            // D2
            DataSet nonTopDomesticBankAcctSet = ((DataSet) splitDomesticDataSet.getValue1()).updateField(BANKNAME,
                ResManager.loadKDString("'其他银行'", "AcctDisplayByBankQingAnlsPlugin_8", "tmc-tda-report", new Object[0])).select(BANKNAME, ISDOMESTIC)
                .groupBy(BANKNAME, ISDOMESTIC).count(ACCTNUM).finish();
            // D1+D2
            domesticUnionSet = topDomesticBankAcctSet.union(nonTopDomesticBankAcctSet);
        } else {
            domesticUnionSet = topDomesticBankAcctSet;
        }

        // 按境外账户拆分O1、O2
        DataSet bankOverseasAcctSet = DecisionAnlsHelper.getAcctByType(allAcctSets[0], AcctDisplayByBankTypeEnum.OVERSEAS);
        Pair<DataSet, DataSet> splitOverseasDataSet = DecisionAnlsHelper.splitTopBank(bankOverseasAcctSet, 15);
        // O1
        DataSet topBankOverseasAcctSet = ((DataSet) splitOverseasDataSet.getValue0()).select(new String[] { BANKNAME, ISDOMESTIC })
            .groupBy(new String[] { BANKNAME, ISDOMESTIC }).count(ACCTNUM).finish();
        topBankOverseasAcctSet = topBankOverseasAcctSet.orderBy(new String[] { ACCTNUM + " desc" });

        DataSet overseasUnionSet;
        if (splitOverseasDataSet.getValue1() != null) {
            // O2
            DataSet nonTopOverseasBankAcctSet = ((DataSet) splitOverseasDataSet.getValue1()).updateField(BANKNAME,
                ResManager.loadKDString("'其他银行'", "AcctDisplayByBankQingAnlsPlugin_8", "tmc-tda-report", new Object[0])).select(BANKNAME, ISDOMESTIC)
                .groupBy(BANKNAME, ISDOMESTIC).count(ACCTNUM).finish();
            // O1+O2
            overseasUnionSet = topBankOverseasAcctSet.union(nonTopOverseasBankAcctSet);
        } else {
            overseasUnionSet = topBankOverseasAcctSet;
        }

        // trdOrder is used only to order the tail block: finance company 1, settlement centre 2,
        // third party 3, other 4.
        String trdOrder = "trdOrder";
        // 财务公司、结算中心、第三方账户、其他金融机构数据，排在末尾
        DataSet finCompAcctSet = allAcctSets[2].addField("1", trdOrder).updateField(BANKNAME,
            ResManager.loadKDString("'财务公司'", "AcctDisplayByBankQingAnlsPlugin_7", "tmc-tda-report", new Object[0]));
        DataSet settleAcctSet = allAcctSets[1].addField("2", trdOrder).updateField(BANKNAME,
            ResManager.loadKDString("'结算中心'", "AcctDisplayByBankQingAnlsPlugin_9", "tmc-tda-report", new Object[0]));
        DataSet trdAcctSet = allAcctSets[3].addField("3", trdOrder).updateField(BANKNAME,
            ResManager.loadKDString("'第三方账户'", "AcctDisplayByBankQingAnlsPlugin_10", "tmc-tda-report", new Object[0]));
        DataSet otherAcctSet = allAcctSets[4].addField("4", trdOrder).updateField(BANKNAME,
            ResManager.loadKDString("'其他金融机构'", "AcctDisplayByBankQingAnlsPlugin_11", "tmc-tda-report", new Object[0]));
        // Each category is counted per bankname and isdomestic, with domestic ('1') ordered before
        // overseas and then by trdOrder. The final select projects onto domesticUnionSet's field
        // names, which drops trdOrder so the three sets share columns for the union.
        DataSet unionSet = finCompAcctSet.union(settleAcctSet, trdAcctSet, otherAcctSet).select(BANKNAME, ISDOMESTIC, trdOrder)
            .groupBy(new String[] { BANKNAME, ISDOMESTIC, trdOrder }).count(ACCTNUM).finish()
            .orderBy(new String[] { "isdomestic DESC", trdOrder + " ASC" }).select(domesticUnionSet.getRowMeta().getFieldNames());

        // The result holds the domestic block first, then the overseas block, then the institution
        // tail.
        return domesticUnionSet.union(overseasUnionSet, unionSet);
    }

    @Override
    public void updateShowParam(ReportShowParameter param, JSONObject clickArgs, IPageCache pageCache, Map<String, Object> paramMap) {
        // The second element of the clicked point's data is compared with the isdomestic value
        // "0". A null array, an array shorter than two, or any other value keeps DOMESTIC.
        Object jsonData = clickArgs.get("data");
        JSONArray data = (JSONArray) jsonData;
        AcctDisplayByBankTypeEnum type = AcctDisplayByBankTypeEnum.DOMESTIC;
        if (data != null && data.size() > 1 && "0".equals(data.get(1))) {
            type = AcctDisplayByBankTypeEnum.OVERSEAS;
        }
        String caption = type == AcctDisplayByBankTypeEnum.DOMESTIC
                ? ResManager.loadKDString("境内账户银行分布表", "AcctDisplayByBankQingAnlsPlugin_5", "tmc-tda-report", new Object[0])
                : ResManager.loadKDString("境外账户银行分布表", "AcctDisplayByBankQingAnlsPlugin_6", "tmc-tda-report", new Object[0]);
        param.getCustomParams().put("displayType", type.getValue());
        param.setFormId("tda_acctbankrpt");
        param.setCaption(caption);
    }
}
