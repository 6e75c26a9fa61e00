/*
 * Spreads borrower-side inter-company loan amounts over currencies for a chart through the base
 * class's beforeDataSet and afterDataSet hooks. beforeDataSet folds every currency outside the
 * cached set (numbers CNY, HKD and USD) into the id 99L, so they form a single bucket.
 * afterDataSet adds a businessTypeName column that defaults to the localized "Other" and replaces
 * it with the currency name when the row's id is in that set. Both hooks build their currency set
 * through getCurrencyMap, so changing its filter changes the bucketing and the naming together.
 */
package kd.tmc.tda.report.interloan.qing.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tda.common.helper.DecisionCommonHelper;

public class InterLoanDebtByCurrencyDataPlugin extends AbstractInterLoanDataPlugin {

    private static final String CURRENCY = "currency";

    @Override
    protected String lendType() {
        return "org";
    }

    @Override
    protected String businessField() {
        return CURRENCY;
    }

    @Override
    protected String getFormId() {
        return "tda_interloanbycurrpt";
    }

    @Override
    protected void setLinkShowParameter(ReportShowParameter showParameter) {
        showParameter.setCaption(ResManager.loadKDString("企业借贷币种分布表-借款人", "InterLoanDebitByCurrencyDataPlugin_1", "tmc-tda-report", new Object[0]));
    }

    @Override
    protected DataSet beforeDataSet(DataSet dataSet) {
        Map<Object, DynamicObject> currencyMap = getCurrencyMap();
        List<Object> currencyIds = new ArrayList<>(currencyMap.keySet());
        // Example: a row whose currency id is not among the cached ids is rewritten to 99L, while
        // a CNY row keeps its own id.
        dataSet = dataSet.updateField(CURRENCY,
                new StringBuilder().append("case when currency in (")
                        .append(DecisionCommonHelper.idListToString(currencyIds)).append(") then ")
                        .append(CURRENCY).append(" else 99L end")
                    .toString());
        return dataSet;
    }

    @Override
    protected DataSet afterDataSet(DataSet dataSet) {
        Map<Object, DynamicObject> currencyMap = getCurrencyMap();
        String other = ResManager.loadKDString("其他", "InterLoanDebitByCurrencyDataPlugin_0", "tmc-tda-report", new Object[0]);
        // Every row starts with the "Other" label, which is kept for the 99L bucket.
        dataSet = dataSet.addField("'" + other + "'", "businessTypeName");
        RowMeta rowMeta = dataSet.getRowMeta();
        return dataSet.map(new MapFunction() {
            @Override
            public Object[] map(Row row) {
                Object[] data = RowUtil.toArray(row);
                // 99L and any id not in the map give null here, so such rows keep "Other".
                Long currencyId = row.getLong(CURRENCY);
                DynamicObject currency = currencyMap.get(currencyId);
                if (EmptyUtil.isNoEmpty(currency)) {
                    String currencyName = currency.getString("name");
                    int currencyNameIndex = rowMeta.getFieldIndex("businessTypeName", false);
                    data[currencyNameIndex] = currencyName;
                }

                return data;
            }

            @Override
            public RowMeta getResultRowMeta() {
                return rowMeta;
            }
        });
    }

    /**
     * Loads id, number and name of the currencies numbered CNY, HKD and USD from cache, keyed by
     * id.
     */
    private Map<Object, DynamicObject> getCurrencyMap() {
        return BusinessDataServiceHelper.loadFromCache("bd_currency",
                String.join(",", "id", "number", "name"),
                new QFilter("number", "in", Arrays.asList("CNY", "HKD", "USD"))
                        .toArray());
    }

}
