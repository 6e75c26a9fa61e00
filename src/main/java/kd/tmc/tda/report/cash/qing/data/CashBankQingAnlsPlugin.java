/*
 * Builds the dashboard dataset of available cash per bank, split into domestic and overseas rows.
 * getDataSet loads fund rows and drops those whose bank category name contains the resource text
 * under key CashBankQingAnlsPlugin_8. It keeps only the bank, finance company and clearing house
 * org types, and sums the available amount per bank before splitting by the isdomestic flag.
 * getAfterUnionDataSet then shapes each half the same way: the top banks stay by name, the rest
 * merge into one other-banks row, and each non-bank org type collapses into a single row. A click
 * on either linked report opens the bank summary report through fireLinkageInfo.
 */
package kd.tmc.tda.report.cash.qing.data;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.olap.util.Pair;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.qing.QingFieldType;
import kd.bos.form.IFormView;
import kd.bos.mvc.SessionManager;
import kd.bos.report.ReportShowParameter;
import kd.tmc.fbp.common.enums.FinOrgTypeEnum;
import kd.tmc.tda.common.enums.AcctDisplayByBankTypeEnum;
import kd.tmc.tda.common.helper.CashFundsDataHelper;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsQingDataPlugin;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;

/**
 * @Description：分析看板-各银行境内外的资金头寸分布排名情况，见明细中的“银行”和“是否境内”
 */
public class CashBankQingAnlsPlugin extends AbstractDecisionAnlsQingDataPlugin {
    private static final String ISDOMESTIC = "isdomestic";//是否境内
    private static final String BANKNAME = "bankname";//银行名称
    private static final String VALIBALANCE = "valibalance";//可用金额
    /**
     * Number of banks per region that splitTopBank keeps by name; every remaining bank in that
     * region is summed into the other-banks row.
     */
    private static final int TOP = 15;
    @Override
    protected List<Object[]> getColumnItems() {
        List<Object[]> field = new LinkedList<>();
        // Each entry is field key, localized caption, Qing field type number and a boolean flag;
        // the keys match the column aliases produced by getDataSet.
        field.add(new Object[]{"bankname", ResManager.loadKDString("银行", "CashBankQingAnlsPlugin_1", "tmc-tda-report"), QingFieldType.String.toNumber(), false});
        field.add(new Object[]{"valibalance", ResManager.loadKDString("金额", "CashBankQingAnlsPlugin_2", "tmc-tda-report"), QingFieldType.Number.toNumber(), false});
        field.add(new Object[]{"isdomestic", ResManager.loadKDString( "是否境内","CashBankQingAnlsPlugin_3", "tmc-tda-report"), QingFieldType.String.toNumber(), false});
        field.add(new Object[]{"qingsort", ResManager.loadKDString( "排序","CashBankQingAnlsPlugin_4", "tmc-tda-report"), QingFieldType.Number.toNumber(), false});
        return field;
    }

    @Override
    protected DataSet getDataSet(Map<String, Object> paramMap) {
        List<Long> orgIds = getOrgIds(paramMap);
        Date queryDate = DecisionAnlsHelper.getQueryDate(paramMap);

        //获取资金头寸数据(可用金额=有效余额+限制金额)
        DataSet allFundDataSet = CashFundsDataHelper.getFundDataSet(this.getClass().getName(), orgIds, queryDate, paramMap, false, true);
        // The "%" arguments wrap the loaded text, giving a filter of the form bankcatename not
        // like '%text%', so any name containing the text anywhere is removed.
        String filterBankString = String.format("bankcatename not like '%1$s%2$s%3$s'", "%", ResManager.loadKDString("人民银行", "CashBankQingAnlsPlugin_8", "tmc-tda-report"), "%");//剔除人民银行
        allFundDataSet = allFundDataSet.filter(filterBankString);

        List<String> finOrgTypeList = Arrays.asList(new String[]{FinOrgTypeEnum.BANK.getValue(),FinOrgTypeEnum.FINCOMP.getValue(),FinOrgTypeEnum.CLEARINGHOUSE.getValue()});//查询金融组织类型为银行/财务公司/清算组织

        // Overwrites valibalance per row with the sum of the two real amounts, e.g. 100 + 20 =
        // 120. The select renames bankcatename to bankname and bankcateid to bankcate so later
        // steps can use the shared constants.
        DataSet fundDataSet = allFundDataSet.filter("finorgtype in finorgtypes ", Collections.singletonMap("finorgtypes", finOrgTypeList))
                .updateField(VALIBALANCE, "realvalibalance + realrestrictedamt")
                .select(new String[]{"bankcatename bankname", "bankcateid bankcate", ISDOMESTIC, "finorgtype",VALIBALANCE});

        // One row per bank name, category id, region flag and org type. bankcate is still kept
        // here, so two categories sharing a name stay separate until the regroup by name in
        // getAfterUnionDataSet.
        fundDataSet = fundDataSet.groupBy(new String[]{BANKNAME, "bankcate",ISDOMESTIC,"finorgtype"}).sum(VALIBALANCE).finish();

        //分割境内和境外
        DataSet[] domesticAndOnerSeaDatasets = fundDataSet.splitByFilter(new String[]{ISDOMESTIC+" = '1'"}, true);
        DataSet domesticDataset = getAfterUnionDataSet(domesticAndOnerSeaDatasets[0]);
        DataSet overSeasDataset = getAfterUnionDataSet(domesticAndOnerSeaDatasets[1]);
        // Both halves end with the same three columns (bankname, isdomestic, valibalance), so the
        // union stacks all domestic rows above the overseas rows.
        return domesticDataset.union(overSeasDataset);
    }

