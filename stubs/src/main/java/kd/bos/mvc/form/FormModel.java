// Stand-in of the host platform: the model of an open form over its one data object; setValue fires propertyChanged on the form's plug-ins.
package kd.bos.mvc.form;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteEntryEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import standin.Out;
import standin.Store;

/**
 * The data object has no schema: a field is an entry field when an entry collection of the object has it
 * (else the entry last worked on), a header field otherwise. An id set into a base data field becomes the stored
 * object when the field's entity is known: from the open step's "basedata" map, the field's current value, or the
 * stored objects of the same entity.
 */
public class FormModel implements IDataModel {
    private final FormView view;
    private final String entity;
    private DynamicObject data;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private final Map<String, String> basedata = new HashMap<>();
    private String lastEntry;
    private int init;
    private boolean changed;

    public FormModel(FormView view, String entity, DynamicObject data) {
        this.view = view;
        this.entity = entity;
        this.data = data;
    }

    public String getEntity() {
        return entity;
    }

    public void setData(DynamicObject data) {
        this.data = data;
        currentRows.clear();
    }

    /** The entity of the base data a field refers to (the open step's "basedata" map). */
    public Map<String, String> basedataEntities() {
        return basedata;
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return data;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return EntityMetadataCache.getDataEntityType(entity);
    }

    @Override
    public IDataEntityProperty getProperty(String field) {
        return getDataEntityType().findProperty(field);
    }

    // ---------------------------------------------------------------- entries

    private boolean isEntry(String name) {
        return data.values().get(name) instanceof DynamicObjectCollection;
    }

    /**
     * The entry a field belongs to (a sub-entry when the rows of an entry's sub-entry hold it; else the entry its "$meta"
     * row names, "entry": E, as the form's design), or null for a header field. For a sub-entry, its entry.
     */
    public String entryOf(String field) {
        if (data.values().containsKey(field)) {
            return null;
        }
        String entry = entryIn(data, field);
        for (DynamicObject row : rowsOfEntries(data)) {
            if (entry == null) {
                entry = entryIn(row, field);
            }
        }
        for (DynamicObject m : FieldProp.metaRows(entity)) {
            if (entry == null && field.equals(m.getString("field"))) {
                entry = (String) m.get("entry");
            }
        }
        return entry;
    }

