/*
 * Runs TDA report queries without a user opening the report, by finding a query plugin class name
 * for an entity and creating that class by reflection. getRptData looks up the class name, from
 * the fcs_snapschedule record for "qing" and "rpt" types or from MetaToDetailPluginMap otherwise,
 * and returns null when none is found. getRptDataByPlugin turns the query parameter into a map and
 * takes one of three paths. "qing" builds exact-match QFilters for an IDataSnapExecute and
 * converts amount fields. "rpt" creates a server-side page for the report form, fills its model,
 * fires the verify and before-query events, injects the query parameter into the report plugin and
 * queries it. Any other type adds org, sub-org and base currency filters and queries an
 * AbstractTmcListDataPlugin.
 */
package kd.tmc.tda.report.common.helper;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.olap.util.Pair;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.plugin.support.util.ReflectionUtils;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.FormConfigFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.IFormController;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.report.events.QueryEvent;
import kd.bos.report.plugin.ReportViewPluginProxy;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.AmountTransHelper;
import kd.tmc.fbp.common.helper.SnapDataHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.snap.IDataSnapExecute;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.report.data.AbstractTmcListDataPlugin;
import kd.tmc.tda.common.constant.MetaToDetailPluginMap;
import kd.tmc.tda.common.helper.TdaCommonHelper;

public class TdaRptDataServiceHelper {
    private static final Log logger = LogFactory.getLog(TdaRptDataServiceHelper.class);

    /**
     *TDA报表取数接口，用于TDA内部的统计取数
     * @param queryParam 查询参数，包括orgview、org、currency、querydate、amountunit、customparam
     * @param entity 报表实体编码
     * @param rptType 任务类型，支持rpt：报表取数；qing：快照取数；其他：表单取数
     */
    public static  DataSet getRptData(ReportQueryParam queryParam, String entity, String rptType) throws Throwable {
        // 获取插件
        String queryPlugin = getQueryPluginByEntity(entity, rptType);
        // An empty class name is logged and returned as a null DataSet, so callers must handle
        // null.
        if(EmptyUtil.isEmpty(queryPlugin)){
            logger.info("TdaRptDataServiceHelper--getQueryPluginByEntity获取表单取数插件为空：表单："+entity+"类型"+rptType);
            return null;
        }

        logger.info("TdaRptDataServiceHelper--getQueryPluginByEntity获取表单取数插件为"+queryPlugin+"表单："+entity);
        return getRptDataByPlugin(queryParam, entity, queryPlugin,rptType);
    }

