/*
 * Works out what remains of subscription rows after redemptions, for one query date or for several
 * cut-off dates. join branches on rangeDates: null returns the subscriptions unchanged; one date
 * sums every redemption per subscription id and stamps that date as bizdate; several dates first
 * expand subscriptions and redemptions into one row per qualifying date, then join on id and
 * bizdate. Both joined paths reduce amount by redeemed copies times iopv or by redeemed amount,
 * chosen by redeemway, and drop the helper columns copies and redeemamount.
 */
package kd.tmc.tda.report.ccr.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowMetaFactory;
import kd.tmc.fbp.common.util.DateUtils;

public class FinsubscribeRedeem {
    private String algoKey;
    private DataSet finsubscribeDs;
    private DataSet redeemDs;
    private Date[] rangeDates;

    /**
     * Each name here lines up by index with a type in EXTRA_DATA_TYPES, so the two arrays must
     * keep the same length and order.
     */
    private String[] EXTRA_FIELD_NAMES = new String[]{"bizdate"};

    private DataType[] EXTRA_DATA_TYPES = new DataType[]{DataType.DateType};

    public FinsubscribeRedeem (String algoKey, DataSet finsubscribeDs, DataSet redeemDs, Date[] rangeDates) {
        this.algoKey = algoKey;
        this.finsubscribeDs = finsubscribeDs;
        this.redeemDs = redeemDs;
        this.rangeDates = rangeDates;
    }

    public DataSet join() {
        if (rangeDates == null) {
            return finsubscribeDs;
        }
        if (rangeDates.length == 1) {
            Date queryDate = rangeDates[0];
            return joinRedeem(finsubscribeDs, redeemDs, queryDate);
        }
        DataSet depositFilterDs = handleDeposit(finsubscribeDs, rangeDates);
        DataSet releaseFilterDs = handleRelease(redeemDs, rangeDates);
        return joinRedeemOnPeriod(depositFilterDs, releaseFilterDs);
    }

    private static DataSet joinRedeem(DataSet finsubscribeDs, DataSet redeemDs, Date queryDate) {
        // Both sums keep their source names, so after the join copies and redeemamount hold each
        // subscription's totals over all redemptions, whatever their date.
        redeemDs = redeemDs.groupBy(new String[]{"finbillno"}).sum("copies").sum("redeemamount").finish();
        DataSet ds = finsubscribeDs.leftJoin(redeemDs).on("id","finbillno")
                .select(finsubscribeDs.getRowMeta().getFieldNames(),new String[] {"copies", "redeemamount"}).finish();
        // A subscription with no redemption gets null copies and redeemamount from the left join,
        // and iopv may also be null; setting all three to 0.0 keeps the amount formula off null
        // values.
        ds = ds.updateFields(new String[]{"iopv","copies","redeemamount"},
                new String[]{"case when iopv is null then 0.0 else iopv end",
                        "case when copies is null then 0.0 else copies end",
                        "case when redeemamount is null then 0.0 else redeemamount end"});
        // Example: amount 1000 with copies_redeem, 100 copies and iopv 1.2 gives 1000 - 120 = 880;
        // with amount_redeem and redeemamount 300 it gives 700; any other redeemway leaves 1000.
        // bizdate is added only in this path, because expanded rows already carry it.
        ds = ds.updateField("amount", "case when redeemway='copies_redeem' then amount-(copies*iopv)" +
                " when redeemway='amount_redeem' then amount-redeemamount else amount end")
                .removeFields(new String[]{"copies","redeemamount"}).addField("to_date('" + DateUtils.formatString(queryDate, "yyyy-MM-dd") + "', 'yy-MM-dd')", "bizdate");
        return ds;
    }

    private static DataSet joinRedeemOnPeriod(DataSet finsubscribeDs, DataSet redeemDs) {
        // Grouping on bizdate as well gives each subscription's redemptions up to each cut-off
        // date, since handleRelease copies a redemption to every date on or after it.
        redeemDs = redeemDs.groupBy(new String[]{"finbillno", "bizdate"}).sum("copies").sum("redeemamount").finish();
        DataSet ds = finsubscribeDs.leftJoin(redeemDs).on("id", "finbillno").on("bizdate", "bizdate")
                .select(finsubscribeDs.getRowMeta().getFieldNames(), new String[]{"copies", "redeemamount"}).finish();
        ds = ds.updateFields(new String[]{"iopv","copies","redeemamount"},
                new String[]{"case when iopv is null then 0.0 else iopv end",
                        "case when copies is null then 0.0 else copies end",
                        "case when redeemamount is null then 0.0 else redeemamount end"});
        // The same redeemway rule as the single-date path, applied per subscription and cut-off
        // date.
        ds = ds.updateField("amount", "case when redeemway='copies_redeem' then amount-(copies*iopv)" +
                " when redeemway='amount_redeem' then amount-redeemamount else amount end")
                .removeFields(new String[]{"copies","redeemamount"});
        return ds;
    }

