// Replacement of the treasury base library's kd.tmc.fbp.common.helper.SnapDataHelper: query parameters, run log and data snapshots (store entity tda_snapdata), written from this project's calls.
package kd.tmc.fbp.common.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.time.DateUtils;
import org.apache.commons.lang3.tuple.Pair;

import host.EntityStore;
import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.algo.impl.MemDataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.mvc.SessionManager;
import kd.tmc.fbp.common.bean.TdaLog;

public class SnapDataHelper {

    private static final String SNAP_ENTITY = "tda_snapdata";
    private static final String VERSION_ENTITY = "tda_decisanlsversion";
    private static final String SNAPSHOT = "snapshot";
    private static final String REALTIME = "realtime";
    private static final String PARENT_PAGE_ID = "parentPageId";
    private static final String SNAP_ITEM = "snapItem";
    private static final String ORG = "org";
    private static final String ORG_VIEW = "orgview";
    private static final String ALL_ORG_IDS = "allorgids";
    private static final String SUB_ORG_IDS = "suborgids";
    private static final String BASE_CURRENCY = "basecurrency";

    private SnapDataHelper() {
    }

    /**
     * A new map of every filter item; org (first filter_company when absent), allorgids (org and its descendants),
     * suborgids (its direct children) and basecurrency are added when absent.
     */
    public static Map<String, Object> transQueryParam(ReportQueryParam queryParam) {
        Map<String, Object> paramMap = new HashMap<>();
        for (FilterItemInfo item : queryParam.getFilter().getFilterItems()) {
            paramMap.put(item.getPropName(), item.getValue());
        }
        Object companies = paramMap.get("filter_company");
        if (paramMap.get(ORG) == null && companies instanceof DynamicObjectCollection
                && !((DynamicObjectCollection) companies).isEmpty()) {
            paramMap.put(ORG, ((DynamicObjectCollection) companies).get(0));
        }
        Object orgView = paramMap.get(ORG_VIEW);
        Object org = paramMap.get(ORG);
        Long orgViewId = orgView instanceof DynamicObject ? (Long) ((DynamicObject) orgView).getLong("id") : null;
        Long orgId = org instanceof DynamicObject ? (Long) ((DynamicObject) org).getLong("id") : null;
        if (paramMap.get(ALL_ORG_IDS) instanceof List) {
            paramMap.put(ALL_ORG_IDS, new ArrayList<>((List<?>) paramMap.get(ALL_ORG_IDS)));
        } else if (orgViewId != null && orgId != null) {
            paramMap.put(ALL_ORG_IDS, TmcOrgDataHelper.getAllSubordinateOrgsForCache(orgViewId, Collections.singletonList(orgId), true));
        }
        if (paramMap.get(SUB_ORG_IDS) instanceof List) {
            paramMap.put(SUB_ORG_IDS, new ArrayList<>((List<?>) paramMap.get(SUB_ORG_IDS)));
        } else if (orgViewId != null && orgId != null) {
            paramMap.put(SUB_ORG_IDS, TmcOrgDataHelper.getSecondOrgIdsForCache(orgViewId, orgId, true));
        }
        if (paramMap.get(BASE_CURRENCY) == null && orgViewId != null) {
            paramMap.put(BASE_CURRENCY, AmountTransHelper.getBaseCurrency(orgViewId));
        }
        return paramMap;
    }

    public static TdaLog createRunLog(String formId) {
        return new TdaLog(formId);
    }

    /** Keeping the last query parameters for scheduled snapshots is not part of this replacement. */
    public static void saveQueryParam(String formId, ReportQueryParam queryParam, String pluginClassName, boolean flag) {
    }

    /** Run logs are not persisted by this replacement. */
    public static void saveLog(TdaLog log) {
    }

    /**
     * The snapshot of the form for the org, snapshot item and query date as ("snapshot", cached rows), or
     * ("realtime", null) when there is none.
     */
    public static Pair<String, CachedDataSet> createCacheDataSet(String formId, Long orgId, String snapItem, Date queryDate) {
        for (DynamicObject record : EntityStore.records(SNAP_ENTITY)) {
            DynamicObject org = record.getDynamicObject(ORG);
            Date date = record.getDate("querydate");
            boolean sameDate = queryDate == null ? date == null : date != null && DateUtils.isSameDay(date, queryDate);
            if (sameDate && org != null && orgId != null && orgId == org.getLong("id")
                    && String.valueOf(formId).equals(record.getString("formid"))
                    && String.valueOf(snapItem).equals(record.getString("snapitem"))) {
                return Pair.of(SNAPSHOT, toDataSet(record.getDynamicObjectCollection("rows")).cache(null));
            }
        }
        return Pair.of(REALTIME, null);
    }

    /** The rows of a snapshot as a DataSet; its columns are the fields its rows hold, in order of first appearance. */
    private static MemDataSet toDataSet(DynamicObjectCollection rows) {
        List<String> names = new ArrayList<>();
        if (!rows.isEmpty()) {
            DataEntityPropertyCollection properties = rows.get(0).getDataEntityType().getProperties();
            for (int i = 0; i < properties.size(); i++) {
                IDataEntityProperty property = properties.get(i);
                for (DynamicObject row : rows) {
                    if (row.containsProperty(property.getName())) {
                        names.add(property.getName());
                        break;
                    }
                }
            }
        }
        List<Object[]> values = new ArrayList<>();
        for (DynamicObject row : rows) {
            Object[] rowValues = new Object[names.size()];
            for (int i = 0; i < rowValues.length; i++) {
                rowValues[i] = row.get(names.get(i));
            }
            values.add(rowValues);
        }
        String[] fields = names.toArray(new String[0]);
        DataType[] types = MemDataSet.inferTypes(fields.length, values, null);
        return new MemDataSet(new RowMeta(fields, types), values);
    }

    public static CacheHint getHint(String formId, Long orgId, String snapItem) {
        return new CacheHint();
    }

    /** The analysis page whose page id the card page's cache holds under "parentPageId", or null. */
    public static IFormView getParantView(IPageCache pageCache) {
        String parentPageId = pageCache == null ? null : pageCache.get(PARENT_PAGE_ID);
        return parentPageId == null ? null : SessionManager.getCurrent().getView(parentPageId);
    }

    /**
     * The snapshot version (tda_decisanlsversion) selected on the analysis page: the record whose number the page's
     * model holds in snapItem (else its page cache); null if none.
     */
    public static DynamicObject getSnapVersion(IFormView parentView, boolean flag) {
        if (parentView == null) {
            return null;
        }
        Object number = parentView.getModel() == null ? null : parentView.getModel().getValue(SNAP_ITEM);
        if (number == null && parentView.getPageCache() != null) {
            number = parentView.getPageCache().get(SNAP_ITEM);
        }
        if (number == null || number.toString().trim().isEmpty()) {
            return null;
        }
        for (DynamicObject version : EntityStore.records(VERSION_ENTITY)) {
            if (number.toString().equals(version.getString("number"))) {
                return version;
            }
        }
        return null;
    }
}