    /** The entry of {@code obj} whose rows (or rows it held before, e.g. the script's rows since cleared) hold the field. */
    private static String entryIn(DynamicObject obj, String field) {
        for (Map.Entry<String, Object> e : obj.values().entrySet()) {
            if (e.getValue() instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) e.getValue();
                if (rows.getDynamicObjectType().propertyNames().contains(field)) {
                    return e.getKey();
                }
                for (DynamicObject row : rows) {
                    if (row.values().containsKey(field)) {
                        return e.getKey();
                    }
                }
            }
        }
        for (Map.Entry<String, Object> e : obj.values().entrySet()) {
            if (e.getValue() instanceof DynamicObjectCollection) {
                for (DynamicObject row : ((DynamicObjectCollection) e.getValue()).getDynamicObjectType().samples()) {
                    if (row.values().containsKey(field)) {
                        return e.getKey();
                    }
                }
            }
        }
        return null;
    }

    /** The rows of every entry of {@code obj}, then the rows they held before. */
    private static List<DynamicObject> rowsOfEntries(DynamicObject obj) {
        List<DynamicObject> rows = new ArrayList<>();
        for (Object v : obj.values().values()) {
            if (v instanceof DynamicObjectCollection) {
                rows.addAll((DynamicObjectCollection) v);
                rows.addAll(((DynamicObjectCollection) v).getDynamicObjectType().samples());
            }
        }
        return rows;
    }

    /** The object holding an entry's rows: the header, or for a sub-entry the current row of its entry. */
    private DynamicObject owner(String entry) {
        String parent = entryOf(entry);
        DynamicObject row = parent == null ? null : row(parent, currentRows.containsKey(parent) ? currentRows.get(parent) : 0);
        return row != null ? row : data;
    }

    /** Whether the form holds any entry (else every field is a header field, whatever row is named). */
    private boolean hasEntries() {
        for (Object v : data.values().values()) {
            if (v instanceof DynamicObjectCollection) {
                return true;
            }
        }
        return false;
    }

    private String entryFor(String field) {
        String entry = entryOf(field);
        if (entry == null) {
            entry = lastEntry;
        }
        if (entry == null) {
            for (Map.Entry<String, Object> e : data.values().entrySet()) {
                if (e.getValue() instanceof DynamicObjectCollection) {
                    entry = e.getKey();
                }
            }
        }
        if (entry == null) {
            throw new IllegalArgumentException("no entry holds field " + field + " of " + entity);
        }
        return entry;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entry) {
        lastEntry = entry;
        return rows(entry);
    }

    private DynamicObjectCollection rows(String entry) {
        return owner(entry).getDynamicObjectCollection(entry);
    }

    private DynamicObject row(String entry, int row) {
        DynamicObjectCollection rows = rows(entry);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public DynamicObject getEntryRowEntity(String entry, int row) {
        DynamicObjectCollection rows = getEntryEntity(entry);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public int getEntryRowCount(String entry) {
        return getEntryEntity(entry).size();
    }

    @Override
    public int createNewEntryRow(String entry) {
        DynamicObjectCollection rows = getEntryEntity(entry);
        DynamicObject row = rows.addNew();
        int index = rows.size() - 1;
        currentRows.put(entry, index);
        changed = true;
        view.firePlugins(p -> p.afterAddRow(new AfterAddRowEventArgs(this, entryProp(entry),
                new RowDataEntity[] {new RowDataEntity(index, row)})));
        return index;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entry, int count) {
        int[] rows = new int[count];
        for (int i = 0; i < count; i++) {
            rows[i] = createNewEntryRow(entry);
        }
        return rows;
    }

    @Override
    public void deleteEntryRow(String entry, int row) {
        deleteEntryRows(entry, new int[] {row});
    }

    @Override
    public void deleteEntryRows(String entry, int[] rows) {
        DynamicObjectCollection coll = getEntryEntity(entry);
        if (rows.length == 0) {
            return;
        }
        BeforeDeleteRowEventArgs before = new BeforeDeleteRowEventArgs(this, entryProp(entry), rows.clone());
        view.firePlugins(p -> p.beforeDeleteRow(before));
        if (before.isCancel()) {
            return;
        }
        List<DynamicObject> gone = new ArrayList<>();
        for (int r : rows) {
            if (r >= 0 && r < coll.size()) {
                gone.add(coll.get(r));
            }
        }
        coll.removeAll(gone);
        renumber(coll);
        currentRows.put(entry, coll.isEmpty() ? -1 : Math.min(rows.length == 0 ? 0 : rows[0], coll.size() - 1));
        changed = true;
        view.firePlugins(p -> p.afterDeleteRow(new AfterDeleteRowEventArgs(this, entryProp(entry), rows.clone())));
    }

    @Override
    public void deleteEntryData(String entry) {
        DynamicObjectCollection coll = getEntryEntity(entry);
        if (coll.isEmpty()) {
            return;
        }
        // the entry gets a new, empty row collection: a collection read before keeps its rows
        DynamicObject owner = owner(entry);
        owner.set(entry, new DynamicObjectCollection(coll.getDynamicObjectType(), owner));
        currentRows.put(entry, -1);
        changed = true;
        view.firePlugins(p -> p.afterDeleteEntry(new AfterDeleteEntryEventArgs(this, entryProp(entry))));
    }

    private static void renumber(DynamicObjectCollection coll) {
        for (int i = 0; i < coll.size(); i++) {
            coll.get(i).set("seq", i + 1);
        }
    }

    private EntryProp entryProp(String entry) {
        IDataEntityProperty p = getProperty(entry);
        if (p instanceof EntryProp) {
            return (EntryProp) p;
        }
        EntryProp e = (EntryProp) FieldProp.of("entry", entry);
        e.setItemType(rows(entry).getDynamicObjectType());
        return e;
    }

    @Override
    public int getEntryCurrentRowIndex(String entry) {
        Integer row = currentRows.get(entry);
        if (row != null) {
            return row;
        }
        return getEntryEntity(entry).isEmpty() ? -1 : 0;
    }

    @Override
    public void setEntryCurrentRowIndex(String entry, int row) {
        lastEntry = entry;
        currentRows.put(entry, row);
    }

    // ---------------------------------------------------------------- values

    /** A blank field name is no field of the form: the host's unknown-field error. */
    private void known(String field) {
        if (field == null || field.trim().isEmpty()) {
            throw FieldProp.unknownField(entity, field);
        }
    }

    @Override
    public Object getValue(String field) {
        known(field);
        if ("id".equals(field) || data.values().containsKey(field) || isEntry(field)) {
            return data.get(field);
        }
        String entry = entryOf(field);
        if (entry != null) {
            return getValue(field, getEntryCurrentRowIndex(entry));
        }
        return data.get(field);
    }

    @Override
    public Object getValue(String field, int row) {
        known(field);
        if (row < 0 || (entryOf(field) == null && (data.values().containsKey(field) || !hasEntries()))) {
            return getValue(field);
        }
        DynamicObject r = getEntryRowEntity(entryFor(field), row);
        return r == null ? null : r.get(field);
    }

    @Override
    public void setValue(String field, Object value) {
        known(field);
        String entry = data.values().containsKey(field) ? null : entryOf(field);
        if (entry != null) {
            setValue(field, value, getEntryCurrentRowIndex(entry));
        } else {
            set(field, value, data, -1);
        }
    }

    @Override
    public void setValue(String field, Object value, int row) {
        known(field);
        if (row < 0 || ((data.values().containsKey(field) || !hasEntries()) && entryOf(field) == null)) {
            set(field, value, data, -1);
            return;
        }
        String entry = entryFor(field);
        DynamicObject r = getEntryRowEntity(entry, row);
        if (r == null && entryOf(field) == null) {
            // no entry knows the field and the entry guessed has no such row: a header field named with a row
            set(field, value, data, -1);
            return;
        }
        if (r == null) {
            throw new IndexOutOfBoundsException("row " + row + " of entry " + entry + " (" + getEntryEntity(entry).size() + " rows)");
        }
        set(field, value, r, row);
    }

    private void set(String field, Object value, DynamicObject target, int row) {
        Object old = target.get(field);
        Object v = toStored(field, value, old, row >= 0 ? entryFor(field) : null);
        if (same(old, v) && target.values().containsKey(field)) {
            return;
        }
        target.set(field, v);
        changed = true;
        Out.print("value", field + (row >= 0 ? "[" + row + "]" : "") + " = " + show(v));
        if (init == 0) {
            ChangeData change = new ChangeData(target, row < 0 ? 0 : row, old, v);
            PropertyChangedArgs args = new PropertyChangedArgs(this, getProperty(field), new ChangeData[] {change});
            String worked = lastEntry;
            view.firePlugins(p -> p.propertyChanged(args));
            if (row >= 0) {
                lastEntry = worked; // a plug-in writing rows of an entry goes on with that entry after the event
            }
        }
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof BigDecimal && b instanceof BigDecimal) {
            return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
        }
        if (a instanceof DynamicObject && b instanceof DynamicObject) {
            return a == b || Objects.equals(((DynamicObject) a).getPkValue(), ((DynamicObject) b).getPkValue())
                    && ((DynamicObject) a).getDynamicObjectType().getName().equals(((DynamicObject) b).getDynamicObjectType().getName());
        }
        return Objects.equals(a, b);
    }

    /** An id set into a base data field becomes the stored object (see the class comment). */
    private Object toStored(String field, Object value, Object old, String entry) {
        if (value == null || value instanceof DynamicObject || value instanceof DynamicObjectCollection) {
            return value;
        }
        if (value instanceof Long && getProperty(field) instanceof kd.bos.entity.property.IntegerProp) {
            return ((Long) value).intValue(); // an integer field ("$meta" type integer) holds an Integer
        }
        if (value instanceof String && getProperty(field) != null && (getProperty(field).getClass() == kd.bos.entity.property.DateProp.class
                || getProperty(field).getClass() == kd.bos.entity.property.DateTimeProp.class) && DynamicObject.toDate(value) != null) {
            return DynamicObject.toDate(value); // a date field ("$meta" type date) set with a "yyyy-MM-dd" text holds the date
        }
        if (value instanceof Number && !(value instanceof BigDecimal) && getProperty(field) != null
                && (getProperty(field).getClass() == kd.bos.entity.property.DecimalProp.class
                || getProperty(field).getClass() == kd.bos.entity.property.AmountProp.class)) {
            return new BigDecimal(value.toString()); // a decimal field ("$meta" type decimal) set with a whole number holds a BigDecimal
        }
        if (value instanceof String && getProperty(field) instanceof kd.bos.entity.property.MuliLangTextProp) {
            return new kd.bos.dataentity.entity.OrmLocaleValue((String) value); // a multi-language field holds its text per language
        }
        if (value instanceof Number && getProperty(field) != null && getProperty(field).getClass() == kd.bos.entity.property.TextProp.class) {
            return value.toString(); // a text field ("$meta" type text) keeps a number set into it as text
        }
        if (value instanceof Object[] || value instanceof java.util.Collection) {
            return multi(field, value instanceof Object[] ? Arrays.asList((Object[]) value) : (java.util.Collection<?>) value,
                    basedataEntity(field, old, entry));
        }
        if (!(value instanceof Number || value instanceof String)) {
            return value;
        }
        String ref = basedataEntity(field, old, entry);
        if (ref == null) {
            return value;
        }
        if (value instanceof String && ((String) value).isEmpty() || value instanceof Number && ((Number) value).longValue() == 0L) {
            return null;
        }
        DynamicObject obj = Store.get(ref, value);
        return obj != null ? obj : value;
    }

    /**
     * The value of a multi-select base data field: one row per object, its fbasedataid the stored object (an id is looked
     * up in the field's entity, else in the whole store).
     */
    public static MulBasedataDynamicObjectCollection multi(String field, java.util.Collection<?> values, String ref) {
        DynamicObjectType rowType = new DynamicObjectType(field);
        // a row's properties in the host's order: its pk, the base data object (index 1), the object's id
        rowType.registerSimpleProperty(kd.bos.entity.property.FieldProp.of("long", "id"));
        rowType.registerSimpleProperty(kd.bos.entity.property.FieldProp.of("basedata", "fbasedataid"));
        rowType.registerSimpleProperty(kd.bos.entity.property.FieldProp.of("long", "fbasedataid_id"));
        MulBasedataDynamicObjectCollection rows = new MulBasedataDynamicObjectCollection(rowType, null);
        for (Object v : values) {
            DynamicObject obj = v instanceof DynamicObject ? (DynamicObject) v : find(ref, v);
            DynamicObject row = rows.addNew();
            row.set("fbasedataid", obj);
            row.set("fbasedataid_id", obj != null ? obj.getPkValue() : Store.key(v));
        }
        return rows;
    }

    /** A stored object by id: in the named entity, else in any entity of the store. */
    public static DynamicObject find(String entity, Object id) {
        if (entity != null) {
            return Store.get(entity, id);
        }
        for (String e : Store.entities()) {
            DynamicObject o = Store.get(e, id);
            if (o != null) {
                return o;
            }
        }
        return null;
    }

    private String basedataEntity(String field, Object old, String entry) {
        if (basedata.containsKey(field)) {
            return basedata.get(field);
        }
        if (old instanceof DynamicObject) {
            return ((DynamicObject) old).getDynamicObjectType().getName();
        }
        if (old instanceof DynamicObjectCollection && !((DynamicObjectCollection) old).isEmpty()
                && ((DynamicObjectCollection) old).get(0).get("fbasedataid") instanceof DynamicObject) {
            return ((DynamicObjectCollection) old).get(0).getDynamicObject("fbasedataid").getDynamicObjectType().getName();
        }
        for (DynamicObject stored : Store.all(entity)) {
            if (entry == null) {
                if (stored.values().get(field) instanceof DynamicObject) {
                    return ((DynamicObject) stored.values().get(field)).getDynamicObjectType().getName();
                }
            } else if (stored.values().get(entry) instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) stored.values().get(entry)) {
                    if (row.values().get(field) instanceof DynamicObject) {
                        return ((DynamicObject) row.values().get(field)).getDynamicObjectType().getName();
                    }
                }
            }
        }
        return null;
    }

    /** A value as the runner prints it: a stored object as entity#id(number or name). */
    public static String show(Object v) {
        if (v instanceof MulBasedataDynamicObjectCollection) {
            List<String> objs = new ArrayList<>();
            for (DynamicObject row : (MulBasedataDynamicObjectCollection) v) {
                objs.add(row.get("fbasedataid") != null ? show(row.get("fbasedataid")) : String.valueOf(row.get("fbasedataid_id")));
            }
            return objs.toString();
        }
        if (v instanceof DynamicObject) {
            DynamicObject o = (DynamicObject) v;
            Object label = o.values().get("number") != null ? o.values().get("number") : o.values().get("name");
            return o.getDynamicObjectType().getName() + "#" + o.getPkValue() + (label != null ? "(" + Out.fmt(label) + ")" : "");
        }
        return Out.fmt(v);
    }

    @Override
    public void updateCache() {
    }

    @Override
    public void beginInit() {
        init++;
    }

    @Override
    public void endInit() {
        if (init > 0) {
            init--;
        }
    }

    @Override
    public boolean isDataChanged() {
        return changed;
    }

    @Override
    public void setDataChanged(boolean changed) {
        this.changed = changed;
    }
}
