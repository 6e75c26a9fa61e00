/*
 * Base data plugin for the decision-analysis Qing reports. getData wraps the superclass fetch in a
 * run log that records cost time, errors, snapshot item, org view and org. Subclasses refine the
 * result through hooks for filtering, amount conversion, subtotals and cell display. The `dtaLog`
 * field is assigned only in getData, and addTdaLogDesc and initSnapParam use it unchecked, so they
 * need getData to have run first on the instance. The linkage methods list linked reports, cache
 * the clicked control key, check the parent view's query fields, and then either open the linked
 * report in a new tab or hand it back to the client. The remaining helpers build AlgoX sessions
 * and inputs whose names include the concrete class name.
 */
package kd.tmc.tda.report.common.data;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.DbInput;
import kd.bos.algo.input.OrmInput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.splittingread.ThreadReadWriteContext;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.qing.QingData;
import kd.bos.entity.qing.QingLinkageInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.IQingAnalysis;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.report.ReportView;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.util.ExceptionUtils;
import kd.tmc.fbp.common.bean.TdaLog;
import kd.tmc.fbp.common.constant.DBRouteConst;
import kd.tmc.fbp.common.enums.TmcAppEnum;
import kd.tmc.fbp.common.helper.AmountTransHelper;
import kd.tmc.fbp.common.helper.SnapDataHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.report.qing.data.AbstractQingAnlsDataPlugin;
import kd.tmc.tda.common.enums.SnapDataFromEnum;
import kd.tmc.tda.common.helper.HomeOverviewHelper;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;

/**
 * @Description: 定制化一些分析页面
 * @APP-Model: 决策分析-通用部分
 */
public abstract class AbstractDecisionAnlsQingDataPlugin extends AbstractQingAnlsDataPlugin {

    /**
     * Used only where exceptions are swallowed: in initSnapParam's own-view branch and in
     * setFilter.
     */
    private static final Log logger = LogFactory.getLog(AbstractDecisionAnlsQingDataPlugin.class);

    /**
     * Page-cache key written by getLinkageInfo and read by fireLinkageShowForm to choose how the
     * linked report opens.
     */
    private static final String CONTROL_KEY = "controlKey";

    /**
     * Run log for the current getData call, replaced on every call and shared by queryDataSet,
     * addTdaLogDesc and initSnapParam.
     */
    private TdaLog dtaLog;
    /**
     * Resource project passed to ResManager.loadKDString for localized messages.
     */
    public static final String TMC_TDA_REPORT = "tmc-tda-report";

    @Override
    public QingData getData(String qingPageId, int start, int limit) {
        long time = System.currentTimeMillis();
        // The view is fetched without plugins only to get its form id, which labels the run log.
        ReportView view = (ReportView) SessionManager.getCurrent().getViewNoPlugin(qingPageId);
        dtaLog = SnapDataHelper.createRunLog(view.getFormId());
        try {
            QingData data = super.getData(qingPageId,start,limit);
            return data;
        } catch (Exception e) {
            // The stack trace is stored and the exception rethrown; the finally block still saves
            // the log.
            dtaLog.setException(ExceptionUtils.getExceptionStackTraceMessage(e));
            throw e;
        } finally {
            // Cost is computed in finally so that failed calls are logged with their duration too.
            Long costMs = System.currentTimeMillis() - time;
            dtaLog.setCosttime(costMs);
            // Text that other code left in the thread cache under "tdalogdesc" is appended after
            // an ASCII colon, so a desc "A" plus a cache value "B" becomes "A:B".
            if (ThreadCache.exists("tdalogdesc")){
                dtaLog.setDesc(dtaLog.getDesc() + ":" + ThreadCache.get("tdalogdesc"));
            }
            SnapDataHelper.saveLog(dtaLog);
        }
    }

