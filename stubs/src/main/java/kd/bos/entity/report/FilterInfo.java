// Stand-in for the platform's kd.bos.entity.report.FilterInfo: the filter items of a report query, written from this project's calls.
package kd.bos.entity.report;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class FilterInfo implements Serializable {

    private static final long serialVersionUID = 1L;
    private static final String EQUALS = "=";

    private final List<FilterItemInfo> filterItems = new ArrayList<>();

    /** Replaces the value of the item with that property, else appends an "=" item. */
    public void addFilterItem(String propName, Object value) {
        FilterItemInfo item = getFilterItem(propName);
        if (item != null) {
            item.setValue(value);
        } else {
            filterItems.add(new FilterItemInfo(propName, value, EQUALS));
        }
    }

    public FilterItemInfo getFilterItem(String propName) {
        for (FilterItemInfo item : filterItems) {
            if (propName.equals(item.getPropName())) {
                return item;
            }
        }
        return null;
    }

    public List<FilterItemInfo> getFilterItems() {
        return filterItems;
    }

    /** The items of that property, or null when there is none. */
    public List<FilterItemInfo> getFilterItems(String propName) {
        List<FilterItemInfo> items = new ArrayList<>();
        for (FilterItemInfo item : filterItems) {
            if (propName.equals(item.getPropName())) {
                items.add(item);
            }
        }
        return items.isEmpty() ? null : items;
    }

    public boolean containProp(String propName) {
        return getFilterItem(propName) != null;
    }

    public String getString(String propName) {
        FilterItemInfo item = getFilterItem(propName);
        Object value = item == null ? null : item.getValue();
        if (value == null) {
            return null;
        }
        return value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value.toString();
    }

    @Override
    public String toString() {
        return filterItems.toString();
    }
}