    private DataSet handleDeposit(DataSet depositDs, Date[] rangeDates) {
        RowMeta builderMeta = this.builderMeta(depositDs);
        String[] fieldNames = depositDs.getRowMeta().getFieldNames();
        DataSetBuilder builder = Algo.create(this.algoKey + ".handleFinsubscribePeriod").createDataSetBuilder(builderMeta);
        for (Row row : depositDs) {
            this.handleDeposit(rangeDates, fieldNames, builder, row);
        }
        return builder.build();
    }

    /**
     * A subscription counts at a date when valuedate is on or before it and cleardate is null or
     * strictly after it. Example: valuedate Mar 1, cleardate null, dates Feb 28 and Mar 31 give
     * one row, dated Mar 31.
     */
    private void handleDeposit(Date[] rangeDates, String[] fieldNames, DataSetBuilder builder, Row row) {
        for (int i = 0; i < rangeDates.length; i++) {
            final Date bizDate = rangeDates[i];
            Date clearDate = (Date) row.get("cleardate");
            Date intDate = (Date) row.get("valuedate");
            boolean isContain = (clearDate == null || clearDate.after(bizDate)) && intDate.compareTo(bizDate) <= 0;
            if (isContain) {
                List<Object> appendRow = new ArrayList<>(fieldNames.length + this.EXTRA_FIELD_NAMES.length);
                for (int j = 0; j < fieldNames.length; j++) {
                    String fieldName = fieldNames[j];
                    appendRow.add(row.get(fieldName));
                }
                appendRow.add(bizDate);
                builder.append(appendRow.toArray());
            }
        }
    }

    private DataSet handleRelease(DataSet releaseDs, Date[] rangeDates) {
        RowMeta builderMeta = this.builderMeta(releaseDs);
        String[] fieldNames = releaseDs.getRowMeta().getFieldNames();
        DataSetBuilder builder = Algo.create(this.algoKey + ".handleRedeemPeriod").createDataSetBuilder(builderMeta);
        for (Row row : releaseDs) {
            this.handleRelease(rangeDates, fieldNames, builder, row);
        }
        return builder.build();
    }

    /**
     * A redemption counts at every date on or after its redeemdate, a redemption on the cut-off
     * day included. Example: redeemdate Mar 31 with dates Feb 28 and Mar 31 gives one row, dated
     * Mar 31.
     */
    private void handleRelease(Date[] rangeDates, String[] fieldNames, DataSetBuilder builder, Row row) {
        for (int i = 0; i < rangeDates.length; i++) {
            final Date bizDate = rangeDates[i];
            Date redeemDate = (Date) row.get("redeemdate");
            boolean isContain = bizDate.compareTo(redeemDate) >= 0;
            if (isContain) {
                List<Object> appendRow = new ArrayList<>(fieldNames.length + this.EXTRA_FIELD_NAMES.length);
                for (int j = 0; j < fieldNames.length; j++) {
                    String fieldName = fieldNames[j];
                    appendRow.add(row.get(fieldName));
                }
                appendRow.add(bizDate);
                builder.append(appendRow.toArray());
            }
        }
    }


    /**
     * Its layout must match the handlers' rows: source values first in source order, the date
     * last.
     */
    private RowMeta builderMeta(DataSet ds) {

        // 来源数据的字段类型、字段名称
        DataType[] dataTypes = ds.getRowMeta().getDataTypes();
        String[] fieldNames = ds.getRowMeta().getFieldNames();

        // 展开后的字段名称、字段类型
        String[] newFieldNames = new String[fieldNames.length + EXTRA_FIELD_NAMES.length];
        DataType[] newDataTypes = new DataType[dataTypes.length + EXTRA_DATA_TYPES.length];

        System.arraycopy(fieldNames, 0, newFieldNames, 0, fieldNames.length);
        System.arraycopy(EXTRA_FIELD_NAMES, 0, newFieldNames, fieldNames.length, EXTRA_FIELD_NAMES.length);
        System.arraycopy(dataTypes, 0, newDataTypes, 0, dataTypes.length);
        System.arraycopy(EXTRA_DATA_TYPES, 0, newDataTypes, dataTypes.length, EXTRA_DATA_TYPES.length);

        // 构造并返回展开后的RowMeta
        return RowMetaFactory.createRowMeta(newFieldNames, newDataTypes);
    }

}