    @Override
    protected DataSet getQueryDataSet(String qingPageId, Map<String, Object> filterParam, String snapItem, int start, int limit) {
        // Post-processing order: superclass dataset first, then the filterResultDataSet hook, then
        // amount conversion or subtotals.
        DataSet ds = super.getQueryDataSet(qingPageId,filterParam,snapItem,start,limit);
        ds = filterResultDataSet(ds,filterParam);
        Set<String> amountFields = getAmountFields();
        // With amount fields declared, the converted dataset returns at once and
        // dealCustomSubTotalDataSet is skipped; subtotals run only when getAmountFields is empty.
        if (!amountFields.isEmpty()) {
            return AmountTransHelper.dealRowOtherValue(ds, filterParam, amountFields);
        }
        ds = dealCustomSubTotalDataSet(ds);
        return ds;
    }

    protected void addTdaLogDesc(String desc){
        // Maps a source code such as "realtime" to its enum name. The first entry becomes the
        // whole desc; later entries are appended after a fullwidth colon.
        SnapDataFromEnum from = SnapDataFromEnum.getEnumByValue(desc);
        dtaLog.setDesc(EmptyUtil.isEmpty(dtaLog.getDesc()) ? from.getName() : dtaLog.getDesc() + "："+ from.getName());
    }

    protected DataSet filterResultDataSet(DataSet ds,Map<String, Object> filterParam){
        // Identity hook; subclasses override it to drop rows from the queried dataset.
        return ds;
    }

    protected DataSet dealCustomSubTotalDataSet(DataSet ds){
        // Identity hook, reached only when getAmountFields returns an empty set.
        return ds;
    }
    @Override
    protected DataSet queryDataSet(String qingPageId, Map<String, Object> filterParam, int start, int limit) {
        //实时数据尚未使用快照记录时
        if (EmptyUtil.isNoEmpty(dtaLog)){
            // A live query has no snapshot, so the snapshot item is cleared and the source marked
            // realtime; the null check covers calls made before getData assigned the log.
            dtaLog.setSnapitem(null);
            addTdaLogDesc("realtime");
        }
        //在qing路由上开启线程级读上下文
        try (ThreadReadWriteContext ctx = DB.beginThreadRead("qing")) {
            // Try-with-resources closes the read context after the super call returns or throws,
            // so it doesn't outlive this query on the thread.
            return super.queryDataSet(qingPageId, filterParam, start, limit);
        }
    }

    /**
     * 个性某些数据格式化
     * @param columns
     * @param rs
     */
    protected  void dealRowOtherValue(List<Object[]> columns, Row rs){
        // No-op hook for subclasses that format extra row values.
        return;
    }

