/*
 * Builds the bank account detail report by declaring its columns, loading account rows through
 * BankAcctHelper, splitting them by financial-institution-type configuration and joining them
 * back. It then adds derived fields, rewrites currency and bank-enterprise function names in each
 * row, and narrows rows by the display type, account usage and bank interface parameters. An
 * extension registered on IBankAcctInterface may replace the whole column list. The remaining
 * overrides give the base class its count field, base field, an empty sum list and a hyperlink
 * from the account number to the row id.
 */
package kd.tmc.tda.report.bankacct.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ValueMapItem;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sdk.tmc.tda.extpoint.bankacct.IBankAcctInterface;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tda.common.enums.TdaFinOrgTypeEnum;
import kd.tmc.tda.common.helper.BasicParamHelper;
import kd.tmc.tda.report.bankacct.helper.BankAcctHelper;
import kd.tmc.tda.report.common.data.AbstractDetailDataPlugin;

public class AcctDetailDataListPlugin extends AbstractDetailDataPlugin {

    private static final Log logger = LogFactory.getLog(AcctDetailDataListPlugin.class);

    @Override
    protected List<Object[]> getColumnItems() {
        List<Object[]> field = new LinkedList<>();
        field.add(new Object[]{"orgname", ResManager.loadKDString("开户公司", "AcctDetailDataListPlugin_1", "tmc-tda-report", new Object[0]), "text", false});
        field.add(new Object[]{"companyname", ResManager.loadKDString("申请公司", "AcctDetailDataListPlugin_2", "tmc-tda-report", new Object[0]), "text", false});
        field.add(new Object[]{"acctcount", ResManager.loadKDString("账户数", "AcctDetailDataListPlugin_25", "tmc-tda-report", new Object[0]), "integer", false});
        field.add(new Object[]{"bankaccountnumber", ResManager.loadKDString("银行账号", "AcctDetailDataListPlugin_3", "tmc-tda-report",new Object[0]), "text", false});
        field.add(new Object[]{"acctname", ResManager.loadKDString("账户名称", "AcctDetailDataListPlugin_4","tmc-tda-report", new Object[0]), "text", false});
        field.add(new Object[]{"acctsimplename", ResManager.loadKDString("账户简称", "AcctDetailDataListPlugin_5","tmc-tda-report", new Object[0]), "text", false});
        // getValueMapItemList receives stored codes and enum names alternately, so code 0 maps to
        // the bank name, 999 to other accounts, and so on.
        field.add(new Object[]{"finorgtype", ResManager.loadKDString("开户机构类型", "AcctDetailDataListPlugin_6", "tmc-tda-report", new Object[0]), "combofield", false,
                getValueMapItemList(
                        "0", TdaFinOrgTypeEnum.BANK.getName(),
                        "1", TdaFinOrgTypeEnum.CLEARINGHOUSE.getName(),
                        "3", TdaFinOrgTypeEnum.FINCOMP.getName(),
                        "4", TdaFinOrgTypeEnum.TRDPARTPAY.getName(),
                        "999", TdaFinOrgTypeEnum.OTHERACCT.getName())});
        field.add(new Object[]{"bankname", ResManager.loadKDString("银行类别", "AcctDetailDataListPlugin_7","tmc-tda-report", new Object[0]), "text", false});
        field.add(new Object[]{"finorgname", ResManager.loadKDString("开户银行", "AcctDetailDataListPlugin_8","tmc-tda-report", new Object[0]), "text", false});
        field.add(new Object[]{"currencyname", ResManager.loadKDString("币种", "AcctDetailDataListPlugin_9", "tmc-tda-report", new Object[0]), "text", false});
        field.add(new Object[]{"defaultcurrency",  ResManager.loadKDString("默认币种", "AcctDetailDataListPlugin_11","tmc-tda-report", new Object[0]), "text", false});
        // The account style, nature and status combos list the values of the enum map that
        // BankAcctHelper returns for each property, in that map's iteration order.
        field.add(new Object[]{"acctstyle", ResManager.loadKDString("账户类型", "AcctDetailDataListPlugin_12","tmc-tda-report", new Object[0]), "combofield", false,
                BankAcctHelper.getEnumItemsByProperty("acctstyle").values().stream().collect(Collectors.toList())});
        field.add(new Object[]{"accttype",  ResManager.loadKDString("账户性质", "AcctDetailDataListPlugin_13","tmc-tda-report", new Object[0]), "combofield", false,
                BankAcctHelper.getEnumItemsByProperty("accttype").values().stream().collect(Collectors.toList())});
        field.add(new Object[]{"acctusagename",  ResManager.loadKDString("账户用途", "AcctDetailDataListPlugin_14","tmc-tda-report", new Object[0]), "text", false});
        field.add(new Object[]{"areas",  ResManager.loadKDString("境内外标识", "AcctDetailDataListPlugin_15","tmc-tda-report", new Object[0]), "combofield", false,
                getValueMapItemList("domestic",  ResManager.loadKDString("境内", "AcctDetailDataListPlugin_28","tmc-tda-report", new Object[0]), "overseas",  ResManager.loadKDString("境外", "AcctDetailDataListPlugin_29","tmc-tda-report", new Object[0])) });
        field.add(new Object[]{"province",  ResManager.loadKDString("所在省", "AcctDetailDataListPlugin_16","tmc-tda-report", new Object[0]), "text", false});
        field.add(new Object[]{"city",  ResManager.loadKDString("所在市", "AcctDetailDataListPlugin_17","tmc-tda-report", new Object[0]), "text", false});
        field.add(new Object[]{"isbankinterface",  ResManager.loadKDString("开通银企接口", "AcctDetailDataListPlugin_18","tmc-tda-report", new Object[0]), "checkbox", false});
        field.add(new Object[]{"isopenbank",  ResManager.loadKDString("开通网上银行", "AcctDetailDataListPlugin_19","tmc-tda-report", new Object[0]), "checkbox", false});
        field.add(new Object[]{"bebankfunc",  ResManager.loadKDString("银企功能", "AcctDetailDataListPlugin_20","tmc-tda-report", new Object[0]), "text", false});
        field.add(new Object[]{"opendate",  ResManager.loadKDString("开户日期", "AcctDetailDataListPlugin_22","tmc-tda-report", new Object[0]), "date", false});
        field.add(new Object[]{"closedate", ResManager.loadKDString("销户日期", "AcctDetailDataListPlugin_23","tmc-tda-report", new Object[0]), "date", false});
        field.add(new Object[]{"acctstatus",  ResManager.loadKDString("账户状态", "AcctDetailDataListPlugin_24","tmc-tda-report", new Object[0]), "combofield", false,
                BankAcctHelper.getEnumItemsByProperty("acctstatus").values().stream().collect(Collectors.toList())});
        // Runs last, so an extension sees the full default list and may return a different one.
        field = getDetailColumnItemsExt(field);
        return  field;
    }

