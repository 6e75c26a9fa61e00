/*
 * Produces a flat Qing table of bank accounts for the selected orgs, each enriched with its
 * financial institution's location, type and category. getDataSet loads bd_accountbanks filtered
 * by org id and every bd_finorginfo record, joins them on bank id, and keeps the listed fields
 * plus finorgtype. translateCellDisplay then turns stored codes into display names cell by cell.
 * For non-bank institutions it uses finorgtype to force the interface flag off and to unpack the
 * combined fintypeorbank string.
 */
package kd.tmc.tda.report.bankacct.qing.data;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.qing.QingFieldType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.AcctStyleEnum;
import kd.tmc.fbp.common.enums.AcctTypeEnum;
import kd.tmc.fbp.common.enums.BankAcctStatusEnum;
import kd.tmc.fbp.common.enums.BankInterFaceEnum;
import kd.tmc.fbp.common.enums.FinOrgTypeEnum;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsQingDataPlugin;

/**
 *@描述 填报账户信息汇总表（Qing）
 * */
public class AcctSumQingAnlsDataPlugin extends AbstractDecisionAnlsQingDataPlugin {

    @Override
    protected List<Object[]> getColumnItems() {
        // Column keys must match field names produced by getDataSet. finorgtype is selected there
        // but is not a column, because translateCellDisplay only reads it from the row.
        List<Object[]> field = new LinkedList<>();
        // 申请公司
        field.add(new Object[] { "company.name", ResManager.loadKDString("申请公司", "AcctSumQingAnlsDataPlugin_1", "tmc-tda-report", new Object[0]),
                QingFieldType.String.toNumber(), false });
        // 开户公司
        field.add(new Object[] { "openorg.name", ResManager.loadKDString("开户公司", "AcctSumQingAnlsDataPlugin_2", "tmc-tda-report", new Object[0]),
                QingFieldType.String.toNumber(), false });
        // 银行账户名称
        field.add(new Object[] { "name", ResManager.loadKDString("银行账户名称", "AcctSumQingAnlsDataPlugin_3", "tmc-tda-report", new Object[0]),
                QingFieldType.String.toNumber(), false });
        // 银行账号
        field.add(new Object[] { "bankaccountnumber", ResManager.loadKDString("银行账号", "AcctSumQingAnlsDataPlugin_4", "tmc-tda-report", new Object[0]),
                QingFieldType.String.toNumber(), false });
        // 银行类别/金融机构
        field.add(new Object[] { "fintypeorbank", ResManager.loadKDString("银行类别/金融机构", "AcctSumQingAnlsDataPlugin_5", "tmc-tda-report", new Object[0]),
                QingFieldType.String.toNumber(), false });
        // 金融机构
        field.add(new Object[] { "finorginfo", ResManager.loadKDString("金融机构", "AcctSumQingAnlsDataPlugin_6", "tmc-tda-report", new Object[0]),
                QingFieldType.String.toNumber(), false });
        // 账户用途
        field.add(new Object[] { "acctproperty", ResManager.loadKDString("账户用途", "AcctSumQingAnlsDataPlugin_7", "tmc-tda-report", new Object[0]),
                QingFieldType.String.toNumber(), false });
        // 账户类型
        field.add(new Object[] { "acctstyle", ResManager.loadKDString("账户类型", "AcctSumQingAnlsDataPlugin_8", "tmc-tda-report", new Object[0]),
                QingFieldType.String.toNumber(), false });
        // 账户性质
        field.add(new Object[] { "accttype", ResManager.loadKDString("账户性质", "AcctSumQingAnlsDataPlugin_9", "tmc-tda-report", new Object[0]),
                QingFieldType.String.toNumber(), false });
        // 账户状态
        field.add(new Object[] { "acctstatus", ResManager.loadKDString("账户状态", "AcctSumQingAnlsDataPlugin_10", "tmc-tda-report", new Object[0]),
                QingFieldType.String.toNumber(), false });
        // 银企接口
        field.add(new Object[] { "issetbankinterface", ResManager.loadKDString("银企接口", "AcctSumQingAnlsDataPlugin_11", "tmc-tda-report", new Object[0]),
                QingFieldType.String.toNumber(), false });
        // 国家或地区
        field.add(new Object[] { "country", ResManager.loadKDString("国家或地区", "AcctSumQingAnlsDataPlugin_12", "tmc-tda-report", new Object[0]),
                QingFieldType.String.toNumber(), false });
        // 省份
        field.add(new Object[] { "province", ResManager.loadKDString("省份", "AcctSumQingAnlsDataPlugin_13", "tmc-tda-report", new Object[0]),
                QingFieldType.String.toNumber(), false });
        // 城市
        field.add(new Object[] { "city", ResManager.loadKDString("城市", "AcctSumQingAnlsDataPlugin_14", "tmc-tda-report", new Object[0]),
                QingFieldType.String.toNumber(), false });

        return field;
    }

