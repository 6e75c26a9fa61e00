/*
 * Maps summary report entity ids to the detail data plugin used by the shared tree detail report,
 * and each plugin to its detail page caption. The static block calls register once per plugin,
 * which fills ENTITY_PLUGIN_MAP, PLUGIN_CAPTION_MAP and the set of entities whose details read the
 * source report's custom parameters; SAME_PLUGIN_MAP then aliases one report to another.
 * getPluginInfo resolves an alias, then builds on first use and caches a mutable info map per main
 * entity whose "plugin" entry holds a Pair of plugin class name and localized caption. Callers may
 * add hyperlink data to that shared map, and later callers for the same entity see it.
 */
package kd.tmc.tda.common.constant;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.algo.olap.util.Pair;
import kd.bos.dataentity.resource.ResManager;

/**
 * 汇总报表与通用明细报表（tda_treedetailcommonrpt）取数插件的对应关系
 */
public class MetaToDetailPluginMap {

    /**
     * Key under which buildPluginInfo stores the Pair of plugin class name and caption.
     */
    private static final String PLUGIN = "plugin";

    /**
     * Resource project passed to ResManager.loadKDString for the captions.
     */
    private static final String TMC_TDA_COMMON = "tmc-tda-common";

    /**
     * Plugins are held as full class-name strings built from this prefix, so these names must
     * match the packages of the plugin classes exactly.
     */
    private static final String REPORT_PACKAGE = "kd.tmc.tda.report.";

    private static final String CASH_DETAIL = REPORT_PACKAGE + "cash.data.CashDetailDataListPlugin";
    private static final String CASH_TREND_DETAIL = REPORT_PACKAGE + "cash.data.CashTrendChartDetailDataListPlugin";
    private static final String ACCT_DETAIL = REPORT_PACKAGE + "bankacct.data.AcctDetailDataListPlugin";
    private static final String ACCT_CHANGE_DETAIL = REPORT_PACKAGE + "bankacct.data.AcctChangeDetailDataListPlugin";
    private static final String CCR_DETAIL = REPORT_PACKAGE + "ccr.data.CashConcentrationDetailPlugin";
    private static final String CCR_PERIOD_DETAIL = REPORT_PACKAGE + "ccr.data.CashConcentrationPeriodDetailPlugin";
    private static final String CREDIT_DETAIL = REPORT_PACKAGE + "credit.data.CreditDetailDataListPlugin";
    private static final String FINANCE_DETAIL = REPORT_PACKAGE + "finance.data.FinanceDetailDataListPlugin";
    private static final String FINANCE_EQUITY_DETAIL = REPORT_PACKAGE + "finance.data.FinanceEquityDetailDataListPlugin";
    private static final String FINANCE_TERM_DETAIL = REPORT_PACKAGE + "finance.data.FinanceTermDetailPlugin";
    private static final String FINANCE_COST_DETAIL = REPORT_PACKAGE + "finance.data.FinanceCostDetailDataListPlugin";
    private static final String GUARANTEE_DETAIL = REPORT_PACKAGE + "gm.data.GuaranteeContractDetailDataListPlugin";
    private static final String INTERLOAN_DEBT_DETAIL = REPORT_PACKAGE + "interloan.data.InterLoanDebtDetailDataListPlugin";
    private static final String INTERLOAN_CREDIT_DETAIL = REPORT_PACKAGE + "interloan.data.InterLoanCreditDetailDataListPlugin";
    private static final String INVEST_AMOUNT_DETAIL = REPORT_PACKAGE + "invest.data.InvestAmountDetailDataListPlugin";
    private static final String INVEST_BALANCE_DETAIL = REPORT_PACKAGE + "invest.data.InvestBalanceDetailDataListPlugin";
    private static final String REC_BILL_ACCRUED_DETAIL = REPORT_PACKAGE + "note.data.RecBillAccruedDetailDataListPlugin";
    private static final String PAY_BILL_ACCRUED_DETAIL = REPORT_PACKAGE + "note.data.PayBillAccruedDetailDataListPlugin";
    private static final String REC_BILL_BALANCE_DETAIL = REPORT_PACKAGE + "note.data.RecBillBalanceDetailDataListPlugin";
    private static final String PAY_BILL_BALANCE_DETAIL = REPORT_PACKAGE + "note.data.PayBillBalanceDetailDataListPlugin";
    private static final String REC_DISCOUNT_DETAIL = REPORT_PACKAGE + "note.data.RecDiscountBankDetailPlugin";
    private static final String LETTER_CREDIT_ACCRUED_DETAIL = REPORT_PACKAGE + "note.data.LetterCreditAccruedDetailDataListPlugin";
    private static final String LETTER_CREDIT_DETAIL = REPORT_PACKAGE + "note.data.LetterCreditDetailDataListPlugin";
    private static final String BIG_AMT_FLOW_DETAIL = REPORT_PACKAGE + "settle.data.BigAmtInOutFlowAnlsDetailPlugin";

