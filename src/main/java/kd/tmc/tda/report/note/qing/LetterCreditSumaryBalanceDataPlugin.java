/*
 * Balance variant of the letter-of-credit term distribution: getAmountType returns "balance", and
 * tranDataSetRate regroups the union by period and credit type, summing spot, far and amount. The
 * paramname expression labels the one_month period, and the inherited getAddFieldsDataSet adds
 * credit type names.
 */
package kd.tmc.tda.report.note.qing;

import java.util.Map;

import kd.bos.algo.DataSet;
import kd.tmc.tda.report.note.helper.LetterCreditOpenHelper;

/**
 * 信用证期限分布
 *
 */
public class LetterCreditSumaryBalanceDataPlugin extends LetterCreditSumaryDataPlugin {


    @Override
    protected DataSet tranDataSetRate(DataSet union, Map<String, Object> paramMap) {

        // Leaves one row for each pair of period and credit type.
        DataSet groupDS = union.groupBy(new String[]{"param", "credittype"})
                .sum("spotcount").sum("farcount").sum("amount")
                .finish();

        DataSet addField = groupDS.addField("case when param = 'one_month' then "+LetterCreditOpenHelper.getOneMonthStr()+" end",
                "paramname");
        addField = getAddFieldsDataSet(addField);
        return addField;
    }
    
    @Override
    protected String getAmountType() {
        return "balance";
    }
    
}
