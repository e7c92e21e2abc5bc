// Stand-in of the host platform: a date column of a list's common filter (a preset range or a custom one).
package kd.bos.filter;

public class CommonDateFilterColumn extends FilterColumn {
    private boolean custom;
    private FilterField filterField;

    public CommonDateFilterColumn(String fieldName) {
        super(fieldName);
    }

    public boolean isCustom() {
        return custom;
    }

    public void setCustom(boolean custom) {
        this.custom = custom;
    }

    public FilterField getFilterField() {
        return filterField;
    }

    public void setFilterField(FilterField filterField) {
        this.filterField = filterField;
    }
}
