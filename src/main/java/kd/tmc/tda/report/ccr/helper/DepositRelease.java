/*
 * Pairs deposit rows with the amounts released against them, matching deposit id to release
 * finbillno, for one query date or for several cut-off dates. join is the entry point: with no
 * dates it returns the deposits as given; with one date it sums all releases per deposit and
 * stamps that date as bizdate; with several it expands both inputs into one row per qualifying
 * date and joins on id and bizdate. Both expansion helpers rely on builderMeta, which appends the
 * bizdate column to the source schema.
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

public class DepositRelease {
    private String algoKey;
    private DataSet depositDs;
    private DataSet releaseDs;
    private Date[] rangeDates;

    /**
     * Each name here lines up by index with a type in EXTRA_DATA_TYPES, so the two arrays must
     * keep the same length and order.
     */
    private String[] EXTRA_FIELD_NAMES = new String[]{"bizdate"};

    private DataType[] EXTRA_DATA_TYPES = new DataType[]{DataType.DateType};

    public DepositRelease(String algoKey, DataSet depositDs, DataSet releaseDs, Date[] rangeDates) {
        this.algoKey = algoKey;
        this.depositDs = depositDs;
        this.releaseDs = releaseDs;
        this.rangeDates = rangeDates;
    }

    public DataSet join() {
        if (rangeDates == null) {
            return depositDs;
        }
        if (rangeDates.length == 1) {
            Date queryDate = rangeDates[0];
            // In the single-date path releases are not filtered by date, so every release row of a
            // deposit adds into ramount.
            releaseDs = releaseDs.groupBy(new String[]{"finbillno"}).sum("amount", "ramount").finish();
            DataSet ds = depositDs.leftJoin(releaseDs).on("id", "finbillno")
                    .select(depositDs.getRowMeta().getFieldNames(), new String[]{"ramount"}).finish();
            ds = ds.addField("to_date('" + DateUtils.formatString(queryDate, "yyyy-MM-dd") + "', 'yy-MM-dd')", "bizdate");
            // Deposits with no matching release come out of the left join with a null ramount,
            // which is set to 0.0.
            return ds.updateField("ramount", "case when ramount is null then 0.0 else ramount end");
        }
        DataSet depositFilterDs = handleDeposit(depositDs, rangeDates);
        DataSet releaseFilterDs = handleRelease(releaseDs, rangeDates);
        // Grouping on finbillno and bizdate gives the total released per deposit up to each
        // cut-off date, because handleRelease copies a release to every later date.
        releaseFilterDs = releaseFilterDs.groupBy(new String[]{"finbillno", "bizdate"}).sum("amount", "ramount").finish();
        DataSet ds = depositFilterDs.leftJoin(releaseFilterDs).on("id", "finbillno").on("bizdate", "bizdate")
                .select(depositFilterDs.getRowMeta().getFieldNames(), new String[]{"ramount"}).finish();
        return ds.updateField("ramount", "case when ramount is null then 0.0 else ramount end");
    }

    private DataSet handleDeposit(DataSet depositDs, Date[] rangeDates) {
        RowMeta builderMeta = builderMeta(depositDs);
        String[] fieldNames = depositDs.getRowMeta().getFieldNames();
        DataSetBuilder builder = Algo.create(algoKey + ".handleDepositPeriod").createDataSetBuilder(builderMeta);
        for (Row row : depositDs) {
            handleDeposit(rangeDates, fieldNames, builder, row);
        }
        return builder.build();
    }

    /**
     * A deposit counts at a date when intdate is on or before it and cleardate is null or strictly
     * after it. Example: intdate Feb 10, cleardate Mar 31, dates Jan 31, Feb 28, Mar 31 yield only
     * a Feb 28 row, since Jan 31 precedes intdate and a clear on Mar 31 excludes that day.
     */
    private void handleDeposit(Date[] rangeDates, String[] fieldNames, DataSetBuilder builder, Row row) {
        for (int i = 0; i < rangeDates.length; i++) {
            Date bizDate = rangeDates[i];
            Date clearDate = (Date) row.get("cleardate");
            Date intDate = (Date) row.get("intdate");
            boolean isContain = (clearDate == null || clearDate.after(bizDate)) && intDate.compareTo(bizDate) <= 0;
            if (isContain) {
                List<Object> appendRow = new ArrayList<>(fieldNames.length + EXTRA_FIELD_NAMES.length);
                for (int j = 0; j < fieldNames.length; j++) {
                    String fieldName = fieldNames[j];
                    appendRow.add(row.get(fieldName));
                }
                // The date goes last, matching the bizdate column that builderMeta places after
                // the source fields.
                appendRow.add(bizDate);
                builder.append(appendRow.toArray());
            }
        }
    }

    private DataSet handleRelease(DataSet releaseDs, Date[] rangeDates) {
        RowMeta builderMeta = builderMeta(releaseDs);
        String[] fieldNames = releaseDs.getRowMeta().getFieldNames();
        DataSetBuilder builder = Algo.create(algoKey + ".handleReleasePeriod").createDataSetBuilder(builderMeta);
        for (Row row : releaseDs) {
            handleRelease(rangeDates, fieldNames, builder, row);
        }
        return builder.build();
    }

    /**
     * A release counts at every date on or after its redeemdate, so the sums are cumulative.
     * Example: redeemdate Feb 15 with dates Jan 31, Feb 28, Mar 31 gives rows dated Feb 28 and Mar
     * 31.
     */
    private void handleRelease(Date[] rangeDates, String[] fieldNames, DataSetBuilder builder, Row row) {
        for (int i = 0; i < rangeDates.length; i++) {
            Date bizDate = rangeDates[i];
            Date redeemDate = (Date) row.get("redeemdate");
            boolean isContain = bizDate.compareTo(redeemDate) >= 0;
            if (isContain) {
                List<Object> appendRow = new ArrayList<>(fieldNames.length + EXTRA_FIELD_NAMES.length);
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
     * Keeps the source field names and types in order and then appends EXTRA_FIELD_NAMES and
     * EXTRA_DATA_TYPES, matching how the handlers lay out values.
     */
    private RowMeta builderMeta(DataSet ds) {
        DataType[] dataTypes = ds.getRowMeta().getDataTypes();
        String[] fieldNames = ds.getRowMeta().getFieldNames();
        String[] newFieldNames = new String[fieldNames.length + EXTRA_FIELD_NAMES.length];
        DataType[] newDataTypes = new DataType[dataTypes.length + EXTRA_DATA_TYPES.length];
        System.arraycopy(fieldNames, 0, newFieldNames, 0, fieldNames.length);
        System.arraycopy(EXTRA_FIELD_NAMES, 0, newFieldNames, fieldNames.length, EXTRA_FIELD_NAMES.length);
        System.arraycopy(dataTypes, 0, newDataTypes, 0, dataTypes.length);
        System.arraycopy(EXTRA_DATA_TYPES, 0, newDataTypes, dataTypes.length, EXTRA_DATA_TYPES.length);
        return RowMetaFactory.createRowMeta(newFieldNames, newDataTypes);
    }
}
