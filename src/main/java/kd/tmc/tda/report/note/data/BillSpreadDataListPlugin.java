/*
 * Builds a report of receivable or payable draft bill balances per organization, spread by
 * maturity term (one, two, three, six and over six months) and by acceptance type (bank, finance,
 * business). queryDataSet loads balances and pivots them into one amount and one count field per
 * term and type. filterResultDataSet joins such a set to the org view, keeps the selected parent
 * org's own row plus level sums for its sub-orgs, adds per-term totals and appends a grand-total
 * row. filterResultDataSet stores rpType, removeFieldSet and colTypeFields on the instance, and
 * getAmountFields and getColumns read them, so both depend on it having run first.
 */
package kd.tmc.tda.report.note.data;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.util.CollectionUtils;
import kd.tmc.fbp.common.helper.SnapDataHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tda.common.helper.DraftBillDataHelper;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsDataPlugin;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;
import kd.tmc.tda.report.note.helper.DraftBillAmountHelper;
import kd.tmc.tda.report.note.helper.DraftBillSpreadHelper;

/**
 * 	票据到期分布 数据获取插件
 * */
@SuppressWarnings({"unchecked"})
public class BillSpreadDataListPlugin extends AbstractDecisionAnlsDataPlugin {
  private static final String receivebill = "receivebill";
  private static final String ORG = "org";
  private static final String ORG_NAME = "org_name";
  private static final String ORGID = "rowid";
  private static final String PID = "pid";
  private static final String LEVEL = "level";
  private static final String BILLTYPE = "billtype";
  private static final String ISGROUPNODE = "isgroupnode";
  private static final String MODEL = "tmc-tda-report";
  private static final String AMOUNT = "amount";
  // Over-six-month field names whose value in the grand-total row is a zero BigDecimal; filled in
  // filterResultDataSet, then subtracted in getAmountFields and used by getColumns to drop
  // columns.
  private Set<String> removeFieldSet;
  // Payable/receivable prefix for the headTitle keys; overwritten from the rptype parameter in
  // filterResultDataSet.
  private String rpType = "receivebill";
  // Bill type suffixes such as _bank to show as column groups, chosen by getColTypeField;
  // getColumns appends _total to it.
  private List<String> colTypeFields;

  // Names follow term, underscore, type, then amount; queryData makes sure every one exists,
  // filling absent ones with 0.0.
  private static final List<String> AMOUNT_FIELDS = Arrays.asList(
    "onemonth_bankamount", "twomonth_bankamount", "threemonth_bankamount", "sixmonth_bankamount", "oversixmonth_bankamount",
    "onemonth_financeamount", "twomonth_financeamount", "threemonth_financeamount", "sixmonth_financeamount", "oversixmonth_financeamount",
    "onemonth_businessamount", "twomonth_businessamount", "threemonth_businessamount", "sixmonth_businessamount", "oversixmonth_businessamount"
  );

  private static final List<String> COUNT_FIELDS = Arrays.asList(
    "onemonth_bankcount", "twomonth_bankcount", "threemonth_bankcount", "sixmonth_bankcount", "oversixmonth_bankcount",
    "onemonth_financecount", "twomonth_financecount", "threemonth_financecount", "sixmonth_financecount", "oversixmonth_financecount",
    "onemonth_businesscount", "twomonth_businesscount", "threemonth_businesscount", "sixmonth_businesscount", "oversixmonth_businesscount"
  );

  // Per-term sums over the three types, computed in addTotalField.
  private static final List<String> AMOUNT_TOTAL_FIELDS = Arrays.asList(
    "onemonth_totalamount", "twomonth_totalamount", "threemonth_totalamount",
    "sixmonth_totalamount", "oversixmonth_totalamount"
  );

  private static final List<String> COUNT_TOTAL_FIELDS = Arrays.asList(
    "onemonth_totalcount", "twomonth_totalcount", "threemonth_totalcount",
    "sixmonth_totalcount", "oversixmonth_totalcount"
  );

  /**
   * key-value描述 key在后面拼接不同类型的票据用 headTitle.put("receivebill_bank",new LocaleString("标题"))
   * */
  private final Map<String, LocaleString> headTitle = new HashMap<>(16);

  /**
   * 月份Map
   * */
  private final Map<String, String> monthMap;