    /**
     * 报表标识 - 明细取数插件
     */
    private static final Map<String, String> ENTITY_PLUGIN_MAP = new HashMap<>(128);

    /**
     * 明细取数插件 - 明细页面标题及其资源标识
     */
    private static final Map<String, String[]> PLUGIN_CAPTION_MAP = new HashMap<>(32);

    /**
     * 共用同一明细的报表标识 - 主报表标识
     */
    private static final Map<String, String> SAME_PLUGIN_MAP;

    /**
     * 明细取数需读取来源报表自定义参数（境内外、日期范围等）的报表标识
     */
    public static final Set<String> ENTITY_SET;

    /**
     * One info map per main entity; the map is shared by every caller for that entity, and its
     * caption is resolved when the map is first built and kept thereafter.
     */
    private static final Map<String, Map<String, Object>> PLUGIN_INFO_CACHE = new ConcurrentHashMap<>(64);

    static {
        // Filled during registration and published only after every register call as the read-only
        // ENTITY_SET.
        Set<String> customParamEntities = new HashSet<>(64);
        // Each call gives the plugin, whether its entities join ENTITY_SET, the caption and its
        // resource id, then the report entities it serves; for example tda_cashbanksumrpt maps to
        // CashDetailDataListPlugin and is placed in ENTITY_SET.
        register(customParamEntities, CASH_DETAIL, true, "资金头寸明细", "MetaToDetailPluginMap_0",
                "tda_cashbanksumrpt", "tda_cashotherbankrpt", "tda_cashcaterpt", "tda_cashcatefinrpt",
                "tda_cashbalanceavailrpt", "tda_cashdomandforrpt", "tda_cashdistbyorgrpt", "tda_cashdisbyarearpt");
        register(customParamEntities, CASH_TREND_DETAIL, true, "资金趋势明细", "MetaToDetailPluginMap_1",
                "tda_cashtrendchartrpt");
        register(customParamEntities, ACCT_DETAIL, true, "银行账户明细", "MetaToDetailPluginMap_2",
                "tda_acctbankrpt", "tda_otherbankacctrpt", "tda_acctbankarearpt", "tda_acctbanktyperpt",
                "tda_acctbankusagerpt", "tda_acctbankinterface_rpt");
        register(customParamEntities, ACCT_CHANGE_DETAIL, true, "银行账户变动明细", "MetaToDetailPluginMap_3",
                "tda_acctbankchangerpt");
        // Passing false still maps these entities to the plugin but keeps them out of ENTITY_SET;
        // the same holds for the credit, equity, finance term and guarantee registrations.
        register(customParamEntities, CCR_DETAIL, false, "资金集中明细", "MetaToDetailPluginMap_4",
                "tda_collfunddistbyorgrpt", "tda_collfunddistbyarearpt", "tda_collfundbyareaprpt");
        register(customParamEntities, CCR_PERIOD_DETAIL, true, "资金集中期间明细", "MetaToDetailPluginMap_5",
                "tda_collfundtotalamtrpt", "tda_fundccrtrendrpt");
        register(customParamEntities, CREDIT_DETAIL, false, "授信明细", "MetaToDetailPluginMap_6",
                "tda_totalcreditrpt", "tda_creditlimitbyarearpt", "tda_creditlimitrpt");
        register(customParamEntities, FINANCE_DETAIL, true, "融资明细", "MetaToDetailPluginMap_7",
                "tda_findebtsumrpt", "tda_findebtbycurrencyrpt", "tda_findebtbyregionrpt", "tda_findebtotherbackrpt",
                "tda_findebtquanrpt", "tda_findebttrendrpt", "tda_findebtyearrpt", "tda_financeformrpt",
                "tda_finformbydirrpt", "tda_finformbyindirrpt", "tda_interdebtbyfinprorpt", "tda_interdebtbyinttyperpt");
        register(customParamEntities, FINANCE_EQUITY_DETAIL, false, "权益融资明细", "MetaToDetailPluginMap_8",
                "tda_equityanalrpt");
        register(customParamEntities, FINANCE_TERM_DETAIL, false, "融资期限明细", "MetaToDetailPluginMap_9",
                "tda_fintermdaterpt", "tda_intbearliadeadlinerpt");
        register(customParamEntities, FINANCE_COST_DETAIL, true, "融资成本明细", "MetaToDetailPluginMap_10",
                "tda_financingcostrpt", "tda_fincostbankrpt", "tda_fincostbybankrpt", "tda_fincostbytermrpt",
                "tda_fincostcryprdrpt", "tda_fincosttyperpt");
        register(customParamEntities, GUARANTEE_DETAIL, false, "担保合同明细", "MetaToDetailPluginMap_11",
                "tda_gmcontractamtsumrpt", "tda_gmguaranteedrpt", "tda_gmoriginaltermrpt", "tda_gmresidualtermrpt",
                "tda_guaranteedwayrpt", "tda_exceedstocksumrpt");
        register(customParamEntities, INTERLOAN_DEBT_DETAIL, true, "内部借款明细", "MetaToDetailPluginMap_12",
                "tda_borrowbalancerpt", "tda_bortermrpt", "tda_interloanbycurrpt");
        register(customParamEntities, INTERLOAN_CREDIT_DETAIL, true, "内部贷款明细", "MetaToDetailPluginMap_13",
                "tda_loanbalancerpt");
        register(customParamEntities, INVEST_AMOUNT_DETAIL, true, "投资理财发生额明细", "MetaToDetailPluginMap_14",
                "tda_investamtsumrpt", "tda_investamtbankrpt", "tda_investamtotherbankrpt", "tda_investraterpt");
        register(customParamEntities, INVEST_BALANCE_DETAIL, true, "投资理财余额明细", "MetaToDetailPluginMap_15",
                "tda_investbybalancerpt", "tda_investbankbalancerpt", "tda_investbalotherbankrpt",
                "tda_investcurrencybalrpt", "tda_investtermbalrpt");
        register(customParamEntities, REC_BILL_ACCRUED_DETAIL, true, "应收票据发生额明细", "MetaToDetailPluginMap_16",
                "tda_receivebillamountsumr", "tda_draftbillamtbankrpt_receivebill");
        register(customParamEntities, PAY_BILL_ACCRUED_DETAIL, true, "应付票据发生额明细", "MetaToDetailPluginMap_17",
                "tda_paybillamountsumrpt", "tda_draftbillamtbankrpt_paybill");
        register(customParamEntities, REC_BILL_BALANCE_DETAIL, true, "应收票据余额明细", "MetaToDetailPluginMap_18",
                "tda_receivablebillsumrpt", "tda_receivebillrpt", "tda_draftbill_accprpt_receivebill");
        register(customParamEntities, PAY_BILL_BALANCE_DETAIL, true, "应付票据余额明细", "MetaToDetailPluginMap_19",
                "tda_paybillsumrpt", "tda_paybillperiodrpt", "tda_draftbill_accprpt_paybill");
        register(customParamEntities, REC_DISCOUNT_DETAIL, true, "应收票据贴现明细", "MetaToDetailPluginMap_20",
                "tda_recdiscountorgrpt");
        register(customParamEntities, LETTER_CREDIT_ACCRUED_DETAIL, true, "信用证发生额明细", "MetaToDetailPluginMap_21",
                "tda_lettercredit_amtnum");
        register(customParamEntities, LETTER_CREDIT_DETAIL, true, "信用证余额明细", "MetaToDetailPluginMap_22",
                "tda_lettercreditbalrpt");
        register(customParamEntities, BIG_AMT_FLOW_DETAIL, true, "大额资金流动明细", "MetaToDetailPluginMap_23",
                "tda_bigamountflowsumrpt");
        // Assigned after the last register call, so the set is complete and unmodifiable once
        // class initialization ends.
        ENTITY_SET = Collections.unmodifiableSet(customParamEntities);

        // tda_cashdomandforrpt2 is not registered itself; it reaches CashDetailDataListPlugin only
        // through this alias, which getPluginInfo resolves, and it is not a member of ENTITY_SET.
        Map<String, String> samePluginMap = new LinkedHashMap<>(4);
        samePluginMap.put("tda_cashdomandforrpt2", "tda_cashdomandforrpt");
        SAME_PLUGIN_MAP = Collections.unmodifiableMap(samePluginMap);
    }

