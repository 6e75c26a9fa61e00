/*
 * Base for decision-analysis report data plugins that wraps each query in run logging. query
 * creates a log for the form and saves the query parameter, then normalizes snapItem through
 * initSnapQueryParam before running the parent query. It then applies, in order, the subclass
 * filter, total-row relabelling, amount conversion and zero-row removal. A finally block records
 * the org view, the first company, the elapsed time and any thread-cached description, then saves
 * the log. queryRealTimeDataSet reads inside a "qing" thread-read context, and
 * queryShowSnapDataSet finds snapshot data by unioning second-level orgs at the root or by walking
 * up the superior orgs. The remaining helpers build algo keys, AlgoX sessions, inputs and filters.
 */
package kd.tmc.tda.report.common.data;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.FilterFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.DbInput;
import kd.bos.algo.input.OrmInput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.splittingread.ThreadReadWriteContext;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.report.ReportView;
import kd.bos.orm.query.QFilter;
import kd.bos.util.ExceptionUtils;
import kd.tmc.fbp.common.bean.TdaLog;
import kd.tmc.fbp.common.constant.DBRouteConst;
import kd.tmc.fbp.common.helper.AmountTransHelper;
import kd.tmc.fbp.common.helper.SnapDataHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.report.data.AbstractTmcListDataPlugin;
import kd.tmc.tda.common.enums.SnapDataFromEnum;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;

import org.apache.commons.lang3.tuple.Pair;

public abstract class AbstractDecisionAnlsDataPlugin extends AbstractTmcListDataPlugin {
   private static final Log logger = LogFactory.getLog(AbstractDecisionAnlsDataPlugin.class);
   /**
    * Set at the start of query; initSnapQueryParam and addTdaLogDesc dereference it, so they
    * assume query has already run on this instance.
    */
   private TdaLog dtaLog;
   public static final String MODEL = "tmc-tda-report";

   public AbstractDecisionAnlsDataPlugin() {
   }

   public DataSet query(ReportQueryParam queryParam, Object extra) throws Throwable {
      long time = System.currentTimeMillis();
      // The filter must carry a pageid item that names an open report view, or the lookup fails
      // before any logging starts.
      String pageId = (String)queryParam.getFilter().getFilterItem("pageid").getValue();
      ReportView view = (ReportView)SessionManager.getCurrent().getViewNoPlugin(pageId);
      this.dtaLog = SnapDataHelper.createRunLog(view.getFormId());
      SnapDataHelper.saveQueryParam(view.getFormId(), queryParam, this.getClass().getName(), true);

      DataSet ds;
      try {
         try {
            // snapItem is normalized before the parent query, so an unknown version is treated as
            // null instead of being used to load a snapshot.
            this.initSnapQueryParam(queryParam);
            ds = super.query(queryParam, extra);
            // Zero-row removal comes after amount conversion, so rows are judged on converted
            // values and after the total names have been set.
            ds = this.filterResultDataSet(ds, queryParam);
            ds = this.updateTotalName(ds, queryParam);
            if (!this.getAmountFields().isEmpty()) {
               ds = AmountTransHelper.dealRowOtherValue(ds, SnapDataHelper.transQueryParam(queryParam), this.getAmountFields());
            }

            if (!this.getRemoveAllZoreFields().isEmpty()) {
               ds = this.removeAllZeroRow(ds, this.getRemoveAllZoreFields());
            }

            return ds;
         } catch (Exception e) {
            // The stack trace is stored on the log and the exception is rethrown; the finally
            // block still saves the log.
            this.dtaLog.setException(ExceptionUtils.getExceptionStackTraceMessage(e));
            throw e;
         }
      } finally {
         // This block runs on success and on failure alike. It expects filter_company to be
         // non-empty and logs only its first org.
         DynamicObject orgView = (DynamicObject)queryParam.getFilter().getFilterItem("orgview").getValue();
         this.dtaLog.setOrgView(orgView);
         DynamicObjectCollection orgs = (DynamicObjectCollection)queryParam.getFilter().getFilterItem("filter_company").getValue();
         this.dtaLog.setOrg((DynamicObject)orgs.get(0));
         Long costMs = System.currentTimeMillis() - time;
         this.dtaLog.setCosttime(costMs);
         // Other code can append detail by putting a value under tdalogdesc in the thread cache;
         // it is joined with ":".
         if (ThreadCache.exists("tdalogdesc")) {
            this.dtaLog.setDesc(this.dtaLog.getDesc() + ":" + ThreadCache.get("tdalogdesc"));
         }

         SnapDataHelper.saveLog(this.dtaLog);
      }
   }

