// Stand-in of the host platform: the list control: lists the stored objects of its entity through its filters
// (its own, the list parameter's and those its set-filter listeners add), keeps the rows selected and the focused row.
package kd.bos.list;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IListModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.list.events.ClearSelectionListener;
import kd.bos.list.events.CreateListColumnsListener;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import standin.Out;

public class BillList extends Control implements Container {
    private String entityId;
    private final List<QFilter> filters = new ArrayList<>();
    private String orderBy;
    private final List<HyperLinkClickListener> hyperListeners = new ArrayList<>();
    private final List<SetFilterListener> setFilterListeners = new ArrayList<>();
    private final List<CreateListColumnsListener> columnsListeners = new ArrayList<>();
    private final List<CreateListDataProviderListener> providerListeners = new ArrayList<>();
    private final List<ClearSelectionListener> clearSelectionListeners = new ArrayList<>();
    private final List<IListColumn> columns = new ArrayList<>();
    private boolean columnsCreated;
    private final List<Object> selected = new ArrayList<>();
    private Object focusPk;
    private List<DynamicObject> rows;
    private List<CellStyle> cellStyles = new ArrayList<>();
    private final ListModel listModel = new ListModel();
    private ListDataProvider lastProvider;
    private boolean providerHanded;
    private final List<Control> items = new ArrayList<>();