    private MetaToDetailPluginMap() {
    }

    /**
     * If an entity were listed under two plugins, the later call would win in ENTITY_PLUGIN_MAP,
     * while the entity would stay in the set if any call had readsCustomParams true.
     */
    private static void register(Set<String> customParamEntities, String plugin, boolean readsCustomParams,
                                 String caption, String captionResId, String... entities) {
        // Captions are keyed by plugin, and each plugin is registered once, so no caption is
        // overwritten.
        PLUGIN_CAPTION_MAP.put(plugin, new String[]{caption, captionResId});
        for (String entity : entities) {
            ENTITY_PLUGIN_MAP.put(entity, plugin);
            if (readsCustomParams) {
                customParamEntities.add(entity);
            }
        }
    }

    /**
     * 共用同一明细的报表
     *
     * @return 报表标识 - 主报表标识
     */
    public static Map<String, String> getSamePluginMap() {
        // The returned map is unmodifiable; a put on it throws UnsupportedOperationException.
        return SAME_PLUGIN_MAP;
    }

    /**
     * 报表的明细插件信息，按报表缓存；调用方可向其中登记超链接信息（hyperlink、hyperlinkEntity）
     *
     * @param entity 报表标识
     * @return 明细插件信息，plugin 为 Pair(明细取数插件类名, 明细标题)；无对应明细时为空
     */
    public static Map<String, Object> getPluginInfo(String entity) {
        // A null entity gets a fresh empty map that is not cached, so entries a caller writes into
        // it reach no other caller.
        if (entity == null) {
            return Collections.synchronizedMap(new HashMap<>(4));
        }
        // The alias is resolved before caching, so an alias and its main report share one info
        // map; for example "tda_cashdomandforrpt2" resolves to "tda_cashdomandforrpt", whose map
        // holds the cash detail plugin.
        String mainEntity = SAME_PLUGIN_MAP.getOrDefault(entity, entity);
        // Unknown entities are cached too, each as an empty map, so each distinct unknown id adds
        // one entry.
        return PLUGIN_INFO_CACHE.computeIfAbsent(mainEntity, MetaToDetailPluginMap::buildPluginInfo);
    }

    private static Map<String, Object> buildPluginInfo(String entity) {
        // Synchronized because callers write hyperlink entries into this shared, cached map.
        Map<String, Object> pluginInfo = Collections.synchronizedMap(new HashMap<>(8));
        String plugin = ENTITY_PLUGIN_MAP.get(entity);
        // An entity with no registered plugin yields a map without the "plugin" key, which is the
        // empty result getPluginInfo describes.
        if (plugin != null) {
            // A caption always exists here, because register stores one for every plugin it maps
            // an entity to.
            String[] caption = PLUGIN_CAPTION_MAP.get(plugin);
            pluginInfo.put(PLUGIN, new Pair<>(plugin, ResManager.loadKDString(caption[0], caption[1], TMC_TDA_COMMON)));
        }
        return pluginInfo;
    }
}