   protected DataSet queryRealTimeDataSet(ReportQueryParam queryParam) {
      // Real-time runs clear the snapshot item on the log and add the "realtime" source to its
      // description.
      if (EmptyUtil.isNoEmpty(this.dtaLog)) {
         this.dtaLog.setSnapitem((String)null);
         this.addTdaLogDesc("realtime");
      }

      // If close fails after the query itself failed, that failure is attached as suppressed so
      // the query exception still propagates.
      ThreadReadWriteContext ctx = DB.beginThreadRead("qing");
      Throwable e = null;

      DataSet ds;
      try {
         ds = super.queryRealTimeDataSet(queryParam);
      } catch (Throwable e1) {
         e = e1;
         throw e1;
      } finally {
         if (ctx != null) {
            if (e != null) {
               try {
                  ctx.close();
               } catch (Throwable x1) {
                  e.addSuppressed(x1);
               }
            } else {
               ctx.close();
            }
         }

      }

      return ds;
   }

   protected DataSet query(ReportQueryParam queryParam) {
      // Delegates to the subclass's queryDataSet.
      return this.queryDataSet(queryParam);
   }

   protected abstract DataSet queryDataSet(ReportQueryParam queryParam);

   protected CachedDataSet queryShowSnapDataSet(String formid, ReportQueryParam queryParam, String snapItem) {
      Date queryDate = (Date)queryParam.getFilter().getFilterItem("querydate").getValue();
      DynamicObject org = (DynamicObject)queryParam.getFilter().getFilterItem("org").getValue();
      DynamicObject orgView = (DynamicObject)queryParam.getFilter().getFilterItem("orgview").getValue();
      String rootOrgId = TmcOrgDataHelper.getOrgRootId(orgView.getLong("id"));
      // When the selected org is the root of the org view, data is assembled from the second-level
      // orgs instead of the root itself.
      if (EmptyUtil.isNoEmpty(org) && Long.valueOf(rootOrgId).equals(org.getLong("id"))) {
         String from = null;
         DataSet secOrgDataDs = null;
         // Each second-level org's snapshot is loaded and unioned. Orgs without one are skipped,
         // and from keeps the source of the last org found.
         List<Long> secOrgList = TmcOrgDataHelper.getSecondOrgIdsForCache(orgView.getLong("id"), Long.valueOf(rootOrgId), true);
         if (secOrgList != null && secOrgList.size() > 0) {
            Iterator<Long> secOrgIterator = secOrgList.iterator();

            while(secOrgIterator.hasNext()) {
               Long secOrg = secOrgIterator.next();
               Pair<String, CachedDataSet> ds = SnapDataHelper.createCacheDataSet(formid, secOrg, snapItem, queryDate);
               if (EmptyUtil.isNoEmpty(ds.getRight())) {
                  DataSet secDs = ((CachedDataSet)ds.getRight()).toDataSet(Algo.create(this.createAlgoKey("temp")), false);
                  if (secOrgDataDs == null) {
                     secOrgDataDs = secDs;
                  } else {
                     secOrgDataDs = secOrgDataDs.union(secDs);
                  }

                  from = ds.getLeft();
               }
            }
         }

         if (secOrgDataDs != null) {
            this.addTdaLogDesc(from);
            // The union is cached under a hint keyed on the root org and snapshot item.
            return secOrgDataDs.cache(SnapDataHelper.getHint(formid, Long.valueOf(rootOrgId), snapItem));
         } else {
            // If no second-level org had data, the root's own snapshot is returned, and that may
            // be null.
            Pair<String, CachedDataSet> ds = SnapDataHelper.createCacheDataSet(formid, Long.valueOf(rootOrgId), snapItem, queryDate);
            this.addTdaLogDesc((String)ds.getLeft());
            return (CachedDataSet)ds.getRight();
         }
      } else {
         // For any other org, the org itself is added after its superiors. The first org in this
         // list with a snapshot wins, and null is returned if none has one.
         List<Long> superiorOrgs = TmcOrgDataHelper.getAllSuperiorOrgs(orgView.getString("number"), org.getLong("id"));
         superiorOrgs.add(org.getLong("id"));
         Iterator<Long> superiorOrgIterator = superiorOrgs.iterator();

         Pair<String, CachedDataSet> ds;
         do {
            if (!superiorOrgIterator.hasNext()) {
               return null;
            }

            Long superiorOrg = superiorOrgIterator.next();
            ds = SnapDataHelper.createCacheDataSet(formid, superiorOrg, snapItem, queryDate);
         } while(ds.getRight() == null);

         this.addTdaLogDesc((String)ds.getLeft());
         return (CachedDataSet)ds.getRight();
      }
   }