  public BillSpreadDataListPlugin() {
    super();
    headTitle.put("receivebill_bank", new LocaleString(ResManager.loadKDString("应收票据-银行承兑", "BillSpreadDataListPlugin_0", MODEL)));
    headTitle.put("receivebill_finance", new LocaleString(ResManager.loadKDString("应收票据-财司承兑", "BillSpreadDataListPlugin_1", MODEL)));
    headTitle.put("receivebill_business", new LocaleString(ResManager.loadKDString("应收票据-商业承兑", "BillSpreadDataListPlugin_2", MODEL)));
    headTitle.put("receivebill_total", new LocaleString(ResManager.loadKDString("应收票据合计", "BillSpreadDataListPlugin_3", MODEL)));
    headTitle.put("paybill_bank", new LocaleString(ResManager.loadKDString("应付票据-银行承兑", "BillSpreadDataListPlugin_4", MODEL)));
    headTitle.put("paybill_finance", new LocaleString(ResManager.loadKDString("应付票据-财司承兑", "BillSpreadDataListPlugin_5", MODEL)));
    headTitle.put("paybill_business", new LocaleString(ResManager.loadKDString("应付票据-商业承兑", "BillSpreadDataListPlugin_6", MODEL)));
    headTitle.put("paybill_total", new LocaleString(ResManager.loadKDString("应付票据合计", "BillSpreadDataListPlugin_7", MODEL)));
    // Insertion order fixes the term order, both for the parallel key and caption lists passed to
    // the spread helper and for the column groups.
    monthMap = new LinkedHashMap<>(10);
    monthMap.put("onemonth", ResManager.loadKDString("1个月到期", "BillSpreadDataListPlugin_8", MODEL));
    monthMap.put("twomonth", ResManager.loadKDString("2个月到期", "BillSpreadDataListPlugin_9", MODEL));
    monthMap.put("threemonth", ResManager.loadKDString("3个月到期", "BillSpreadDataListPlugin_10", MODEL));
    monthMap.put("sixmonth", ResManager.loadKDString("6个月到期", "BillSpreadDataListPlugin_11", MODEL));
    monthMap.put("oversixmonth", ResManager.loadKDString("6个月以上到期", "BillSpreadDataListPlugin_12", MODEL));
  }

  @Override
  public DataSet queryDataSet(ReportQueryParam reportQueryParam) {
    Map<String, Object> paramMap = SnapDataHelper.transQueryParam(reportQueryParam);
    return queryData(paramMap);
  }

  /**
   * 数据组装
   * */
  private DataSet queryData(Map<String, Object> paramMap) {
    // 获取查询日期
    Date queryDate = DecisionAnlsHelper.getQueryDate(paramMap);
    // 应收/应付票据类型
    String rptype = (String)paramMap.get("rptype");
    // 所有组织
    List<Long> allorgids = (List<Long>) paramMap.get("allorgids");
    // 组织视图
    DynamicObject orgview = (DynamicObject)paramMap.get("orgview");
    long orgViewid = orgview.getLong("id");
    // 获取基准币
    Long baseCurrency = (Long) paramMap.get("basecurrency");
    // Codes 6, 20 and 5 become bank, finance and business; any other code becomes other, whose
    // pivoted fields match no name in AMOUNT_FIELDS or COUNT_FIELDS and so are not carried by the
    // select in filterResultDataSet. dateRange starts as a blank placeholder.
    DataSet allDs = DraftBillDataHelper.getBillBalanceDataSet(this.getClass().getName(), allorgids, queryDate, baseCurrency, orgViewid, rptype)
      .addField("' '", "dateRange")
      .addField("orgid", "org")
      .updateField(BILLTYPE, "case when billtype = '6' then 'bank' when billtype = '20' then 'finance' when billtype = '5' then 'business' else 'other' end")
      .select("org,billtype,dateRange,amount,expiredate,draftbillcount as count");
    // Term keys and their captions go in as two lists kept aligned by monthMap order.
    DataSet union = DraftBillSpreadHelper.getDataSetByCurrentDate(allDs, queryDate, new ArrayList<>(monthMap.keySet()), new ArrayList<>(monthMap.values()));
    // billTypeAndRange joins dateRange and billtype with an underscore; null amounts become 0 so
    // the sums below are not null.
    union = union.select("org", "billtype", "count", "dateRange", "concat(dateRange,concat('_',billtype)) as billTypeAndRange", "case when amount is Null then 0 else amount end as amount");
    union = union.groupBy("org", "billTypeAndRange").sum("count").sum("amount").finish();
    List<String> sumFields = Arrays.asList(AMOUNT, "count");
    // The grouping gives one row per org and range-and-type pair, which this call spreads into
    // columns keyed by billTypeAndRange.
    DataSet changeSet = DecisionAnlsHelper.typeGroupFiledSum(union, ORG, "", "billTypeAndRange", sumFields, new ArrayList<>(16));
    // A term and type pair with no bills in any org has no column after the pivot; these calls add
    // it as 0.0 or 0 so later expressions naming every field still resolve.
    changeSet = DecisionAnlsHelper.addAbsentFields(changeSet, AMOUNT_FIELDS, "0.0");
    changeSet = DecisionAnlsHelper.addAbsentFields(changeSet, COUNT_FIELDS, "0");
    // Total fields are only zero placeholders here; filterResultDataSet selects none of them and
    // recomputes them in addTotalField.
    changeSet = changeSet.addFields(new String[] {"0.0", "0.0", "0.0", "0.0", "0.0"}
      , AMOUNT_TOTAL_FIELDS.toArray(new String[0]));
    changeSet = changeSet.addFields(new String[] {"0", "0", "0", "0", "0"}
      , COUNT_TOTAL_FIELDS.toArray(new String[0]));
    return changeSet;
  }

