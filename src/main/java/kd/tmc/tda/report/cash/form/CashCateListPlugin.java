/*
 * After the rows load, each of six profit fields gets a companion "<field>str" column with its
 * value rounded to two decimals and followed by a percent sign, while the raw numeric field is
 * left unchanged.
 */
package kd.tmc.tda.report.cash.form;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.util.StringUtils;

/**
 * 资金头寸科目分类表
 */
public class CashCateListPlugin extends AbstractReportFormPlugin {

    /**
     * Each name here needs a matching "<name>str" field in the report's row type to receive the
     * text.
     */
    private static final List<String> PROFIT_LIST = Arrays.asList(
            "noticeprofit",
            "fixprofit",
            "structprofit",
            "hugeprofit",
            "financeprofit",
            "statprofit"
    );

    @Override
    public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
        super.processRowData(gridPK, rowData, queryParam);
        Iterator<DynamicObject> iterator = rowData.iterator();
        while (iterator.hasNext()){
            DynamicObject row = iterator.next();
            setRow(row);
        }
    }

    private void setRow(DynamicObject row) {
        for ( String profitField : PROFIT_LIST) {
            // An empty value counts as zero. The value is not multiplied by 100, so a stored 2.5
            // becomes "2.50%".
            final BigDecimal notice = StringUtils.isEmpty(row.getString(profitField)) ? BigDecimal.ZERO : row.getBigDecimal(profitField);
            row.set(profitField + "str", notice.setScale(2, RoundingMode.HALF_UP) + "%");
        }
    }
}