    /**
     * 转成前端显示
     * @param Field
     * @param value
     * @return
     */
    protected  Object translateCellDisplay(String Field,Object value,Row rs){
        // Decimals are rounded to two places half-up, so 12.345 shows as 12.35; other values pass
        // through unchanged.
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).setScale(2, BigDecimal.ROUND_HALF_UP);
        }
        return value;
    }

    protected Set<String> getAmountFields(){
        // A new empty set on each call, so by default no amount conversion is done.
        return new HashSet<>();
    }

    /**
     * 是否是从home刷新的，home特殊处理
     */
    protected boolean refreshFromHome(){
        // Subclasses return true to take every parameter from HomeOverviewHelper and skip the
        // parent-view and own-view lookups.
        return false;
    }

    protected Map initSnapParam(Map paramMap) {
        if (refreshFromHome()) {
            // On the home path, HomeOverviewHelper alone fills paramMap; the orgview fallback
            // below is not run.
            HomeOverviewHelper.getParamMap(paramMap);
        } else {
            IFormView parentView = SnapDataHelper.getParantView(getPageCache());
            //非手动查询时取父页面参数
            if (EmptyUtil.isNoEmpty(parentView) && (!getPageCache().getAll().containsKey("search") || !"hand".equals(getPageCache().get("search")))) {
                DynamicObject org = (DynamicObject) parentView.getModel().getValue("org");
                paramMap.put("org",org);
                DynamicObject currency = (DynamicObject) parentView.getModel().getValue("currency");
                paramMap.put("currency",currency);
                paramMap.put("amountunit",parentView.getModel().getValue("amountunit"));
                if(EmptyUtil.isNotEmpty(parentView.getPageCache().get("basecurrency"))){
                    // basecurrency sits in the parent page cache as text and is parsed to Long;
                    // non-numeric text would throw NumberFormatException.
                    paramMap.put("basecurrency",Long.valueOf(parentView.getPageCache().get("basecurrency")));
                }
                //优先取快照版本的参数
                DynamicObject set = SnapDataHelper.getSnapVersion(parentView,true);
                // A snapshot version from the parent overrides orgview and querydate, and its
                // number becomes snapItem.
                if (EmptyUtil.isNoEmpty(set)){
                    paramMap.put("orgview",set.getDynamicObject("orgview"));
                    paramMap.put("querydate",set.getDate("querydate"));
                    paramMap.put("snapItem",set.getString("number"));
                }else if (EmptyUtil.isNoEmpty(paramMap.get("snapItem"))){
                    QFilter filter = new QFilter("number","=",paramMap.get("snapItem"));
                    if (!TmcDataServiceHelper.exists("tda_decisanlsversion", filter.toArray())){
                        paramMap.put("snapItem",null);
                    }
                } else if (EmptyUtil.isNoEmpty(parentView)){
                    // With neither a version nor a snapItem, orgview and querydate come live from
                    // the parent model.
                    DynamicObject orgView = (DynamicObject) parentView.getModel().getValue("orgview");
                    paramMap.put("orgview",orgView);
                    paramMap.put("currency",currency);
                    paramMap.put("querydate", parentView.getModel().getValue("querydate"));
                }
            } else {
                try {
                    // Only fields present on this view's entity type are read; any exception is
                    // logged at info and swallowed, so paramMap may be left partly filled.
                    DataEntityPropertyCollection properties = getView().getModel().getDataEntityType().getProperties();
                    if (properties.containsKey("orgview")) {
                        DynamicObject orgView = (DynamicObject) getView().getModel().getValue("orgview");
                        paramMap.put("orgview", orgView);
                    }
                    if (properties.containsKey("org")) {
                        DynamicObject org = (DynamicObject) getView().getModel().getValue("org");
                        paramMap.put("org", org);
                    }
                    if (properties.containsKey("currency")) {
                        DynamicObject currency = (DynamicObject) getView().getModel().getValue("currency");
                        paramMap.put("currency", currency);
                    }
                } catch (Exception e) {
                    logger.info(e.getMessage(),e);
                }
            }
            //缺少组织视图时取首页参数
            if (paramMap.get("orgview") == null || !(paramMap.get("orgview") instanceof DynamicObject)) {
                HomeOverviewHelper.getParamMap(paramMap);
            }
        }
        // containsKey is used, so a snapItem set to null above also clears the log's snapshot
        // item; dtaLog must already exist here.
        if (paramMap.containsKey("snapItem")){
            dtaLog.setSnapitem((String) paramMap.get("snapItem"));
        }
        if (paramMap.containsKey("orgview")){
            dtaLog.setOrgView((DynamicObject) paramMap.get("orgview"));
        }
        if (paramMap.containsKey("org")){
            dtaLog.setOrg((DynamicObject) paramMap.get("org"));
        }
        return paramMap;
    }

    protected  List<Long> getOrgIds(Map paramMap) {
        // Both orgview and org must be DynamicObjects in paramMap, or the cast or getLong fails;
        // the result is the subordinate org ids for that one org within the view.
        Long orgviewId = ((DynamicObject) paramMap.get("orgview")).getLong("id");
        Long orgId = ((DynamicObject) paramMap.get("org")).getLong("id");
        return TmcOrgDataHelper.getAllSubordinateOrgsForCache(orgviewId, Collections.singletonList(orgId), true);
    }

    protected ReportQueryParam setFilter(ReportQueryParam param, QFilter[] filters){
        try {
            // The parameter is reassigned only on success, so on failure the original param is
            // returned and the error only logged.
            param = DecisionAnlsHelper.tranFilterToParam(param, filters);
        } catch (Exception e) {
            logger.info(ExceptionUtils.getExceptionStackTraceMessage(e));
        }
        return param;
    }

    public List<QingLinkageInfo> getLinkageInfo(String pageId, String ctrKey) {
        // One QingLinkageInfo per linked report id; the default empty getLinkReport yields an
        // empty list.
        List<QingLinkageInfo> result = new ArrayList<>(10);
        List<String> linkReport = getLinkReport();
        for (String reportId : linkReport) {
            QingLinkageInfo info = new QingLinkageInfo();
            // LinkedHashMap keeps the JSON keys in insertion order: AppId, FormId, System, CtrKey,
            // PageId.
            Map<String, String> formKey = new LinkedHashMap<>(16);
            formKey.put("AppId", TmcAppEnum.TDA.getValue());
            formKey.put("FormId", reportId);
            formKey.put("System", "IERP");
            formKey.put("CtrKey", ctrKey);
            formKey.put("PageId", pageId);
            info.setFormKey(JSONObject.toJSONString(formKey));
            info.setFormDisplayName(EntityMetadataCache.getDataEntityType(reportId).getDisplayName().toString());
            // getFormPrimaryKey returns null unless a subclass overrides it.
            info.setFormPrimaryKey(getFormPrimaryKey(reportId));
            result.add(info);
        }
        // The control key is cached even when no reports are linked, for fireLinkageShowForm to
        // read back.
        getView().getPageCache().put(CONTROL_KEY, ctrKey);
        return result;
    }

    @Override
    public void fireLinkageInfo(List<String> ids, String pageId, String formId, String appId) {
        // After the superclass runs, the five parent query fields must all be filled or a
        // KDBizException stops the linkage; without a parent view nothing is checked.
        super.fireLinkageInfo(ids, pageId, formId, appId);
        IFormView parentView = SnapDataHelper.getParantView(getPageCache());
        if (parentView != null) {
            DynamicObject orgView = (DynamicObject) parentView.getModel().getValue("orgview");
            DynamicObject org = (DynamicObject) parentView.getModel().getValue("org");
            DynamicObject currency = (DynamicObject) parentView.getModel().getValue("currency");
            Date queryDate = (Date) parentView.getModel().getValue("querydate");
            String amountUnit = (String) parentView.getModel().getValue("amountunit");
            if (EmptyUtil.isAnyoneEmpty(orgView, org, queryDate, currency, amountUnit)) {
                throw new KDBizException(BosErrorCode.paramError, ResManager.loadKDString("请选择完整查询信息。", "AbstractDecisionAnlsQingDataPlugin_3", TMC_TDA_REPORT));
            }
        }
    }

    /**
     * 自定义联查的入参
     * @param rsp
     */
    protected void fireLinkageShowForm(IFormView view ,ReportShowParameter rsp) {
        if (view != null && rsp != null) {
            // The linked report opens as a new main tab; a null view or parameter makes the method
            // do nothing.
            rsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            IFormView thisView = getView();
            // Without a key cached by getLinkageInfo, nothing is shown.
            String ctrKey = (String) thisView.getPageCache().get(CONTROL_KEY);
            if (ctrKey != null) {
                Control control = view.getControl(ctrKey);
                // A Qing analysis control on the source view opens the form directly; any other
                // control gets the parameters back as client return data.
                if (control instanceof IQingAnalysis) {
                    showForm(view, rsp);
                    return;
                }else {
                    setClientReturnData(view, rsp, thisView);
                }
            }
        }else {
            return;
        }
    }

    private void showForm(IFormView view, ReportShowParameter rsp) {
        // Launches from home pages are flagged with custom param "home", and a bos_card_qing
        // source also gets the TDA app id.
        if (isLinkFromHome(view)) {
            rsp.getCustomParams().put("home", Boolean.TRUE);
            if (view instanceof FormView && "bos_card_qing".equals(((FormView) view).getFormId())) {
                rsp.setAppId(TmcAppEnum.TDA.getValue());
            }
        }
        view.showForm(rsp);
    }

    private void setClientReturnData(IFormView view, ReportShowParameter rsp, IFormView thisView) {
        if (isLinkFromHome(view)) {
            rsp.getCustomParams().put("home", Boolean.TRUE);
            if (view instanceof FormView && "bos_card_qing".equals(((FormView) view).getFormId())) {
                rsp.setAppId(TmcAppEnum.TDA.getValue());
            }
        }
        // The show parameter is serialized to JSON and returned to this view's client instead of
        // opening a form.
        thisView.setClientReturnData(ReportShowParameter.toJsonString(rsp));
    }

    private boolean isLinkFromHome(IFormView view) {
        // The view is cast to FormView unchecked; the listed visualization and theme forms never
        // count as home launches, whatever their parent.
        String formId = ((FormView) view).getFormId();
        if ("tda_decisanlsresvisual".equals(formId) || "tda_decisanlsresvisual_bl".equals(formId)
                // 主题可视化
                || "tda_configtheme".equals(formId) || "tda_configtheme_bl".equals(formId)
                // 经营体检分析卡
                || "tda_resvisual_new".equals(formId)) {
            return false;
        }

        IFormView parentView = view.getParentView();
        if (parentView == null || !(parentView instanceof FormView)) {
            // A missing or non-FormView parent means the link did not come from a home page.
            return false;
        }

        String parentViewFormId = ((FormView) parentView).getFormId();
        // 1. 联查首页常用功能
        // 2. 联查首页分析卡
        // 3. APP首页功能联查分析卡
        return "pc_main_console".equals(parentViewFormId)
                || "tda_overview".equals(parentViewFormId)
                || "tda_apphome".equals(parentViewFormId);
    }

    protected ReportQueryParam getQueryParam(String formid, String schemeid, String batchno) {
        // Default returns an empty ReportQueryParam; the arguments are ignored.
        return new ReportQueryParam();
    }
    /**
     * 联查的单据信息
     *
     * @return 联查单据formId
     */
    protected List<String> getLinkReport() {
        // Immutable empty list; subclasses list the form ids that linkage may open.
        return Collections.emptyList();
    }

    /**
     * 联查的单据信息
     *
     * @return 联查单据formId
     */
    public String getShowFormId() {
        // Returns the first linked report id, or "" when the list is null or empty.
        return Optional.ofNullable(getLinkReport()).filter(EmptyUtil::isNoEmpty).map(r -> r.get(0)).orElse("");
    }

    /**
     * 自定义联查的参数 eg.联查是新建还是查看，是分录是单据
     *
     * @param param
     * @param pageCache
     */
    public void updateShowParam(ReportShowParameter param, JSONObject clickArgs, IPageCache pageCache, Map<String, Object> paramMap) {
        // No-op hook for subclasses to adjust linkage show parameters.
        return;
    }

    protected String getFormPrimaryKey(String reportId) {
        return null;
    }

    protected String createAlgoKey(String key) {
        // Prefix, full class name and key are joined with no separator: class a.B with key "x"
        // gives "tda-decisanls-algo-a.Bx".
        return "tda-decisanls-algo-" + getClass().getName() + key;
    }

    protected JobSession createAlgoxSession(ReportQueryParam queryParam) {
        // queryParam must carry a "pageid" filter item, or getValue is called on null; the session
        // name is unique per class and page.
        String pageId = (String) queryParam.getFilter().getFilterItem("pageid").getValue();
        return AlgoX.createSession("tda-decisanls-" + getClass().getName() + pageId);
    }

    protected DataSetX DbInput(JobSession session, String key, String sql, Object[] params, RowMeta rowMeta) {
        // The input name is unique per class and key, and the SQL runs on the TMC database route.
        DbInput input = new DbInput("tda-decisanls-algox-" + getClass().getName() + key,
                DBRouteConst.TMC.getRouteKey(), sql, params, rowMeta);
        return session.fromInput(input);
    }

    protected DataSetX OrmInput(JobSession session, String key, String entityName, String selectFields, QFilter[] filters, RowMeta rowMeta) {
        // Uses the same naming scheme as DbInput, but reads entityName through the ORM with no
        // explicit route.
        OrmInput input = new OrmInput("tda-decisanls-algox-" + getClass().getName() + key, entityName, selectFields, filters, rowMeta);
        return session.fromInput(input);
    }
}