  /**
   * 组织字段集合
   * */
  private List<String> getOrgFieldList() {
    return Stream.of(
      "mixorgname org_name",
      "0 sumlevel",
      ORG,
      ORGID,
      PID,
      LEVEL,
      ISGROUPNODE).collect(Collectors.toList());
  }

  /**
   * 需要求和的字段集合
   * */
  @Override
  protected Set<String> getAmountFields() {
    Set<String> fields = new HashSet<>(10);
    fields.addAll(AMOUNT_FIELDS.stream().collect(Collectors.toSet()));
    fields.addAll(AMOUNT_TOTAL_FIELDS.stream().collect(Collectors.toSet()));
    // removeFieldSet must already be set by filterResultDataSet; subtracting it keeps zero
    // over-six-month amounts out of the summed fields.
    fields.removeAll(removeFieldSet);
    return fields;
  }

  @Override
  protected DataSet filterResultDataSet(DataSet ds, ReportQueryParam queryParam) {
    Map<String, Object> paramMap = transQueryParam(queryParam);
    // Stored for getColumns, which prefixes headTitle keys with it.
    rpType = (String)paramMap.get("rptype");
    // 组织视图
    DynamicObject orgView = (DynamicObject) paramMap.get("orgview");
    Long orgViewId = orgView.getLong("id");
    DataSet orgDateSet = TmcOrgDataHelper.getOrgDateSet(orgViewId);
    List<String> fieldList = getOrgFieldList();
    fieldList.addAll(AMOUNT_FIELDS);
    fieldList.addAll(COUNT_FIELDS);
    //生成树的排序使用
    fieldList.add("sortcode");
    // The left join keeps every org of the view, so orgs without bills come through with null
    // amount and count fields.
    DataSet leftJoinBankDataSet = orgDateSet.leftJoin(ds).on(ORG, ORG)
        .select(fieldList.toArray(new String[0])).finish();
    //切换查询组织，父级一条汇总数据，作为子级的数据，其他子级数据根据就具体的数据
    DynamicObjectCollection parentOrgs = (DynamicObjectCollection) queryParam.getFilter().getFilterItem("filter_company").getValue();
    // Only the first selected company counts as the parent; its own row is kept as a leaf with
    // isgroupnode '0' instead of being rolled up.
    DataSet parentOrgDs = leftJoinBankDataSet.copy().filter(ORGID + "= " + (parentOrgs.get(0)).getString("id"));
    parentOrgDs = parentOrgDs.updateField(ISGROUPNODE, "'0'");

    List<String> sumFields = new ArrayList<>(AMOUNT_FIELDS);
    sumFields.addAll(COUNT_FIELDS);
    // Level sums are grouped by sortcode, org_name and org.
    DataSet sumDataSet = DecisionAnlsHelper.getSumDataSetByLevel(leftJoinBankDataSet, sumFields, String.join(",", "sortcode", ORG_NAME, ORG));
    List<Long> subOrgIds = (List<Long>) paramMap.get("suborgids");
    // With no sub-orgs an empty set with the same columns is used, so the union below still lines
    // up.
    if (CollectionUtils.isEmpty(subOrgIds)) {
      sumDataSet = DecisionAnlsHelper.createEmptyDataSet(sumDataSet.getRowMeta());
    } else {
      sumDataSet = sumDataSet.filter("org in suborgids", Collections.singletonMap("suborgids", subOrgIds));
    }
    // The sum set already names its column org_name, so the alias expression in position 0 is
    // swapped for the plain name to give both sides of the union the same columns.
    fieldList.set(0, ORG_NAME);
    //union 父级汇总数据和子级数据
    DataSet resultSet = parentOrgDs.union(sumDataSet.select(fieldList.toArray(new String[0])));
    //计算1,2,3,6,到期6个月以上的合计(金额和笔数)
    resultSet = addTotalField(resultSet);
    //计算第一行数据，就是全部数据的汇总
    sumFields.addAll(AMOUNT_TOTAL_FIELDS);
    sumFields.addAll(COUNT_TOTAL_FIELDS);
    // Rows whose five per-term totals add up to zero or null are removed by the filter below.
    resultSet = resultSet.addField("onemonth_totalamount + twomonth_totalamount + threemonth_totalamount + sixmonth_totalamount + oversixmonth_totalamount", "totalamount");
    //过滤出 各行总金额不为0的数据
    resultSet = resultSet.filter("totalamount != 0 and totalamount != null");

    //数据排序，sortcode
    if (resultSet.getRowMeta().getFieldIndex("sortcode", false) >= 0) {
      resultSet = resultSet.orderBy(new String[]{"sortcode"});
    }
    // The grand-total row is built from the filtered, sorted rows and appended after them.
    DataSet sDataSet = DecisionAnlsHelper.addAllTotalDataSet(resultSet, sumFields, ORG_NAME);
    // Must run before removeFields below and before getColumns, since it also sets colTypeFields.
    removeFieldSet = getColTypeField(sDataSet);
    resultSet = resultSet.union(sDataSet);
    resultSet = resultSet.removeFields(removeFieldSet.toArray(new String[0]));
    return resultSet;
  }

