/*
 * Prepares query parameters for reports and analysis cards opened from the home pages.
 * hyperLinkClickFromHome passes the home flag on to drill-down reports and sets a default app id.
 * getParamMap fills in the organization view, organization, currency, base currency, query date
 * and amount unit if any are missing. Organization-view, organization and currency values are
 * resolved through loadBaseData, which accepts a loaded object, an id or a number.
 */
package kd.tmc.tda.common.helper;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.enums.TmcAppEnum;
import kd.tmc.fbp.common.helper.AmountTransHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 首页（概览、应用首页、工作台）打开的报表与分析卡片的参数处理
 */
public class HomeOverviewHelper {

    private static final String HOME = "home";

    private static final String ORG_VIEW = "orgview";

    private static final String ORG = "org";

    private static final String CURRENCY = "currency";

    private static final String QUERY_DATE = "querydate";

    private static final String AMOUNT_UNIT = "amountunit";

    private static final String BASE_CURRENCY = "basecurrency";

    private static final String ORG_VIEW_ENTITY = "fbd_companysysviewsch";

    private static final String ORG_ENTITY = "bos_org";

    private static final String CURRENCY_ENTITY = "bd_currency";

    private static final String SELECT_FIELDS = "id,number,name";

    private static final String ORG_VIEW_FIELDS = "id,number,name,basecurrency";

    private static final String DEFAULT_AMOUNT_UNIT = "1";

    private static final String DATE_PATTERN = "yyyy-MM-dd";

    private HomeOverviewHelper() {
    }

    /**
     * 从首页打开的报表联查下级报表时，下级报表同样按首页打开处理
     *
     * @param view  当前报表
     * @param param 待打开报表的参数
     */
    public static void hyperLinkClickFromHome(IFormView view, ReportShowParameter param) {
        if (view == null || param == null) {
            return;
        }
        FormShowParameter showParameter = view.getFormShowParameter();
        // The current report counts as opened from home when the home custom parameter has any
        // non-null value.
        if (showParameter == null || showParameter.getCustomParam(HOME) == null) {
            return;
        }
        param.getCustomParams().put(HOME, Boolean.TRUE);
        // An empty app id is replaced with the TDA app so the drill-down opens in that
        // application.
        if (EmptyUtil.isEmpty(param.getAppId())) {
            param.setAppId(TmcAppEnum.TDA.getValue());
        }
    }

    /**
     * 补齐首页分析卡片缺少的查询参数：组织视图取第一个管理视图，组织取视图的根组织，币种取视图本位币，
     * 查询日期取当天，金额单位取元；已有的参数不变
     *
     * @param paramMap 卡片查询参数
     * @return 补齐后的参数
     */
    public static Map<String, Object> getParamMap(Map<String, Object> paramMap) {
        DynamicObject orgView = loadBaseData(ORG_VIEW_ENTITY, ORG_VIEW_FIELDS, paramMap.get(ORG_VIEW));
        if (orgView == null) {
            orgView = getDefaultOrgView();
        }
        // With no organization view, nothing else can be derived, so the map is returned without
        // any other defaults filled in.
        if (orgView == null) {
            return paramMap;
        }
        paramMap.put(ORG_VIEW, orgView);
        Long orgViewId = orgView.getLong("id");
        if (!(paramMap.get(ORG) instanceof DynamicObject)) {
            DynamicObject org = loadBaseData(ORG_ENTITY, SELECT_FIELDS, paramMap.get(ORG));
            if (org == null) {
                // Falls back to the view's root organization. An empty root id leaves org unset.
                String rootOrgId = TmcOrgDataHelper.getOrgRootId(orgViewId);
                org = EmptyUtil.isEmpty(rootOrgId) ? null : loadBaseData(ORG_ENTITY, SELECT_FIELDS, Long.valueOf(rootOrgId));
            }
            if (org != null) {
                paramMap.put(ORG, org);
            }
        }
        Long baseCurrencyId = AmountTransHelper.getBaseCurrency(orgViewId);
        if (!(paramMap.get(CURRENCY) instanceof DynamicObject)) {
            DynamicObject currency = loadBaseData(CURRENCY_ENTITY, SELECT_FIELDS, paramMap.get(CURRENCY));
            if (currency == null) {
                currency = loadBaseData(CURRENCY_ENTITY, SELECT_FIELDS, baseCurrencyId);
            }
            if (currency != null) {
                paramMap.put(CURRENCY, currency);
            }
        }
        // An existing base currency is kept. The view's base currency is used only when none was
        // given.
        if (paramMap.get(BASE_CURRENCY) == null && baseCurrencyId != null) {
            paramMap.put(BASE_CURRENCY, baseCurrencyId);
        }
        Object queryDate = paramMap.get(QUERY_DATE);
        // Text dates must be in yyyy-MM-dd form. Blank text or any other non-Date value falls
        // through to today.
        if (queryDate instanceof String && EmptyUtil.isNotBlank((String) queryDate)) {
            paramMap.put(QUERY_DATE, DateUtils.stringToDate((String) queryDate, DATE_PATTERN));
        } else if (!(queryDate instanceof Date)) {
            paramMap.put(QUERY_DATE, DateUtils.truncateDate(DateUtils.getCurrentDate()));
        }
        if (EmptyUtil.isEmpty(paramMap.get(AMOUNT_UNIT))) {
            paramMap.put(AMOUNT_UNIT, DEFAULT_AMOUNT_UNIT);
        }
        return paramMap;
    }

    private static DynamicObject getDefaultOrgView() {
        DynamicObject[] orgViews = TmcDataServiceHelper.load(ORG_VIEW_ENTITY, ORG_VIEW_FIELDS, null);
        // The first organization view returned by the load is used as the default.
        return orgViews.length == 0 ? null : orgViews[0];
    }

    /**
     * 基础资料：已是资料对象时直接返回，否则按内码、再按编码查找
     */
    private static DynamicObject loadBaseData(String entity, String selectFields, Object value) {
        if (value instanceof DynamicObject) {
            return (DynamicObject) value;
        }
        if (value == null || EmptyUtil.isEmpty(value.toString().trim())) {
            return null;
        }
        String text = value.toString().trim();
        // Numbers, and strings of 1 to 18 digits, are tried as an id first. For example, "1001"
        // looks up id 1001 and then number "1001".
        Long id = value instanceof Number ? Long.valueOf(((Number) value).longValue())
                : text.matches("\\d{1,18}") ? Long.valueOf(text) : null;
        if (id != null) {
            DynamicObject baseData = BusinessDataServiceHelper.loadSingle(entity, selectFields,
                    new QFilter("id", QCP.equals, id).toArray());
            if (baseData != null) {
                return baseData;
            }
        }
        // Falls back to matching by number when the value is not an id or no record has that id.
        return BusinessDataServiceHelper.loadSingle(entity, selectFields, new QFilter("number", QCP.equals, text).toArray());
    }
}
