/*
 * Produces the letter-of-credit term distribution by period and credit type. tranDataSetRate
 * groups the incoming rows by param and credittype, summing spot count, far count and amount, and
 * labels each period with a case expression built from LetterCreditOpenHelper strings.
 * getAddFieldsDataSet then labels the credit types. Amount is reported as the only amount field,
 * getAmountType returns "accrued", and subclasses reuse both the column list and
 * getAddFieldsDataSet.
 */
package kd.tmc.tda.report.note.qing;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.qing.QingFieldType;
import kd.tmc.tda.report.note.helper.LetterCreditOpenHelper;

/**
 * 信用证期限分布
 *
 */
public class LetterCreditSumaryDataPlugin extends AbstractLetterCreditQingDataPlugin {

    /**
     * Each entry is {field key, localized caption, Qing field type number, false}; a mutable
     * LinkedList is returned so diagram subclasses can append totalcount.
     */
    protected List<Object[]> getColumnItems() {
        List<Object[]> field = new LinkedList<>();
        field.add(new Object[]{"amount", ResManager.loadKDString("金额", "LetterCreditSumaryDataPlugin_0",
                "tmc-tda-report"), QingFieldType.Number.toNumber(), false});
        field.add(new Object[]{"credittype", ResManager.loadKDString("信用证类型", "LetterCreditSumaryDataPlugin_7",
                "tmc-tda-report"), QingFieldType.String.toNumber(), false});
        field.add(new Object[]{"credittypename", ResManager.loadKDString("信用证类型名称", "LetterCreditSumaryDataPlugin_17",
                "tmc-tda-report"), QingFieldType.String.toNumber(), false});
        field.add(new Object[]{"spotcount", ResManager.loadKDString("即期笔数", "LetterCreditSumaryDataPlugin_8",
                "tmc-tda-report"), QingFieldType.Number.toNumber(), false});
        field.add(new Object[]{"farcount", ResManager.loadKDString("远期笔数", "LetterCreditSumaryDataPlugin_9",
                "tmc-tda-report"), QingFieldType.Number.toNumber(), false});
        field.add(new Object[]{"param", ResManager.loadKDString("参数", "LetterCreditSumaryDataPlugin_10",
                "tmc-tda-report"), QingFieldType.String.toNumber(), false});
        field.add(new Object[]{"paramname", ResManager.loadKDString("参数名称", "LetterCreditSumaryDataPlugin_11",
                "tmc-tda-report"), QingFieldType.String.toNumber(), false});
        return field;
    }

    @Override
    protected DataSet tranDataSetRate(DataSet union, Map<String, Object> paramMap) {

        // Example: three source rows with param one_month and credittype spottype collapse into
        // one row that holds their summed counts and amount.
        DataSet groupDS = union.groupBy(new String[]{"param", "credittype"})
                .sum("spotcount").sum("farcount").sum("amount")
                .finish();

        // The helper strings are inserted verbatim into the expression text; a param other than
        // the four listed matches no branch and gets a null paramname.
        DataSet addField = groupDS.addField("case when param = 'one_month' then " + LetterCreditOpenHelper.getOneMonthStr() +

                        " when param = 'three_month' then " + LetterCreditOpenHelper.getThreeMontStr() +
                        " when param = 'six_month' then " + LetterCreditOpenHelper.getSixMonthStr() +
                        " when param = 'year' then " + LetterCreditOpenHelper.getYearStr() + " end",
                "paramname");
        addField = getAddFieldsDataSet(addField);
        return addField;
    }

    /**
     * Any credittype other than 'spottype', including null, gets the far label because of the else
     * branch.
     */
    protected DataSet getAddFieldsDataSet(DataSet addField) {
        addField = addField.addField("case when credittype = 'spottype' then " +
                        getKdSpotString() + " else " + getKdFarString() + " end",
                "credittypename");
        return addField;
    }

    /**
     * The localized text carries its own single quotes so it can sit as a string literal inside
     * the case expression; translations must keep those quotes.
     */
    private static String getKdFarString() {
        return ResManager.loadKDString("'远期信用证'", "LetterCreditSumaryDataPlugin_19",
                "tmc-tda-report");
    }

    /**
     * Like the far label, this text must stay a quoted literal to be valid inside the
     * credittypename expression.
     */
    private static String getKdSpotString() {
        return ResManager.loadKDString("'即期信用证'", "LetterCreditSumaryDataPlugin_18",
                "tmc-tda-report");
    }

    @Override
    protected Set<String> getAmountFields() {
        // Declares amount as the only amount column of this dataset.
        return Collections.singleton("amount");
    }
    
    @Override
    protected String getAmountType() {
        return "accrued";
    }
    
}
