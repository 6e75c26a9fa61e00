// Stand-in for the platform's kd.bos.list.BillList: the list control of a list page, written from this project's calls.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeBindDataEvent;
import kd.bos.form.events.BeforeBindDataListener;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.list.events.BeforeCreateListDataProviderArgs;
import kd.bos.list.events.CreateListColumnsListener;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.mvc.list.ListDataProvider;

public class BillList extends Control {

    private final List<CreateListColumnsListener> createListColumnsListeners = new ArrayList<>();
    private final List<BeforeBindDataListener> beforeBindDataListeners = new ArrayList<>();
    private final List<CreateListDataProviderListener> createListDataProviderListeners = new ArrayList<>();
    private List<IListColumn> listColumns = new ArrayList<>();
    private ListDataProvider listDataProvider;

    public BillList(String key) {
        super(key);
    }

    public void addCreateListColumnsListener(CreateListColumnsListener listener) {
        createListColumnsListeners.add(listener);
    }

    public void addBeforeBindDataListener(BeforeBindDataListener listener) {
        beforeBindDataListeners.add(listener);
    }

    public void addCreateListDataProviderListener(CreateListDataProviderListener listener) {
        createListDataProviderListeners.add(listener);
    }

    /**
     * Builds the list as the page does: createListColumns, beforeBindData, then the data provider the listeners choose
     * (a plain ListDataProvider if none) and its rows from start, at most limit.
     */
    public DynamicObjectCollection bindData(int start, int limit) {
        listColumns = new ArrayList<>();
        BeforeCreateListColumnsArgs columnsArgs = new BeforeCreateListColumnsArgs(this, listColumns);
        for (CreateListColumnsListener listener : new ArrayList<>(createListColumnsListeners)) {
            listener.createListColumns(columnsArgs);
        }
        BeforeBindDataEvent bindEvent = new BeforeBindDataEvent(this);
        for (BeforeBindDataListener listener : new ArrayList<>(beforeBindDataListeners)) {
            listener.beforeBindData(bindEvent);
        }
        BeforeCreateListDataProviderArgs providerArgs = new BeforeCreateListDataProviderArgs(this, new ListDataProvider());
        for (CreateListDataProviderListener listener : new ArrayList<>(createListDataProviderListeners)) {
            listener.beforeCreateListDataProvider(providerArgs);
        }
        listDataProvider = providerArgs.getListDataProvider();
        return listDataProvider.getData(start, limit);
    }

    public List<IListColumn> getListColumns() {
        return listColumns;
    }

    public ListDataProvider getListDataProvider() {
        return listDataProvider;
    }
}