  /**
   * 构建多段头列：按票据类型分组，每组下按到期期限设置金额和笔数列
   * */
  public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
    // The total group is always appended after the types getColTypeField kept.
    colTypeFields.add("_total");
    // 已移除字段对应的期限前缀，这些期限下不再构建金额和笔数列
    Set<String> removeTerms = new HashSet<>(8);
    for (String prefixType : removeFieldSet) {
      // Splitting on amount turns oversixmonth_bankamount into oversixmonth_bank; count names
      // contain no amount and stay whole, so only amount fields mark a term as removed.
      removeTerms.add(prefixType.split("amount")[0]);
    }
    //构建多段头内容
    for (String billType : colTypeFields) {
      ReportColumnGroup group = new ReportColumnGroup();
      group.setHideSingleColumnRow(false);
      group.setFieldKey(billType);
      //设置列标题
      String key = rpType + billType;
      // For example rpType receivebill with billType _bank looks up receivebill_bank; a key
      // missing from headTitle gives a null caption.
      if (EmptyUtil.isNotBlank(key)) {
        LocaleString localeString = headTitle.get(key);
        group.setCaption(localeString);
      } else {
        group.setCaption(new LocaleString(""));
      }
      monthMap.forEach((k,v) -> {
        String prefixType = k + billType;
        ReportColumnGroup termGroup = new ReportColumnGroup();
        termGroup.setHideSingleColumnRow(false);
        termGroup.setFieldKey(prefixType);
        termGroup.setCaption(new LocaleString(v));
        group.getChildren().add(termGroup);
        // A removed term keeps its header group but gets no amount or count column.
        if (!removeTerms.contains(prefixType)) {
          String amtCaption = ResManager.loadKDString("金额", "BillSpreadDataListPlugin_13", MODEL);
          DraftBillAmountHelper.buildReportColumn( termGroup, prefixType + "amount", amtCaption, "decimal");
          String cntCaption = ResManager.loadKDString("笔数", "BillSpreadDataListPlugin_14", MODEL);
          DraftBillAmountHelper.buildReportColumn( termGroup, prefixType + "count", cntCaption, "text");
        }
      });
      columns.add(group);
    }
    return columns;
  }

  /**
   * 增加1,2,3,6月，到期6个月以上的票据合计
   * */
  private DataSet addTotalField(DataSet resultSet) {
    List<String> termList = new ArrayList<>(monthMap.keySet());
    // Null counts from the left join are set to 0 first, so the count totals below are not null.
    List<String> cntList = Arrays.asList(
      "_bankcount", "_financecount", "_businesscount"
    );
    for (String term : termList) {
      for (String cnt : cntList) {
        String termCnt = term + cnt;
        String cntExpr = String.format("case when %1$s is null then 0 else %1$s end", termCnt);
        resultSet = resultSet.updateField(termCnt, cntExpr);
      }
    }
    // Example: one-month bank 100, finance 50 and business 0 give onemonth_totalamount 150.
    resultSet = resultSet.addField("onemonth_bankamount + onemonth_financeamount + onemonth_businessamount", "onemonth_totalamount");
    resultSet = resultSet.addField("twomonth_bankamount + twomonth_financeamount + twomonth_businessamount", "twomonth_totalamount");
    resultSet = resultSet.addField("threemonth_bankamount + threemonth_financeamount + threemonth_businessamount", "threemonth_totalamount");
    resultSet = resultSet.addField("sixmonth_bankamount + sixmonth_financeamount + sixmonth_businessamount", "sixmonth_totalamount");
    resultSet = resultSet.addField("oversixmonth_bankamount + oversixmonth_financeamount + oversixmonth_businessamount", "oversixmonth_totalamount");

    resultSet = resultSet.addField("onemonth_bankcount + onemonth_financecount + onemonth_businesscount", "onemonth_totalcount");
    resultSet = resultSet.addField("twomonth_bankcount + twomonth_financecount + twomonth_businesscount", "twomonth_totalcount");
    resultSet = resultSet.addField("threemonth_bankcount + threemonth_financecount + threemonth_businesscount", "threemonth_totalcount");
    resultSet = resultSet.addField("sixmonth_bankcount + sixmonth_financecount + sixmonth_businesscount", "sixmonth_totalcount");
    resultSet = resultSet.addField("oversixmonth_bankcount + oversixmonth_financecount + oversixmonth_businesscount", "oversixmonth_totalcount");
    return resultSet;
  }

  /**
   * 确定需显示的票据类型(bank，finance等)，并返回合计为0需移除的6个月以上到期字段
   * */
  public Set<String> getColTypeField(DataSet totalDataSet) {
    Set<String> removeOverFieldSet = new HashSet<>(5);
    colTypeFields = new ArrayList<>(6);
    // On an empty set colTypeFields stays empty, so getColumns then builds only the total group.
    if (totalDataSet.isEmpty()) {
      return removeOverFieldSet;
    }

    List<String> billTypeList = Arrays.asList("_bank", "_finance", "_business");
    List<String> termList = new ArrayList<>(monthMap.keySet());
    RowMeta rowMeta = totalDataSet.getRowMeta();
    // Only the first row is read, and from a copy, so the set itself is left for the union in
    // filterResultDataSet.
    Row row = totalDataSet.copy().next();
    // 某一票据类型各期限金额合计大于0时才显示该类型
    for (String billType : billTypeList) {
      BigDecimal billTypeTotal = BigDecimal.ZERO;
      for (String term : termList) {
        String cilFiled = term + billType + "amount";
        billTypeTotal = billTypeTotal.add(row.getBigDecimal(cilFiled));
      }
      // A type is shown only if its five term amounts sum above zero; a zero or negative sum hides
      // it.
      if (billTypeTotal.compareTo(BigDecimal.ZERO) > 0) {
        colTypeFields.add(billType);
      }
    }
    // 6个月以上到期的字段合计为0时舍弃
    for (String fieldName : rowMeta.getFieldNames()) {
      if (fieldName.startsWith("oversixmonth_")) {
        Object obj = row.get(fieldName);
        // Only BigDecimal values equal to zero by compareTo qualify, so 0.00 counts, while nulls
        // and other value types are kept.
        if (obj instanceof BigDecimal && ((BigDecimal) obj).compareTo(BigDecimal.ZERO) == 0) {
          removeOverFieldSet.add(fieldName);
        }
      }
    }
    return removeOverFieldSet;
  }
}