    /**
     * 通过插件编码调用取数接口
     * @param queryParam 查询参数
     * @param entity 报表实体编码
     * @param queryPlugin 取数插件类名
     * @param rptType 任务类型
     * @throws Throwable
     */
    public  static DataSet getRptDataByPlugin(ReportQueryParam queryParam, String entity, String queryPlugin,String rptType) throws Throwable {
        // The later casts expect "orgview", "org" and "currency" in this map to be DynamicObjects
        // with an "id", and "querydate" and "amountunit" to be present.
        Map<String,Object> paramMap = SnapDataHelper.transQueryParam(queryParam);
        DataSet bizDs;

        //qing
        if("qing".equals(rptType)){
            // Each reference is reloaded from cache by its id and entity type, so the filter
            // compares against a full object of the right type and not the object passed in.
            QFilter orgViewFilter = new QFilter("orgview", QCP.equals, TmcDataServiceHelper.loadSingleFromCache(((DynamicObject) paramMap.get("orgview")).getLong("id"), "fbd_companysysviewsch"));
            QFilter orgFilter = new QFilter("org", QCP.equals, TmcDataServiceHelper.loadSingleFromCache(((DynamicObject) paramMap.get("org")).getLong("id"), "bos_org"));
            QFilter currencyFilter =  new QFilter("currency", QCP.equals, TmcDataServiceHelper.loadSingleFromCache(((DynamicObject) paramMap.get("currency")).getLong("id"), "bd_currency"));
            QFilter queryDateFilter = new QFilter("querydate", QCP.equals,paramMap.get("querydate"));
            QFilter unitFilter = new QFilter("amountunit", QCP.equals,paramMap.get("amountunit"));
            QFilter[] qFilters = new QFilter[]{orgViewFilter,orgFilter,queryDateFilter,currencyFilter,unitFilter};

            // The class is built with its no-argument constructor and must implement
            // IDataSnapExecute.
            IDataSnapExecute pluginInstance = (IDataSnapExecute)Class.forName(queryPlugin).newInstance();
            bizDs = pluginInstance.data(entity, "", qFilters);
            Set<String> amountFields = TdaCommonHelper.getAmountFields(pluginInstance);
            // Amount conversion runs only when the plugin declares amount fields; it uses the
            // currency and unit held in paramMap.
            if (EmptyUtil.isNoEmpty(amountFields)) {
                bizDs = AmountTransHelper.dealRowOtherValue(bizDs, paramMap, amountFields);
            }
            return bizDs;
        }
        //rpt 报表
        else if("rpt".equals(rptType)){
            // The class name is trimmed before lookup, so stray spaces in the configured name do
            // no harm.
            Class pluginClass = TypesContainer.getOrRegister(queryPlugin.trim());
            AbstractReportListDataPlugin reportPlugin = (AbstractReportListDataPlugin)pluginClass.newInstance();
            Map<String, Object> customMap = queryParam.getCustomParam();
            // The page is created with the custom parameters. Its id is then used to fetch the
            // live view from the current session.
            String pageId = createPage(entity,customMap);
            IFormView formView = SessionManager.getCurrent().getView(pageId);
            FormShowParameter formShowParameter = formView.getFormShowParameter();
            formShowParameter.getCustomParams().putAll(customMap);
            // The form's own plugins run their verify and before-query handlers against this same
            // queryParam before the report plugin reads it.
            fillValuesAndFireQuery(queryParam, paramMap, formView);
            // The report plugin was created with newInstance and not by the report framework, so
            // its query parameter is set here by reflection before query is called.
            setQueryParam(queryParam, reportPlugin);
            DynamicObjectCollection orgs =  new DynamicObjectCollection();
            orgs.add((DynamicObject) paramMap.get("org"));
            // The org is wrapped in a one-element collection, matching the "filter_company" value
            // set on the form model.
            queryParam.getFilter().addFilterItem("filter_company",orgs);
            queryParam.getCustomParam().putAll(customMap);
            bizDs = reportPlugin.query(queryParam,null);
            return  bizDs;
        //bizQuery
        } else {
            AbstractTmcListDataPlugin  pluginInstance = (AbstractTmcListDataPlugin)Class.forName(queryPlugin).newInstance();
            // Unlike the "rpt" path, this path does not create a form. The plugin gets prepared
            // filter items instead, plus the entity code in the custom parameters.
            tranQueryParam(queryParam,paramMap);
            queryParam.getCustomParam().put("entity",entity);
            bizDs = pluginInstance.query(queryParam,null);
            return  bizDs;
        }
    }


    /**
     * Copies the filter values into the view's data model, with the org as a one-element
     * "filter_company" collection. It then fires the verify-query and before-query events through
     * the view's plugin proxy. The proxy must be a ReportViewPluginProxy, which holds for report
     * forms.
     */
    private static ReportViewPluginProxy fillValuesAndFireQuery(ReportQueryParam reportQueryParam, Map<String, Object> paramMap, IFormView formView) {
        IDataModel model = formView.getModel();
        model.setValue("orgview", paramMap.get("orgview"));
        DynamicObjectCollection orgs =  new DynamicObjectCollection();
        orgs.add((DynamicObject) paramMap.get("org"));
        model.setValue("filter_company", orgs);
        model.setValue("querydate", paramMap.get("querydate"));
        model.setValue("currency", paramMap.get("currency"));
        model.setValue("amountunit", paramMap.get("amountunit"));

        ReportViewPluginProxy pluginProxy = (ReportViewPluginProxy)formView.getService(FormViewPluginProxy.class);
        QueryEvent queryEvt = new QueryEvent();
        queryEvt.setQueryParam(reportQueryParam);
        pluginProxy.fireVerifyQuery(queryEvt);
        pluginProxy.fireBeforeQuery(reportQueryParam);
        return pluginProxy;
    }

