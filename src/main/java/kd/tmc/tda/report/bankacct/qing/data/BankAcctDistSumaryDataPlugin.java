/*
 * Counts bank accounts by bank-enterprise interface status and adds a count of financial company
 * accounts, giving distribution rows for a Qing chart. getDataSet splits the queried accounts by
 * financial institution type configs. It groups the first split by the bankinterface value from
 * the basic parameter configs and counts the third split as 'fincom'. creatAbsentRow then adds
 * zero rows for whichever of bi_true, bi_false and fincom are missing, and attaches a localized
 * label to every row. Drill-through opens the bank interface distribution report, keyed on that
 * label.
 */
package kd.tmc.tda.report.bankacct.qing.data;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.qing.QingFieldType;
import kd.bos.form.IFormView;
import kd.bos.mvc.SessionManager;
import kd.bos.report.ReportShowParameter;
import kd.bos.util.CollectionUtils;
import kd.tmc.tda.common.helper.BasicParamHelper;
import kd.tmc.tda.report.bankacct.helper.BankAcctHelper;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsQingDataPlugin;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;

public class BankAcctDistSumaryDataPlugin extends AbstractDecisionAnlsQingDataPlugin {

    /**
     * Field keys are held in instance fields and read by getDataSet, creatAbsentRow and
     * getFormPrimaryKey.
     */
    private String BANK_INTERFACE = "bankinterface";

    private String DISTRIBUTE = "distribute";

    private String DISTRIBUTE_NAME = "distribute_name";


    @Override
    protected List<Object[]> getColumnItems() {
        // Each entry holds the key, localized caption, Qing field type and a flag. distribute
        // holds the code and distribute_name holds its label.
        List<Object[]> field = new LinkedList<>();
        field.add(new Object[]{DISTRIBUTE, ResManager.loadKDString("分布", "BankInterfaceOpenRateDataPulgin_6", "tmc-tda-report", new Object[0]), QingFieldType.String.toNumber(), false});
        field.add(new Object[]{DISTRIBUTE_NAME, ResManager.loadKDString("分布名称", "BankInterfaceOpenRateDataPulgin_5", "tmc-tda-report", new Object[0]), QingFieldType.String.toNumber(), false});
        field.add(new Object[]{"count", ResManager.loadKDString("数量", "BankInterfaceOpenRateDataPulgin_7", "tmc-tda-report", new Object[0]), QingFieldType.Number.toNumber(), false});
        return field;
    }

    @Override
    protected DataSet getDataSet(Map<String, Object> paramMap) {
        paramMap.put("allorgids", getOrgIds(paramMap));
        DataSet bankAcctSet = BankAcctHelper.query(this.getClass().getName(), paramMap);
        DataSet[] dataSets = BankAcctHelper.getAcctSetByFinOrgTypeConfigs(bankAcctSet);
        DataSet interfaceSet = BasicParamHelper.getBasicParamApplicationConfigs(dataSets[0], "bankapplyconditiontag");
        // The grouping column is renamed to distribute, so this set and the financial company set
        // share the field names distribute and count.
        interfaceSet = interfaceSet.groupBy(new String[]{BANK_INTERFACE}).count("count").finish().select(new String[]{"bankinterface distribute", "count"});
        // All rows of the third split are counted as one row with distribute 'fincom'. The row is
        // selected in interfaceSet's field order so the union lines up.
        DataSet fincomSet = dataSets[2].groupBy().count().finish().addField("'fincom'", DISTRIBUTE).select(interfaceSet.getRowMeta().getFieldNames());
        DataSet resultSet = interfaceSet.union(fincomSet);
        resultSet = creatAbsentRow(resultSet);
        return resultSet;
    }

    private DataSet creatAbsentRow(DataSet dataSet) {
        RowMeta rowMeta = dataSet.getRowMeta();
        // These three codes must all appear in the result; exists collects the ones already
        // present.
        List<String> distributes = new ArrayList<>(Arrays.asList("bi_true", "bi_false", "fincom"));
        List<String> exists = new ArrayList<>(4);
        Collection<Object[]> collection = new ArrayList<>();
        // Both filters are "true", so each output holds all rows. The first is iterated to read
        // the existing codes and the second is kept as the base of the result.
        DataSet[] dataSets = dataSet.splitByFilter(new String[]{"true", "true"}, false);
        //获取已存在的分布选项
        Iterator<Row> iterator = dataSets[0].iterator();
        while (iterator.hasNext()) {
            exists.add(iterator.next().getString(DISTRIBUTE));
        }
        //去除已存在部分，得到不存在的分布选项
        distributes.removeAll(exists);
        DataSet resultSet = dataSets[1];
        // For example, if only bi_true exists, bi_false and fincom remain and each gets a row with
        // count "0".
        if (CollectionUtils.isNotEmpty(distributes)) {
            for (String absent : distributes) {
                collection.add(new Object[]{absent, "0"});
            }
            // The new rows use the input's field names and types, so the union matches.
            DataSet createRow = DecisionAnlsHelper.createRow(this.getClass().getName(), rowMeta.getFieldNames(), rowMeta.getDataTypes(), collection);
            resultSet = resultSet.union(createRow);
        }
        // Any code other than bi_true or bi_false, fincom included, gets the financial company
        // label.
        return resultSet.addField("case when distribute = 'bi_true' then '" + getBankCompanyStr() + "' " +
                "when distribute = 'bi_false' then '" + getNoBankCompanyStr() + "' " +
                "else '" + getFinCompanyStr() + "' end", DISTRIBUTE_NAME);
    }


    private static String getBankCompanyStr() {
        return ResManager.loadKDString("银企", "BankInterfaceOpenRateDataPulgin_2", "tmc-tda-report", new Object[0]);
    }

    private static String getNoBankCompanyStr() {
        return ResManager.loadKDString("非银企", "BankInterfaceOpenRateDataPulgin_3", "tmc-tda-report", new Object[0]);
    }

    private static String getFinCompanyStr() {
        return ResManager.loadKDString("财务公司", "BankInterfaceOpenRateDataPulgin_4", "tmc-tda-report", new Object[0]);
    }

    @Override
    protected List<String> getLinkReport() {
        return Collections.singletonList("tda_acctbankinterface_rpt");
    }

    @Override
    protected String getFormPrimaryKey(String reportId) {
        // Drill-through keys on the localized label column, not on the code.
        return DISTRIBUTE_NAME;
    }

    @Override
    public void fireLinkageInfo(List<String> ids, String pageId, String formId, String appId) {
        super.fireLinkageInfo(ids, pageId, formId, appId);
        IFormView view = SessionManager.getCurrent().getView(pageId);
        ReportShowParameter showParameter = new ReportShowParameter();
        showParameter.setFormId("tda_acctbankinterface_rpt");
        showParameter.setCaption(ResManager.loadKDString("银企账户分布表", "BankInterfaceOpenRateDataPulgin_0", "tmc-tda-report", new Object[0]));
        fireLinkageShowForm(view, showParameter);
    }

    @Override
    protected Object translateCellDisplay(String Field, Object value, Row rs) {
        // BigDecimal values are shown to four decimals, rounded half up, so 2.34565 becomes
        // 2.3457; other values pass through unchanged.
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).setScale(4, BigDecimal.ROUND_HALF_UP);
        }
        return value;
    }

}
