/*
 * Helpers for bill amount reports: getTermData narrows bill data to one term and payment
 * direction, and buildReportColumn adds an amount column to a column group.
 */
package kd.tmc.tda.report.note.helper;

import java.util.Date;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.report.ColumnStyle;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tda.common.helper.DraftBillDataHelper;
import kd.tmc.tda.common.helper.DraftBillUpdateFieldFunction;

/**
 * 应收应付票据金额汇总
 *
 */
public class DraftBillAmountHelper {

    /**
     * Takes the first data set from the date-range split, adds an empty term field and lets the
     * date-type update function fill it from queryDate. The rptype filter applies only when rptype
     * is non-empty, and the customtype and term filter only when both are non-empty.
     */
    public static DataSet getTermData(DataSet ds, Date queryDate, String rpType, String termType, String term)  {
        DataSet[] termTypDS = DraftBillDataHelper.getDateRangeDataSet(ds, queryDate, null, true);
        DataSet termTypeGroupDS = termTypDS[0].addField("''", "term");
        termTypeGroupDS = DraftBillUpdateFieldFunction.updateFields(termTypeGroupDS, new DraftBillUpdateFieldFunction[]{DraftBillUpdateFieldFunction.dateTypeUpdateFunction(queryDate, "term")});
        if(EmptyUtil.isNoEmpty(rpType)){
            termTypeGroupDS = termTypeGroupDS.filter("rptype = '" + rpType +"'");
        }
        if(EmptyUtil.isNoEmpty(termType) && EmptyUtil.isNoEmpty(term)){
            termTypeGroupDS = termTypeGroupDS.filter("customtype = '" + termType +"' and term = '" + term+ "'");
        }
        return termTypeGroupDS;
    }

    /**
     * Adds to the group's children a right-aligned column with two decimals that shows zeros and
     * stays visible as a single column.
     */
    public static void buildReportColumn(ReportColumnGroup group, String fieldKey, String caption, String fieldType) {
        ReportColumn newCol = new ReportColumn();
        newCol.setHideSingleColumnRow(false);
        newCol.setFieldKey(fieldKey);
        newCol.setFieldType(fieldType);
        newCol.setScale(2);
        newCol.setZeroShow(true);
        ColumnStyle style = new ColumnStyle();
        style.setTextAlign("right");
        newCol.setStyle(style);
        newCol.setCaption(new LocaleString(caption));
        group.getChildren().add(newCol);
    }
}
