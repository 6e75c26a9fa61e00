/*
 * Lists the bank accounts of the selected organizations together with their financial institution
 * details for a Qing detail table. getDataSet queries the accounts, gathers their distinct bank
 * ids, queries those financial institutions with country and type, and joins the two sets on bank
 * id. translateCellDisplay then turns the country code, account style and bank interface flag into
 * display text.
 */
package kd.tmc.tda.report.bankacct.qing.data;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.qing.QingFieldType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.AcctStyleEnum;
import kd.tmc.tda.common.enums.AcctDisplayByBankTypeEnum;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsQingDataPlugin;

public class BankAcctDistSumDataPlugin extends AbstractDecisionAnlsQingDataPlugin {

    @Override
    protected List<Object[]> getColumnItems() {

        // Each entry holds the field key, localized caption, Qing field type and a flag. Every
        // column is a string, including the boolean issetbankinterface, which translateCellDisplay
        // renders as text.
        List<Object[]> field = new LinkedList<>();
        field.add(new Object[]{"company.name", ResManager.loadKDString("申请公司", "BankAcctDistSumDataPlugin_1", "tmc-tda-report", new Object[0]), QingFieldType.String.toNumber(), false});
        field.add(new Object[]{"openorg.name", ResManager.loadKDString("开户公司", "BankAcctDistSumDataPlugin_2", "tmc-tda-report", new Object[0]), QingFieldType.String.toNumber(), false});
        field.add(new Object[]{"name", ResManager.loadKDString("银行账户名称", "BankAcctDistSumDataPlugin_3", "tmc-tda-report", new Object[0]), QingFieldType.String.toNumber(), false});
        field.add(new Object[]{"bankaccountnumber", ResManager.loadKDString("银行账号", "BankAcctDistSumDataPlugin_4", "tmc-tda-report", new Object[0]), QingFieldType.String.toNumber(), false});
        field.add(new Object[]{"finorginfo", ResManager.loadKDString("金融机构", "BankAcctDistSumDataPlugin_5", "tmc-tda-report", new Object[0]), QingFieldType.String.toNumber(), false});
        field.add(new Object[]{"finorgtype", ResManager.loadKDString("金融机构类型", "BankAcctDistSumDataPlugin_6", "tmc-tda-report", new Object[0]), QingFieldType.String.toNumber(), false});
        field.add(new Object[]{"acctstyle", ResManager.loadKDString("账户类型", "BankAcctDistSumDataPlugin_7", "tmc-tda-report", new Object[0]), QingFieldType.String.toNumber(), false});
        field.add(new Object[]{"ccode", ResManager.loadKDString("境内外", "BankAcctDistSumDataPlugin_8", "tmc-tda-report", new Object[0]), QingFieldType.String.toNumber(), false});
        field.add(new Object[]{"issetbankinterface", ResManager.loadKDString("银企接口", "BankAcctDistSumDataPlugin_9", "tmc-tda-report", new Object[0]), QingFieldType.String.toNumber(), false});
        return field;
    }

    @Override
    protected DataSet getDataSet(Map<String, Object> paramMap) {
        List orgIdSet = getOrgIds(paramMap);
        // Accounts are limited to the organization ids from getOrgIds, matched on the org field.
        QFilter fi = new QFilter("org.id", "in", orgIdSet);
        String bankAcctSic = "number, name, bankaccountnumber, acctstatus, company.id, company.name, openorg.id, openorg.name, opendate, bank.id, acctstyle, issetbankinterface";
        DataSet bankAcctSet = QueryServiceHelper.queryDataSet("BankAcctSum", "bd_accountbanks", bankAcctSic, fi.toArray(), null);
        //collect the distinct bank ids of the accounts
        DataSet bankIdSet = bankAcctSet.copy().groupBy(new String[]{"bank.id"}).finish();
        Iterator<Row> it = bankIdSet.iterator();
        Set idSet = new HashSet<>();
        while(it.hasNext()) {
            Row row = it.next();
            idSet.add(row.getLong("bank.id"));
        }
        // The aliases rename institution name to finorginfo, country code to ccode and institution
        // type to finorgtype, matching the column keys.
        String finOrgSic = "id, name finorginfo, country.name country, country.twocountrycode ccode, finorgtype.type finorgtype";
        // Only institutions referenced by the fetched accounts are queried.
        fi = new QFilter("id", "in", idSet);
        DataSet bankSet = QueryServiceHelper.queryDataSet("FinOrgInfo", "bd_finorginfo", finOrgSic, fi.toArray(), null);

        //转换
        return bankAcctSet.join(bankSet).on("bank.id", "id")
                .select(new String[]{"name", "bankaccountnumber", "acctstatus", "company.name", "country", "ccode",
                        "openorg.name", "opendate", "acctstyle", "issetbankinterface", "finorginfo" ,"finorgtype"})
                .finish();

    }

    @Override
    protected Object translateCellDisplay(String field, Object value, Row rs) {
        // Fields other than the three cases below pass through unchanged.
        switch (field) {
            case "ccode" : {
                // Only "CN" counts as domestic; any other code, including null, shows as overseas.
                if ("CN".equals(value)) {
                    value = AcctDisplayByBankTypeEnum.DOMESTIC.getName();
                } else {
                    value = AcctDisplayByBankTypeEnum.OVERSEAS.getName();
                }
                break;
            }
            case "acctstyle" : {
                // Account style codes are turned into names through AcctStyleEnum.
                value = AcctStyleEnum.getName((String) value);
                break;
            }
            case "issetbankinterface" : {
                // Only Boolean.TRUE shows as bank-enterprise; false or null shows as
                // non-bank-enterprise.
                if (Boolean.TRUE.equals(value)) {
                    value = ResManager.loadKDString("银企", "BankAcctDistSumDataPlugin_10", "tmc-tda-report", new Object[0]);
                } else {
                    value = ResManager.loadKDString("非银企", "BankAcctDistSumDataPlugin_11", "tmc-tda-report", new Object[0]);
                }
                break;
            }
        }
        return value;
    }

}