    @Override
    protected DataSet getDataSet(Map<String, Object> paramMap) {
        // The simple class name is passed along with the report parameters.
        DataSet query = BankAcctHelper.query(this.getClass().getSimpleName(), paramMap);

        // 按金融机构类型配置拆分，合并账户数据与非银行账户数据
        DataSet[] configDataSets = BankAcctHelper.getAcctSetByFinOrgTypeConfigs(query);
        // Element 0 of the split array is kept as is, and the non-bank set built from the whole
        // array is appended to it. The union expects both sets to share one row layout.
        query = configDataSets[0].union(BankAcctHelper.getUnBankAcctSet(configDataSets));

        // 增加四个字段
        query = query.addFields(new String[]{"org", "org_name", "case when bankinterface = 'bi_true' then 'true' else 'false' end", "1"}, new String[]{"company", "orgname", "isbankinterface", "acctcount"});

        // updateFields looks up currencyname and bebankfunc by index, so both must already be in
        // the row layout at this point.
        DataSet resultSet = updateFields(query, paramMap);
        // 处理境内外
        String displayType = (String) paramMap.get("displayType");
        // A null displayType leaves rows unfiltered. Any value other than the two area codes
        // matches nothing through the always-false 1 = 0.
        if (displayType != null){
            if ("domestic".equals(displayType) || "overseas".equals(displayType)) {
                // The value is put into the expression only after it has matched one of the two
                // constants.
                resultSet = resultSet.filter("areas = '" + displayType + "'");
            } else {
                resultSet = resultSet.filter("1 = 0");
            }
        }

        // 有账户用途参数时，过滤掉无账户用途的数据
        String acctUsage = (String) paramMap.get("acctUsage");
        // Only the presence of acctUsage matters here. Rows with a null or blank usagelongnumber
        // are dropped, and the usage value itself is not compared.
        if(EmptyUtil.isNoEmpty(acctUsage)){
            resultSet = resultSet.filter("usagelongnumber != null and usagelongnumber != ''");
        }

        String bankInterface = (String) paramMap.get("bankInterface");
        if (EmptyUtil.isNoEmpty(bankInterface)){
            // As with acctUsage, only the presence of bankInterface matters, and the rows are
            // passed to the helper under the bankapplyconditiontag tag.
            resultSet = BasicParamHelper.getBasicParamApplicationConfigs(resultSet, "bankapplyconditiontag");
        }
        return resultSet;
    }