   private void addTdaLogDesc(String desc) {
      SnapDataFromEnum from = SnapDataFromEnum.getEnumByValue(desc);
      // The source name starts the description or is appended with a full-width colon.
      this.dtaLog.setDesc(EmptyUtil.isEmpty(this.dtaLog.getDesc()) ? from.getName() : this.dtaLog.getDesc() + "：" + from.getName());
   }

   protected String orgField() {
      return "org";
   }

   protected boolean isUseDataSnap(String snapItem) {
      // A snapshot is used whenever a snapshot item is given; subclasses may override this rule.
      return EmptyUtil.isNoEmpty(snapItem);
   }

   protected DataSet filterResultDataSet(DataSet ds, ReportQueryParam queryParam) {
      return ds;
   }

   private BigDecimal getUnit(ReportQueryParam queryParam) {
      String amountunit = queryParam.getFilter().getString("amountunit");
      // A missing or non-numeric amountunit makes the BigDecimal constructor throw.
      return new BigDecimal(amountunit);
   }

   protected Set<String> getAmountFields() {
      return new HashSet();
   }

   protected Set<String> getRemoveAllZoreFields() {
      // By default the zero check uses the amount fields, so an empty amount set also turns off
      // zero-row removal.
      return this.getAmountFields();
   }

   protected ReportQueryParam initSnapQueryParam(ReportQueryParam queryParam) {
      String snapItem = null;
      // The filter property names are collected to check whether a snapItem item exists.
      Set<String> props = (Set)queryParam.getFilter().getFilterItems().stream().map((v) -> {
         return v.getPropName();
      }).collect(Collectors.toSet());
      if (props.contains("snapItem")) {
         snapItem = queryParam.getFilter().getFilterItem("snapItem") == null ? null : (String)queryParam.getFilter().getFilterItem("snapItem").getValue();
      } else {
         // A null snapItem item is added so later lookups of snapItem find an item instead of
         // none.
         FilterItemInfo item = new FilterItemInfo("snapItem", (Object)null, "=");
         queryParam.getFilter().getFilterItems().add(item);
      }

      if (EmptyUtil.isNoEmpty(snapItem)) {
         QFilter filter = new QFilter("number", "=", snapItem);
         // A version number not found in tda_decisanlsversion is reset to null on both the local
         // and the filter value, so the query falls back to real time.
         if (!TmcDataServiceHelper.exists("tda_decisanlsversion", filter.toArray())) {
            snapItem = null;
            queryParam.getFilter().getFilterItem("snapItem").setValue(snapItem);
         }
      }

      this.dtaLog.setSnapitem(snapItem);
      return queryParam;
   }

   protected QFilter getFilter(ReportQueryParam queryParam) {
      // The org filter item must hold a set of org ids here.
      Set<Long> orgIdSet = (Set)queryParam.getFilter().getFilterItem("org").getValue();
      return new QFilter("org.id", "in", orgIdSet);
   }

   protected ReportQueryParam getQueryParam(String formid, String schemeid, String batchno) throws Exception {
      ReportQueryParam queryParam = new ReportQueryParam();
      return queryParam;
   }

   protected ReportQueryParam setQueryParam(ReportQueryParam param, QFilter[] filter) {
      return this.setFilter(param, filter);
   }

   protected ReportQueryParam setFilter(ReportQueryParam param, QFilter[] filters) {
      try {
         // A conversion failure is only logged at info level, and the unchanged param is returned.
         param = DecisionAnlsHelper.tranFilterToParam(param, filters);
      } catch (Exception e) {
         logger.info(ExceptionUtils.getExceptionStackTraceMessage(e));
      }

      return param;
   }