    /**
     *将查询参数值到快照可用的参数
     * @param queryParam
     * @param paramMap
     */
    public static void tranQueryParam(ReportQueryParam queryParam, Map<String, Object> paramMap) {
        // Adds "allorgids" from the org's subordinates in the given org view, and "suborgids" only
        // when second-level orgs are found. It also adds "basecurrency", looked up by the org view
        // id, and a one-element "filter_company" collection.
        DynamicObject orgView = (DynamicObject) paramMap.get("orgview");
        Long orgId = ((DynamicObject) paramMap.get("org")).getLong("id");
        // 收集所有下级组织的id过滤条件
        List orgIdSet = Collections.singletonList(orgId);
        List<Long> orgIdList = TmcOrgDataHelper.getAllSubordinateOrgs(orgView.getLong("id"), orgIdSet, true, false);
        queryParam.getFilter().addFilterItem("allorgids", orgIdList);

        // 获取组织的二级组织
        List<Long> subOrgIds = TmcOrgDataHelper.getSecondOrgIds(orgView.getLong("id"), orgId, true, false);
        if (subOrgIds != null) {
            queryParam.getFilter().addFilterItem("suborgids", subOrgIds);
        }

        // 获取本位币
        queryParam.getFilter().addFilterItem("basecurrency", AmountTransHelper.getBaseCurrency(orgView.getLong("id")));
        DynamicObjectCollection orgs =  new DynamicObjectCollection();
        orgs.add((DynamicObject) paramMap.get("org"));
        queryParam.getFilter().addFilterItem("filter_company", orgs);
    }

    /**
     *获取表单取数辅助插件
     * @param entity
     * @param rptType
     */
    public static String getQueryPluginByEntity(String entity, String rptType) {
        // Both snapshot ("qing") and report ("rpt") types read the class name from the
        // fcs_snapschedule record whose number equals the entity code. A missing record gives an
        // empty string.
        if ("qing".equals(rptType) || "rpt".equals(rptType)){
            // 报表取数辅助插件配置
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("fcs_snapschedule", "number,queryplugin",
                    new QFilter("number", QCP.equals, entity).toArray());
            if (dynamicObject == null) {
                return "";
            }
            return dynamicObject.getString("queryplugin");
        }else {
            Map<String, Object> pluginInfo = MetaToDetailPluginMap.getPluginInfo(entity);
            // For other types, the first value of the "plugin" pair is preferred; "unittestPlugin"
            // is used only when no "plugin" entry exists.
            if (pluginInfo.get("plugin") != null) {
                Pair<String, String> pluginPair = (Pair<String, String>) pluginInfo.get("plugin");
                return pluginPair.getValue0();
            }
            if (pluginInfo.get("unittestPlugin") != null) {
                return (String) pluginInfo.get("unittestPlugin");
            }
        }
        return "";
    }


    /**
     * 设置查询参数
     */
    private static void setQueryParam(ReportQueryParam queryParam, AbstractReportListDataPlugin reportPlugin) throws NoSuchFieldException, IllegalAccessException {
        // getDeclaredField only finds fields declared on AbstractReportListDataPlugin itself.
        // makeAccessible lets the non-public field be written on any subclass instance.
        Field queryParamField = AbstractReportListDataPlugin.class.getDeclaredField("queryParam");
        ReflectionUtils.makeAccessible(queryParamField);
        queryParamField.set(reportPlugin, queryParam);
    }


        /**
         * @param formId   表单格式代码
         */
    public static String createPage(String formId,Map<String,Object> cumstomParam) {
        // Builds a show parameter for the form and adds the custom parameters. It registers a page
        // config to get a pageId and loads the form's data through its controller. The
        // controller's destory is called in finally even when loadData throws, and the pageId is
        // returned for the caller to look up the view.
        FormShowParameter listShowParameter = createFormShowParameter(formId);
        listShowParameter.getCustomParams().putAll(cumstomParam);

        /** 创建和表单绑定的pageid **/
        Map<String, Object> items = FormConfigFactory.createConfig(listShowParameter);
        String pageId = (String)items.get("pageId");
        IFormView formView = SessionManager.getCurrent().getView(pageId);
        IFormController srv = (IFormController)formView.getService(IFormController.class);
        try {
            srv.loadData();
        } finally {
            srv.destory();
        }
        return pageId;
    }

    public static FormShowParameter createFormShowParameter(String formId) {
        Map<String, Object> mapParam = new HashMap<>();
        mapParam.put("formId", formId);
        FormShowParameter listShowParameter = FormShowParameter.createFormShowParameter(mapParam);
        listShowParameter.setFormId(formId);
        listShowParameter.setAppId(getAppId(formId));
        return listShowParameter;
    }

    /**
     * Reads "bizappid" from the cached bos_formmeta record whose number equals the form id; the
     * form must have metadata under that number.
     */
    public static String getAppId(String formId) {
        QFilter filter = new QFilter("number", QCP.equals, formId);
        DynamicObject reportForm = BusinessDataServiceHelper.loadSingleFromCache("bos_formmeta",filter.toArray());
        return reportForm.getString("bizappid");
    }
}