    @Override
    protected DataSet getDataSet(Map<String, Object> paramMap) {
        List<Long> orgIdSet = this.getOrgIds(paramMap);
        // Only accounts whose org id is in the list returned by getOrgIds are loaded.
        QFilter filter = new QFilter("org.id", "in", orgIdSet);
        String bankAcctSic = "name, bankaccountnumber,acctstatus, company.name, openorg.name, bank.id, acctproperty, acctstyle, accttype, issetbankinterface";
        // 获取账户信息
        DataSet bankAcctSet = QueryServiceHelper.queryDataSet("BankAcctSum", "bd_accountbanks", bankAcctSic,
                filter.toArray(), null);
        // The aliases finorginfo, country, province and city match the column keys, so these
        // values reach Qing under those names.
        String finOrgSic = "id, name finorginfo, country.name country, province.name province, city.name city,bank_cate.name,finorgtype.type finorgtype";
        // 获取金融机构信息
        DataSet bankSet = QueryServiceHelper.queryDataSet("FinOrgInfo", "bd_finorginfo", finOrgSic, null, null);
        // 组合银行类别/金融机构
        DataSet allBankSet = bankSet.addField("bank_cate.name||','||finorginfo||','||finorgtype", "fintypeorbank");
        // Account rows are matched to institutions on bank.id = id, which attaches the location
        // and type fields to each account.
        DataSet joinSet = bankAcctSet.join(allBankSet).on("bank.id", "id");
        // finish() materialises the selected columns, including finorgtype, which
        // translateCellDisplay needs.
        DataSet rebuildSet = joinSet.select(new String[] { "name", "bankaccountnumber", "acctstatus",
                "company.name", "openorg.name", "acctproperty", "acctstyle", "accttype",
                "issetbankinterface", "finorginfo", "finorgtype", "country", "province", "city",
                "fintypeorbank" }).finish();
        return rebuildSet;
    }

    @Override
    protected Object translateCellDisplay(String field, Object value, Row rs) {
        switch (field) {
        case "issetbankinterface":
            // For any institution that is not a bank, the flag is replaced by false before the
            // lookup, so such accounts always show the name for false. The cast on the next line
            // expects a Boolean.
            if (!FinOrgTypeEnum.BANK.getValue().equals(rs.getString("finorgtype"))) {
                value = false;
            }
            value = BankInterFaceEnum.getName((Boolean) value);
            break;
        case "accttype":
            value = AcctTypeEnum.getName((String) value);
            break;
        case "acctstatus":
            value = BankAcctStatusEnum.getName((String) value);
            break;
        case "acctstyle":
            value = AcctStyleEnum.getName((String) value);
            break;
        case "fintypeorbank":
            // 银行类显示银行类别，其余显示金融机构名称
            String[] finsplit = value.toString().split(",");
            if (finsplit.length >= 3 && finsplit[2].equals(FinOrgTypeEnum.BANK.getValue())) {
                value = finsplit[0];
            } else if (finsplit.length >= 2) {
                value = finsplit[1];
            }

        default:
            break;
        }
        return value;
    }

}