   protected String createAlgoKey(String key) {
      // The key is prefix, class name and key joined with no separator; for example, key "temp"
      // ends in "...Plugintemp".
      return "tda-decisanls-algo-" + this.getClass().getName() + key;
   }

   protected JobSession createAlgoxSession(ReportQueryParam queryParam) {
      String pageId = (String)queryParam.getFilter().getFilterItem("pageid").getValue();
      // The session name combines class and page id, so each open page gets its own session.
      return AlgoX.createSession("tda-decisanls-" + this.getClass().getName() + pageId);
   }

   protected DataSetX DbInput(JobSession session, String key, String sql, Object[] params, RowMeta rowMeta) {
      DbInput input = new DbInput("tda-decisanls-algox-" + this.getClass().getName() + key, DBRouteConst.TMC.getRouteKey(), sql, params, rowMeta);
      return session.fromInput(input);
   }

   protected DataSetX OrmInput(JobSession session, String key, String entityName, String selectFields, QFilter[] filters, RowMeta rowMeta) {
      OrmInput input = new OrmInput("tda-decisanls-algox-" + this.getClass().getName() + key, entityName, selectFields, filters, rowMeta);
      return session.fromInput(input);
   }

   // Drops rows whose amount fields are all zero; total rows are kept once a non-zero row has been seen.
   protected DataSet removeAllZeroRow(DataSet dataSet, Set<String> fieldNames) {
      final String[] dataSetFields = dataSet.getRowMeta().getFieldNames();
      // A one-element array lets the anonymous filter keep mutable state across rows. Total rows
      // (sumlevel 1 or 2) reached before any non-zero row are judged on their own amounts.
      final boolean[] containNotAllZeroRow = new boolean[]{false};
      return dataSet.filter(new FilterFunction() {
         public boolean test(Row row) {
            if (Arrays.asList(dataSetFields).contains("sumlevel")) {
               int sumlevel = row.getInteger("sumlevel");
               if (containNotAllZeroRow[0] && (sumlevel == 1 || sumlevel == 2)) {
                  return true;
               }
            }

            Iterator<String> fieldIterator = fieldNames.iterator();

            while(fieldIterator.hasNext()) {
               String fieldName = fieldIterator.next();
               BigDecimal bigDecimal = row.getBigDecimal(fieldName);
               // A null amount counts as zero; for example, fields {a, b} with a = 0 and b = null
               // drop the row.
               if (bigDecimal != null && BigDecimal.ZERO.compareTo(bigDecimal) != 0) {
                  containNotAllZeroRow[0] = true;
                  return true;
               }
            }

            return false;
         }
      });
   }

   private DataSet updateTotalName(DataSet dataSet, ReportQueryParam queryParam) {
      DynamicObject org = (DynamicObject)((DynamicObjectCollection)queryParam.getFilter().getFilterItem("filter_company").getValue()).get(0);
      // The short name is preferred, falling back to the full name when it is empty.
      String orgName = org.getString("simplename");
      if (EmptyUtil.isEmpty(orgName)) {
         orgName = org.getString("name");
      }

      String total = ResManager.loadKDString("合计", "CashDistributionByAreaDataListPlugin_1", "tmc-tda-report");
      // For example, an org named HQ gives total rows the label "HQ-" plus the localized total
      // word. Other rows keep their own value.
      String caseWhen = "case when sumlevel = 1 or sumlevel = 2 then '" + orgName + "-" + total + "' else ";
      List<String> collect = (List) Arrays.stream(dataSet.getRowMeta().getFieldNames()).collect(Collectors.toList());
      List<String> names = new ArrayList(Arrays.asList("org_name", "mixorgname", "orgname", "companyname"));
      // Only those of the four name columns that exist in the DataSet are rewritten.
      names.retainAll(collect);
      List<String> values = new ArrayList(names.size());
      Iterator<String> nameIterator = names.iterator();

      while(nameIterator.hasNext()) {
         String name = nameIterator.next();
         String totalName = caseWhen + name + " end";
         values.add(totalName);
      }

      return dataSet.updateFields((String[])names.toArray(new String[0]), (String[])values.toArray(new String[0]));
   }
}