    /** The list's child controls: its grid view (holding the columns). */
    @Override
    public List<Control> getItems() {
        if (items.isEmpty()) {
            ListGridView grid = new ListGridView();
            grid.setKey("gridview");
            grid.setView(view);
            items.add(grid);
        }
        return items;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getBillFormId() {
        return entityId;
    }

    public void setBillFormId(String billFormId) {
        this.entityId = billFormId;
    }

    public MainEntityType getEntityType() {
        return EntityMetadataCache.getDataEntityType(entityId);
    }

    // ---- filters

    /** Sets the list's own filter (replacing the one set before); the list then lists again. */
    public void setFilter(QFilter filter) {
        filters.clear();
        if (filter != null) {
            filters.add(filter);
        }
        rows = null;
    }

    public void setFilterParameter(FilterParameter p) {
        filters.clear();
        filters.addAll(p.getQFilters());
        if (p.getOrderBy() != null) {
            orderBy = p.getOrderBy();
        }
        rows = null;
    }

    public void setQueryFilterParameter(FilterParameter p) {
        setFilterParameter(p);
    }

    public void setClientQueryFilterParameter(FilterParameter p) {
        setFilterParameter(p);
    }

    public List<QFilter> getFilters() {
        return filters;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    // ---- listeners

    public void addHyperClickListener(HyperLinkClickListener l) {
        hyperListeners.add(l);
    }

    public void addSetFilterListener(SetFilterListener l) {
        setFilterListeners.add(l);
    }

    public void addCreateListColumnsListener(CreateListColumnsListener l) {
        columnsListeners.add(l);
    }

    public void addCreateListDataProviderListener(CreateListDataProviderListener l) {
        providerListeners.add(l);
    }

    public void addClearSelectionListener(ClearSelectionListener l) {
        clearSelectionListeners.add(l);
    }

    public List<HyperLinkClickListener> getHyperClickListeners() {
        return hyperListeners;
    }

    public List<IListColumn> getColumns() {
        return columns;
    }

    // ---- data

    /**
     * Lists again: the set-filter listeners (the list plug-ins first) get the filters, the data provider (a
     * listener's, or the plain one) gives the rows; each row is printed, then the count of a listener's provider
     * (getRealCount, as the pager shows it).
     */
    public void refresh() {
        load();
        for (DynamicObject r : rows) {
            // Each listed row is printed here, which the platform's list control does not do.
            Out.print("row", r);
        }
        if (providerHanded) {
            // The count is printed only when a listener handed in a provider, and the platform's
            // list prints no count at all.
            Out.print("list", "count " + lastProvider.getRealCount());
        }
    }

    public void refreshData() {
        refresh();
    }

    /** The rows listed (listed now if not yet). */
    public List<DynamicObject> getRows() {
        if (rows == null) {
            load();
        }
        return rows;
    }

    private void load() {
        List<QFilter> base = new ArrayList<>(filters);
        if (view != null && view.getFormShowParameter() instanceof ListShowParameter) {
            base.addAll(((ListShowParameter) view.getFormShowParameter()).getListFilterParameter().getQFilters());
        }
        SetFilterEvent e = new SetFilterEvent(this, base);
        e.setOrderBy(orderBy);
        for (SetFilterListener l : new ArrayList<>(setFilterListeners)) {
            l.setFilter(e);
        }
        if (!columnsCreated && !columnsListeners.isEmpty()) {
            columnsCreated = true;
            BeforeCreateListColumnsArgs ca = new BeforeCreateListColumnsArgs(this, columns);
            for (CreateListColumnsListener l : new ArrayList<>(columnsListeners)) {
                l.createListColumns(ca);
            }
            if (!columns.isEmpty()) {
                List<String> keys = new ArrayList<>();
                for (IListColumn c : columns) {
                    keys.add(c.getListFieldKey());
                }
                Out.print("list", "columns " + keys);
            }
        }
        ListDataProvider provider = null;
        for (CreateListDataProviderListener l : new ArrayList<>(providerListeners)) {
            BeforeCreateListDataProviderArgs pa = new BeforeCreateListDataProviderArgs(this);
            l.createListDataProvider(pa);
            if (pa.getListDataProvider() != null) {
                provider = pa.getListDataProvider();
            }
        }
        providerHanded = provider != null;
        if (provider == null) {
            provider = new ListDataProvider();
        }
        provider.setEntityId(entityId);
        List<QFilter> all = new ArrayList<>();
        for (QFilter f : e.allFilters()) {
            if (f != null) {
                all.add(f);
            }
        }
        provider.setQFilters(all);
        if (!all.isEmpty()) {
            Out.print("list", "filters " + all + (e.getOrderBy() != null ? " order by " + e.getOrderBy() : ""));
        }
        provider.setOrderByExpr(e.getOrderBy());
        lastProvider = provider;
        rows = new ArrayList<>(provider.getData(0, 0));
    }

    // ---- selection

    /** The user selects the rows with these pks (the step's "selected"); the last one gets the focus. */
    public void select(List<?> pks) {
        selected.clear();
        for (Object pk : pks) {
            selected.add(pk);
        }
        if (!selected.isEmpty()) {
            focusPk = selected.get(selected.size() - 1);
        }
    }

    /** The user clicks row {@code index} of the rows listed: it becomes the focused and selected row. */
    public Object focusRow(int index) {
        List<DynamicObject> r = getRows();
        if (index < 0 || index >= r.size()) {
            return null;
        }
        focusPk = r.get(index).getPkValue();
        if (!selected.contains(focusPk)) {
            selected.clear();
            selected.add(focusPk);
        }
        return focusPk;
    }

    public void setFocusRowPkId(Object pk) {
        focusPk = pk;
    }

    public Object getFocusRowPkId() {
        return focusPk;
    }

    public void selectAllRows() {
        selected.clear();
        for (DynamicObject r : getRows()) {
            selected.add(r.getPkValue());
        }
    }

    public void clearSelection() {
        selected.clear();
        focusPk = null;
        for (ClearSelectionListener l : new ArrayList<>(clearSelectionListeners)) {
            l.clearSelection(new EventObject(this));
        }
    }

    public ListSelectedRowCollection getSelectedRows() {
        ListSelectedRowCollection c = new ListSelectedRowCollection();
        for (Object pk : selected) {
            c.add(row(pk));
        }
        return c;
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        Object pk = focusPk != null ? focusPk : (selected.isEmpty() ? null : selected.get(0));
        return pk == null ? null : row(pk);
    }

    public ListSelectedRow getFocusRow() {
        return getCurrentSelectedRowInfo();
    }

    private ListSelectedRow row(Object pk) {
        for (DynamicObject o : rows == null ? new ArrayList<DynamicObject>() : rows) {
            if (standin.Store.key(o.getPkValue()).equals(standin.Store.key(pk))) {
                ListSelectedRow r = ListSelectedRow.of(o);
                r.setRowKey(rows.indexOf(o));
                for (String k : o.values().keySet()) {
                    if (k.endsWith(".id") && r.getEntryPrimaryKeyValue() == null) {
                        r.setEntryPrimaryKeyValue(o.get(k));
                        r.setEntryEntityKey(k.substring(0, k.length() - 3));
                    }
                }
                r.setEntityNumber(entityId);
                return r;
            }
        }
        return new ListSelectedRow(pk);
    }

    /** A hyperlink click on field {@code fieldName} of row {@code index}: the row gets the focus, the listeners the click. */
    public void hyperLinkClick(String fieldName, int index) {
        focusRow(index);
        HyperLinkClickEvent e = new HyperLinkClickEvent(this, fieldName, index);
        for (HyperLinkClickListener l : new ArrayList<>(hyperListeners)) {
            l.hyperLinkClick(e);
        }
    }

    public void setCellStyle(List<CellStyle> styles) {
        this.cellStyles = styles;
        for (CellStyle s : styles) {
            // Each style is printed with the list's key, which the platform's list does not do.
            Out.print("cellstyle", key + " " + s);
        }
    }

    public List<CellStyle> getCellStyles() {
        return cellStyles;
    }

    public IListModel getListModel() {
        return listModel;
    }

    /** The list's model: the entity listed and its data provider (over the list's current filters). */
    class ListModel implements IListModel {
        @Override
        public String getEntityId() {
            return entityId;
        }

        @Override
        public ListDataProvider getProvider() {
            if (lastProvider == null) {
                load();
            }
            return lastProvider;
        }
    }
}
