// Replacement of the treasury base library's kd.tmc.fbp.report.qing.data.AbstractQingAnlsDataPlugin: base of the analysis-card data plug-ins (parameters, snapshot or real-time data, card rows), written from this project's calls.
package kd.tmc.fbp.report.qing.data;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;

import kd.bos.algo.Algo;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.qing.IQingDataProvider;
import kd.bos.entity.qing.QingData;
import kd.bos.entity.qing.QingLinkageInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.PageCache;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.helper.AmountTransHelper;
import kd.tmc.fbp.common.helper.SnapDataHelper;
import kd.tmc.fbp.common.snap.IDataSnapExecute;

public abstract class AbstractQingAnlsDataPlugin implements IQingDataProvider, IDataSnapExecute {

    private static final String SNAP_ITEM = "snapItem";
    private static final String BASE_CURRENCY = "basecurrency";

    private IFormView view;
    // the page cache of a run without a page (data(...))
    private final IPageCache ownCache = new PageCache();

    /** The card's fields: {key, caption, QingFieldType number, flag}. */
    protected abstract List<Object[]> getColumnItems();

    /** The card's data in base currency and unit 1. */
    protected abstract DataSet getDataSet(Map<String, Object> paramMap);

    /**
     * The rows [start, start + limit) of the card on the page qingPageId (all from start when limit is not positive):
     * the parameters are the page's custom parameters passed through initSnapParam.
     */
    @Override
    @SuppressWarnings("unchecked")
    public QingData getData(String qingPageId, int start, int limit) {
        view = SessionManager.getCurrent().getView(qingPageId);
        Map<String, Object> paramMap = new HashMap<>();
        if (view != null && view.getFormShowParameter() != null) {
            paramMap.putAll(view.getFormShowParameter().getCustomParams());
        }
        paramMap = initSnapParam(paramMap);
        Object snapItem = paramMap.get(SNAP_ITEM);
        DataSet ds = getQueryDataSet(qingPageId, paramMap, snapItem == null ? null : snapItem.toString(), start, limit);
        List<Object[]> columns = getColumnItems();
        List<String> keys = new ArrayList<>();
        for (Object[] column : columns) {
            keys.add((String) column[0]);
        }
        List<Object[]> rows = new ArrayList<>();
        int index = 0;
        while (ds != null && ds.hasNext() && (limit <= 0 || index < start + limit)) {
            Row row = ds.next();
            if (index++ < start) {
                continue;
            }
            Object[] values = new Object[keys.size()];
            for (int i = 0; i < values.length; i++) {
                Object value = ds.getRowMeta().getFieldIndex(keys.get(i), false) >= 0 ? row.get(keys.get(i)) : null;
                values[i] = translateCellDisplay(keys.get(i), value, row);
            }
            dealRowOtherValue(columns, row);
            rows.add(values);
        }
        return new QingData(keys, rows);
    }

    /** The snapshot of the page's form for the org and query date when snapItem is set and one exists, else queryDataSet. */
    protected DataSet getQueryDataSet(String qingPageId, Map<String, Object> filterParam, String snapItem, int start, int limit) {
        if (snapItem != null && !snapItem.isEmpty()) {
            IFormView page = SessionManager.getCurrent().getView(qingPageId);
            Object org = filterParam.get("org");
            Object queryDate = filterParam.get("querydate");
            Pair<String, CachedDataSet> snapshot = SnapDataHelper.createCacheDataSet(page == null ? null : page.getFormId(),
                    org instanceof DynamicObject ? (Long) ((DynamicObject) org).getLong("id") : null, snapItem,
                    queryDate instanceof Date ? (Date) queryDate : null);
            if (snapshot.getRight() != null) {
                return snapshot.getRight().toDataSet(Algo.create(getClass().getName()), false);
            }
        }
        return queryDataSet(qingPageId, filterParam, start, limit);
    }

    /** The real-time data: getDataSet, with basecurrency (the org view's) filled in when absent. */
    protected DataSet queryDataSet(String qingPageId, Map<String, Object> filterParam, int start, int limit) {
        Object orgView = filterParam.get("orgview");
        if (filterParam.get(BASE_CURRENCY) == null && orgView instanceof DynamicObject) {
            filterParam.put(BASE_CURRENCY, AmountTransHelper.getBaseCurrency(((DynamicObject) orgView).getLong("id")));
        }
        return getDataSet(filterParam);
    }

    @SuppressWarnings("rawtypes")
    protected Map initSnapParam(Map paramMap) {
        return paramMap;
    }

    protected Object translateCellDisplay(String field, Object value, Row row) {
        return value;
    }

    protected void dealRowOtherValue(List<Object[]> columns, Row row) {
    }

    /** The caption of the row that gathers the items outside a ranking; the base has no such row. */
    protected String otherRowName() {
        return null;
    }

    @Override
    public List<QingLinkageInfo> getLinkageInfo(String pageId, String ctrKey) {
        bind(pageId);
        return new ArrayList<>();
    }

    /** Opens nothing: the plug-ins open the linked report themselves. */
    @Override
    public void fireLinkageInfo(List<String> ids, String pageId, String formId, String appId) {
        bind(pageId);
    }

    private void bind(String pageId) {
        IFormView page = pageId == null ? null : SessionManager.getCurrent().getView(pageId);
        if (page != null) {
            view = page;
        }
    }

    protected IFormView getView() {
        return view;
    }

    protected IPageCache getPageCache() {
        return view == null ? ownCache : view.getPageCache();
    }

    /** The card's data for "=" filters (orgview, org, currency, querydate, amountunit...), unconverted. */
    @Override
    public DataSet data(String formId, String schemeId, QFilter[] filters) throws Exception {
        ReportQueryParam queryParam = new ReportQueryParam();
        for (QFilter filter : filters == null ? new QFilter[0] : filters) {
            queryParam.getFilter().addFilterItem(filter.getProperty(), filter.getValue());
        }
        return getDataSet(SnapDataHelper.transQueryParam(queryParam));
    }
}
