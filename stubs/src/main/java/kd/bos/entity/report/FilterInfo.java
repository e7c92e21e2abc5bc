// Stand-in of the host platform: the filter of a report query: the filter panel's values and the table-head filters.
package kd.bos.entity.report;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class FilterInfo {
    private final List<FilterItemInfo> filterItems = new ArrayList<>();
    private final List<FilterItemInfo> headFilters = new ArrayList<>();

    public List<FilterItemInfo> getFilterItems() {
        return filterItems;
    }

    public void addFilterItem(String propName, Object value) {
        filterItems.add(new FilterItemInfo(propName, value));
    }

    public FilterItemInfo getFilterItem(String propName) {
        for (FilterItemInfo i : filterItems) {
            if (propName.equals(i.getPropName())) {
                return i;
            }
        }
        return null;
    }

    public Object getValue(String propName) {
        FilterItemInfo i = getFilterItem(propName);
        return i == null ? null : i.getValue();
    }

    public String getString(String propName) {
        FilterItemInfo i = getFilterItem(propName);
        return i == null ? null : i.getString();
    }

    public Date getDate(String propName) {
        FilterItemInfo i = getFilterItem(propName);
        return i == null ? null : i.getDate();
    }

    public DynamicObject getDynamicObject(String propName) {
        FilterItemInfo i = getFilterItem(propName);
        return i == null ? null : i.getDynamicObject();
    }

    public List<FilterItemInfo> getHeadFilters() {
        return headFilters;
    }

    public List<FilterItemInfo> getTableHeadFilterItems() {
        return headFilters;
    }
}
