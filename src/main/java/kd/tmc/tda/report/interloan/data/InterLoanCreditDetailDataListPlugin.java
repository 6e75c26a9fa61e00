/*
 * Defines the columns of a detail list of inter-loan records seen from the creditor's side. Each
 * column is an Object array holding a field key, a localized caption, a display type and a boolean
 * flag. Combo columns add a fifth element built from alternating code and caption pairs. After its
 * own 37 columns, the override passes the list to the inherited getDetailColumnItemsExt hook and
 * returns whatever that hook returns, so subclasses of the base plugin can append or change
 * columns without touching this list. The class keeps no state between calls.
 */
package kd.tmc.tda.report.interloan.data;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;

/**
 * Supplies only the column layout, with the creditor as the organisation column and the borrower
 * as the counterparty; it inherits the rest of its behaviour from
 * AbstractInterLoanDetailDataListPlugin.
 */
public class InterLoanCreditDetailDataListPlugin extends AbstractInterLoanDetailDataListPlugin {
    /**
     * Builds a new list on every call, so callers can change the result without affecting later
     * calls.
     */
    @Override
    protected List<Object[]> getColumnItems() {
        // The initial capacity of 40 only sizes the backing array; 37 entries are added below and
        // the list grows if the extension hook adds more.
        List<Object[]> field = new ArrayList(40);
        // Every entry follows the same shape: key, then ResManager.loadKDString(default Chinese
        // text, resource key, "tmc-tda-report" project, no format arguments), then type, then
        // false. Keys from other plugins are looked up as written, so changing one alters which
        // translated caption appears.
        field.add(new Object[]{"orgname",ResManager.loadKDString("债权人","InterLoanCreditDetailDataListPlugin_0","tmc-tda-report", new Object[0]),"text",false});
        field.add(new Object[]{"billno",ResManager.loadKDString("单据编号", "FinanceDetailDataListPlugin_1", "tmc-tda-report", new Object[0]),"text",false});
        field.add(new Object[]{"contractno",ResManager.loadKDString("合同编号", "FinanceDetailDataListPlugin_2", "tmc-tda-report", new Object[0]),"text",false});
        field.add(new Object[]{"contractname",ResManager.loadKDString("合同名称", "FinanceDetailDataListPlugin_3", "tmc-tda-report", new Object[0]),"text",false});
        field.add(new Object[]{"finproductname",ResManager.loadKDString("融资品种", "FinanceDetailDataListPlugin_18", "tmc-tda-report", new Object[0]),"text",false});
        // For combofield columns, the array given to getValueMapItemList must alternate stored
        // code and caption. Here "innerunit" is followed by its caption, and so on through
        // "other", giving seven pairs. Dropping one element would shift every later code into a
        // caption slot.
        field.add(new Object[]{"debtortype",ResManager.loadKDString("借款人类型", "InterLoanCreditDetailDataListPlugin_1", "tmc-tda-report", new Object[0]),"combofield",false,getValueMapItemList(new Object[]{"innerunit",ResManager.loadKDString("内部单位", "FinanceDetailDataListPlugin_20", "tmc-tda-report", new Object[0]),"bank",ResManager.loadKDString("银行", "FinanceDetailDataListPlugin_21", "tmc-tda-report", new Object[0]),"finorg",ResManager.loadKDString("非银行金融机构", "FinanceDetailDataListPlugin_22", "tmc-tda-report", new Object[0]),"settlecenter",ResManager.loadKDString("结算中心", "FinanceDetailDataListPlugin_23", "tmc-tda-report", new Object[0]),"fincom","","custom",ResManager.loadKDString("客商", "FinanceDetailDataListPlugin_24", "tmc-tda-report", new Object[0]),"other",ResManager.loadKDString("其他", "FinanceDetailDataListPlugin_25", "tmc-tda-report", new Object[0])})});
        // The borrower is shown as a plain text column, while its category comes from the
        // debtortype combo above it.
        field.add(new Object[]{"textdebtor",ResManager.loadKDString("借款人", "InterLoanCreditDetailDataListPlugin_2", "tmc-tda-report", new Object[0]),"text",false});
        // The region codes R1, R2 and R3 are stored values. Only their captions are localized, so
        // the codes must match what the data carries.
        field.add(new Object[]{"realregion",ResManager.loadKDString("地域范围", "FinanceDetailDataListPlugin_28", "tmc-tda-report", new Object[0]),"combofield",false,getValueMapItemList(new Object[]{"R1",ResManager.loadKDString("中国大陆", "FinanceDetailDataListPlugin_29", "tmc-tda-report", new Object[0]),"R2",ResManager.loadKDString("港澳台", "FinanceDetailDataListPlugin_30", "tmc-tda-report", new Object[0]),"R3",ResManager.loadKDString("境外", "FinanceDetailDataListPlugin_31", "tmc-tda-report", new Object[0])})});
        // The loan-nature combo has two codes, "in" and "out", for inside and outside the group.
        field.add(new Object[]{"isoutgroup1",ResManager.loadKDString("贷款性质", "FinanceDetailDataListPlugin_32", "tmc-tda-report", new Object[0]),"combofield",false,getValueMapItemList(new Object[]{"in",ResManager.loadKDString("集团内", "FinanceDetailDataListPlugin_33", "tmc-tda-report", new Object[0]),"out",ResManager.loadKDString("集团外", "FinanceDetailDataListPlugin_34", "tmc-tda-report", new Object[0])})});
        field.add(new Object[]{"currencyname",ResManager.loadKDString("币种", "FinanceDetailDataListPlugin_35", "tmc-tda-report", new Object[0]),"text",false});
        // The exchange rate sits between the currency column and the amount columns. srcdrawamount
        // and srcrepayamount hold figures in the original currency, while drawamount and
        // repayamount hold the converted base-currency figures.
        field.add(new Object[]{"rate",ResManager.loadKDString("汇率", "FinanceDetailDataListPlugin_36", "tmc-tda-report", new Object[0]),"decimal",false});
        field.add(new Object[]{"srcdrawamount",ResManager.loadKDString("借款/发行金额", "FinanceDetailDataListPlugin_37", "tmc-tda-report", new Object[0]),"decimal",false});
        field.add(new Object[]{"drawamount",ResManager.loadKDString("借款/发行金额折本位币", "FinanceDetailDataListPlugin_38", "tmc-tda-report", new Object[0]),"decimal",false});
        field.add(new Object[]{"srcrepayamount",ResManager.loadKDString("借款余额", "FinanceDetailDataListPlugin_39", "tmc-tda-report", new Object[0]),"decimal",false});
        field.add(new Object[]{"repayamount",ResManager.loadKDString("借款余额折本位币", "FinanceDetailDataListPlugin_40", "tmc-tda-report", new Object[0]),"decimal",false});
        // The date columns use the "date" type, and term and termyeartext stay as text, so those
        // two show whatever the data supplies.
        field.add(new Object[]{"bizdate",ResManager.loadKDString("放款日期/发行日期", "FinanceDetailDataListPlugin_41", "tmc-tda-report", new Object[0]),"date",false});
        field.add(new Object[]{"startintdate",ResManager.loadKDString("起息日", "FinanceDetailDataListPlugin_42", "tmc-tda-report", new Object[0]),"date",false});
        field.add(new Object[]{"expiredate",ResManager.loadKDString("到期日", "FinanceDetailDataListPlugin_43", "tmc-tda-report", new Object[0]),"date",false});
        field.add(new Object[]{"term",ResManager.loadKDString("期限", "InterLoanCreditDetailDataListPlugin_3", "tmc-tda-report", new Object[0]),"text",false});
        field.add(new Object[]{"cleardate",ResManager.loadKDString("还清日期", "FinanceDetailDataListPlugin_44", "tmc-tda-report", new Object[0]),"date",false});
        field.add(new Object[]{"termyeartext",ResManager.loadKDString("长短期类型", "FinanceDetailDataListPlugin_88", "tmc-tda-report", new Object[0]),"text",false});
        // The interest-type combo has three codes: fixed, float and agree (agreed rate).
        field.add(new Object[]{"interesttype",ResManager.loadKDString("利率类型", "FinanceDetailDataListPlugin_46", "tmc-tda-report", new Object[0]),"combofield",false,getValueMapItemList(new Object[]{"fixed",ResManager.loadKDString("固定利率", "FinanceDetailDataListPlugin_47", "tmc-tda-report", new Object[0]),"float",ResManager.loadKDString("浮动利率", "FinanceDetailDataListPlugin_48", "tmc-tda-report", new Object[0]),"agree",ResManager.loadKDString("协议利率", "InterLoanDebtDetailDataListPlugin_4", "tmc-tda-report", new Object[0])})});
        // The reference rate, float points and first rate-fixing date apply alongside the interest
        // type chosen above.
        field.add(new Object[]{"referenceratevalue",ResManager.loadKDString("基准利率", "InterLoanDebtDetailDataListPlugin_1", "tmc-tda-report", new Object[0]),"decimal",false});
        field.add(new Object[]{"ratefloatpoint",ResManager.loadKDString("浮动点数", "FinanceDetailDataListPlugin_50", "tmc-tda-report", new Object[0]),"decimal",false});
        field.add(new Object[]{"rateadjustdate",ResManager.loadKDString("首次利率确定日", "InterLoanDebtDetailDataListPlugin_2", "tmc-tda-report", new Object[0]),"date",false});
        // The cycle unit codes D, W and M (day, week, month) pair with the integer count in
        // rateadjustcycle on the next line. For example, M with 3 reads as a three-month reset
        // cycle.
        field.add(new Object[]{"rateadjustcycletype",ResManager.loadKDString("利率重置周期符号", "FinanceDetailDataListPlugin_52", "tmc-tda-report", new Object[0]),"combofield",false,getValueMapItemList(new Object[]{"D",ResManager.loadKDString("按天", "FinanceDetailDataListPlugin_53", "tmc-tda-report", new Object[0]),"W",ResManager.loadKDString("按周", "FinanceDetailDataListPlugin_54", "tmc-tda-report", new Object[0]),"M",ResManager.loadKDString("按月", "FinanceDetailDataListPlugin_55", "tmc-tda-report", new Object[0])})});
        field.add(new Object[]{"rateadjustcycle",ResManager.loadKDString("利率重置周期", "FinanceDetailDataListPlugin_56", "tmc-tda-report", new Object[0]),"integer",false});
        field.add(new Object[]{"startloanrate",ResManager.loadKDString("起息日利率", "FinanceDetailDataListPlugin_57", "tmc-tda-report", new Object[0]),"decimal",false});
        field.add(new Object[]{"loanrate",ResManager.loadKDString("最新利率", "FinanceDetailDataListPlugin_58", "tmc-tda-report", new Object[0]),"decimal",false});
        // The day-count basis captions are passed as literal strings instead of through
        // ResManager, because labels such as "Actual/360" are market notation. There are fourteen
        // code and caption pairs.
        field.add(new Object[]{"basis",ResManager.loadKDString("计息基准", "FinanceDetailDataListPlugin_59", "tmc-tda-report", new Object[0]),"combofield",false,getValueMapItemList(new Object[]{"Actual_360","Actual/360","Actual_365","Actual/365","Actual_actual","Actual/actual","SIA_30_360","30/360(SIA)","BMA_30_360","30/360(BMA)","ISDA_30_360","30/360(ISDA)","European_30_360","30/360(European)","Japanese_Actual_365","Actual/365(Japanese)","ICMA_Actual_actual","Actual/actual(ICMA)","ICMA_Actual_360","Actual/360(ICMA)","ICMA_Actual_365","Actual/365(ICMA)","ICMA_30_360","30/360E(ICMA)","ISDA_Actual_365","Actual/365(ISDA)","BUS_252","BUS/252"})});
        // The repayment-way codes are short pinyin-style tokens. They must match the stored values
        // exactly, because only the captions are translated.
        field.add(new Object[]{"repaymentway",ResManager.loadKDString("还款方式", "FinanceDetailDataListPlugin_60", "tmc-tda-report", new Object[0]),"combofield",false,getValueMapItemList(new Object[]{"bqhblsbq",ResManager.loadKDString("到期还本，利随本清", "FinanceDetailDataListPlugin_61", "tmc-tda-report", new Object[0]),"dqhblsbq",ResManager.loadKDString("定期还本，利随本清", "FinanceDetailDataListPlugin_62", "tmc-tda-report", new Object[0]),"bqhbdqhx",ResManager.loadKDString("到期还本，定期还息", "FinanceDetailDataListPlugin_63", "tmc-tda-report", new Object[0]),"dqhbdqhx",ResManager.loadKDString("定期还本，定期还息", "FinanceDetailDataListPlugin_64", "tmc-tda-report", new Object[0]),"debx",ResManager.loadKDString("等额本息", "FinanceDetailDataListPlugin_65", "tmc-tda-report", new Object[0]),"debj",ResManager.loadKDString("等额本金", "FinanceDetailDataListPlugin_66", "tmc-tda-report", new Object[0]),"dbdx",ResManager.loadKDString("等本等息", "FinanceDetailDataListPlugin_67", "tmc-tda-report", new Object[0]),"zdyhk",ResManager.loadKDString("自定义还款", "FinanceDetailDataListPlugin_68", "tmc-tda-report", new Object[0])})});
        // The settlement-interest mode has three codes: ykx, lsbq and gdpljx.
        field.add(new Object[]{"settleintmode",ResManager.loadKDString("结息方式", "FinanceDetailDataListPlugin_69", "tmc-tda-report", new Object[0]),"combofield",false,getValueMapItemList(new Object[]{"ykx",ResManager.loadKDString("预扣息", "FinanceDetailDataListPlugin_70", "tmc-tda-report", new Object[0]),"lsbq",ResManager.loadKDString("利随本清", "FinanceDetailDataListPlugin_71", "tmc-tda-report", new Object[0]),"gdpljx",ResManager.loadKDString("固定频率结息", "FinanceDetailDataListPlugin_72", "tmc-tda-report", new Object[0])})});
        field.add(new Object[]{"guarantee",ResManager.loadKDString("担保方式", "FinanceDetailDataListPlugin_73", "tmc-tda-report", new Object[0]),"text",false});
        // The overdue, renewal and offset flags use the "checkbox" type. Of these, only renewal
        // has a companion date column, renewalexpiredate.
        field.add(new Object[]{"isoverdue",ResManager.loadKDString("是否逾期", "FinanceDetailDataListPlugin_91", "tmc-tda-report", new Object[0]),"checkbox",false});
        field.add(new Object[]{"isrenewal",ResManager.loadKDString("是否展期", "FinanceDetailDataListPlugin_77", "tmc-tda-report", new Object[0]),"checkbox",false});
        field.add(new Object[]{"renewalexpiredate",ResManager.loadKDString("展期到期日期", "FinanceDetailDataListPlugin_78", "tmc-tda-report", new Object[0]),"date",false});
        field.add(new Object[]{"isoffset",ResManager.loadKDString("是否抵消", "FinanceDetailDataListPlugin_79", "tmc-tda-report", new Object[0]),"checkbox",false});
        // This call must stay after the last add so that the hook sees the full list. The return
        // value is assigned back because the hook may return a different list from the one passed
        // in.
        field = getDetailColumnItemsExt(field);
        // The result is the hook's list, not necessarily the one created at the top of the method.
        return field;
    }
}