    /**
     * Takes rows of one region and returns, in order: top banks sorted by amount descending, an
     * optional other-banks row, finance company rows, then clearing house rows.
     */
    private DataSet getAfterUnionDataSet(DataSet domesticAndOverSeaDataset) {
        //金融组织类型为3(财务公司)、1(清算组织)、0(银行)
        DataSet[] allDataSets = domesticAndOverSeaDataset.splitByFilter(new String[]{"finorgtype = '3'", "finorgtype = '1'", "finorgtype = '0'"}, false);
        // Every finance company row is renamed to the enum's name, so the grouping further down
        // merges them into one row per region.
        DataSet finCompAcctSet = allDataSets[0].updateField(BANKNAME, "'" + FinOrgTypeEnum.FINCOMP.getName() + "'");
        DataSet clearingHouse = allDataSets[1].updateField(BANKNAME, "'" + FinOrgTypeEnum.CLEARINGHOUSE.getName() + "'");
        DataSet bankDomesticAcctSet = allDataSets[2];
        clearingHouse = clearingHouse.select(new String[]{BANKNAME, ISDOMESTIC, VALIBALANCE}).groupBy(new String[]{BANKNAME, ISDOMESTIC}).sum(VALIBALANCE).finish();

        // Value0 is used as the kept banks and value1 as the remainder; value1 can be null, which
        // the branch below handles.
        Pair<DataSet, DataSet> splitDomesticDataSet = DecisionAnlsHelper.splitTopBank(bankDomesticAcctSet, VALIBALANCE, TOP);

        // Regrouping by name only drops bankcate and finorgtype, so categories with equal names
        // merge; the sort then lists amounts like 500, 300, 120.
        DataSet topDomesticBankAcctSet = splitDomesticDataSet.getValue0().select(new String[]{BANKNAME,ISDOMESTIC,VALIBALANCE}).groupBy(new String[]{BANKNAME,ISDOMESTIC}).sum(VALIBALANCE).finish().orderBy(new String[]{VALIBALANCE+" desc"});
        DataSet domesticUnionSet ;//成为union的前半部分
        if(splitDomesticDataSet.getValue1() != null){
            // The resource text already contains the quotes, so updateField receives a string
            // literal rather than a field name; all remaining banks then sum into one row.
            DataSet otherDomesticBankAcctSet = splitDomesticDataSet.getValue1().updateField(BANKNAME, ResManager.loadKDString("'其他银行'", "CashBankQingAnlsPlugin_5", "tmc-tda-report"))
                    .select(new String[]{BANKNAME,ISDOMESTIC,VALIBALANCE}).groupBy(new String[]{BANKNAME,ISDOMESTIC}).sum(VALIBALANCE).finish();
            domesticUnionSet = topDomesticBankAcctSet.union(otherDomesticBankAcctSet);
        }else{
            domesticUnionSet = topDomesticBankAcctSet;
        }

        finCompAcctSet = finCompAcctSet.select(new String[]{BANKNAME,ISDOMESTIC,VALIBALANCE}).groupBy(new String[]{BANKNAME,ISDOMESTIC}).sum(VALIBALANCE).finish();//同口径

        return domesticUnionSet.union(new DataSet[]{finCompAcctSet,clearingHouse});

    }


    @Override
    public void fireLinkageInfo(List<String> ids, String pageId, String formId, String appId){
        super.fireLinkageInfo(ids,pageId,formId, appId);
        IFormView view = SessionManager.getCurrent().getView(pageId);
        ReportShowParameter param = new ReportShowParameter();

        boolean isDomesticRpt = "tda_domesticacctqingrpt".equals(formId);
        AcctDisplayByBankTypeEnum type = isDomesticRpt? AcctDisplayByBankTypeEnum.DOMESTIC:AcctDisplayByBankTypeEnum.OVERSEAS;
        String caption =isDomesticRpt? ResManager.loadKDString("资金头寸境内银行分布表", "CashBankQingAnlsPlugin_6", "tmc-tda-report"):ResManager.loadKDString("资金头寸境外银行分布表", "CashBankQingAnlsPlugin_7", "tmc-tda-report");

        param.getCustomParams().put("displayType", type.getValue());
        param.setFormId("tda_cashbanksumrpt");
        param.setCaption(caption);

        fireLinkageShowForm(view, param);
    }

    /**
     * Clicks on either linked report carry the bank name as the row key, whatever report id is
     * passed.
     */
    @Override
    protected String getFormPrimaryKey(String reportId) {
        return BANKNAME;
    }

    @Override
    protected List<String> getLinkReport() {
        return Arrays.asList("tda_domesticacctqingrpt","tda_overseasacctqingrpt");
    }
    
    /**
     * valibalance is the only amount column reported to the base class.
     */
    @Override
	protected Set<String> getAmountFields() {
		 return Collections.singleton(VALIBALANCE);
	}
}