    @Override
    protected String getCountField() {
        // Every row carries 1 in this field, set in getDataSet.
        return "acctcount";
    }

    @Override
    protected List<String> getSumLists() {
        // Always empty. The capacity of 2 is only the initial size.
        return new ArrayList<>(2);
    }

    @Override
    protected String getBaseString() {
        // orgname holds the value copied from org_name in getDataSet.
        return "orgname";
    }

    @Override
    public Map<String, String> getHyperlinkMap() {
        // A click on the bankaccountnumber column is tied to the row's id field.
        return Collections.singletonMap("bankaccountnumber", "id");
    }


    @Override
    public Function<HyperLinkClickEvent, String> getHyperlinkEntity() {
        // The event is ignored, so every click resolves to the same entity sign from
        // BankAcctHelper.
        return entity -> BankAcctHelper.getMetadataSignExt();
    }

    /**
     * 根据id查询出开户币种，并拼接银企功能名称
     * @param dataSet 账户数据
     * @param paramMap 查询参数
     * @return 处理后的数据
     */
    protected DataSet updateFields( DataSet dataSet, Map<String, Object> paramMap) {
        // Keyed by account id and read for each row with that row's id value.
        Map<Object, DynamicObject> currencyMap = BankAcctHelper.queryAccountCurrency(paramMap);
        // 银企功能
        Map<String, ValueMapItem> bebankfuncMap = BankAcctHelper.getEnumItemsByProperty("bebankfunc");
        // Captured once and returned from getResultRowMeta, so output rows keep the input layout
        // and only two slots change.
        RowMeta rowMeta = dataSet.getRowMeta();
        return dataSet.map(new MapFunction() {
            @Override
            public Object[] map(Row row) {// 币种 银企功能
                // A copy of the row's values. Currency and function names are written into it and
                // it is returned as the new row.
                Object[] data = RowUtil.toArray(row);
                Object accountId = row.get("id");
                DynamicObject dynamicObject = currencyMap.get(accountId);

                // Names are joined with a full-width comma, and entries whose fbasedataid is null
                // are skipped. For example, entries for X, null and Y give "X，Y", and an account
                // with no currency entries gives an empty string.
                StringJoiner currencyNames = new StringJoiner("，");
                dynamicObject.getDynamicObjectCollection("currency").stream().forEach(currencyObj->{
                    DynamicObject currency = currencyObj.getDynamicObject("fbasedataid");
                    if (currency == null){
                        return;
                    }
                    String name = currency.getString("name");
                    currencyNames.add(name);
                });

                // Indexes are resolved per row from the shared row meta.
                int currencynameIndex = rowMeta.getFieldIndex("currencyname");
                data[currencynameIndex] = currencyNames.toString();

                // 组装银企功能名称
                String bebankfunc = row.getString("bebankfunc");
                // Codes are split on a comma, and each code found in bebankfuncMap adds its
                // localized name. For example, "A,B,C" where only A and C are known gives
                // "nameA；nameC". Unknown codes are dropped without notice.
                String[] split = bebankfunc.split(",");
                StringJoiner bebankfuncNameStr = new StringJoiner("；");
                for (int i = 0; i < split.length; i++){
                    String value = split[i];
                    ValueMapItem valueMapItem = bebankfuncMap.get(value);
                    if (valueMapItem!= null){
                        bebankfuncNameStr.add(valueMapItem.getName().getLocaleValue());
                    }
                }
                int bebankfuncIndex = rowMeta.getFieldIndex("bebankfunc");
                data[bebankfuncIndex] = bebankfuncNameStr.toString();

                return data;
            }
            @Override
            public RowMeta getResultRowMeta() {
                return rowMeta;
            }
        });
    }

    /**
     * callReplace collects one result per extension, and only the first is used. The default
     * columns are kept when there is no result or when the first result is empty.
     */
    private static List<Object[]> getDetailColumnItemsExt(List<Object[]> fieldColumns) {
        PluginProxy<IBankAcctInterface> pluginProxy = PluginProxy.create(IBankAcctInterface.class, "kd.sdk.tmc.tda.extpoint.bankacct.IBankAcctInterface.detailColumnItemsExt");
        List<List<Object[]>> resultList = pluginProxy.callReplace(plugin -> plugin.detailColumnItemsExt(fieldColumns));
        if (EmptyUtil.isNoEmpty(resultList) && EmptyUtil.isNoEmpty(resultList.get(0))) {
            logger.info("IBankAcctInterface.detailColumnItemsExt 不为空，明细列数：" + resultList.get(0).size());
            return resultList.get(0);
        }
        logger.info("IBankAcctInterface.detailColumnItemsExt 拓展返回为空");
        return fieldColumns;
    }

}
