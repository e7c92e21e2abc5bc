// Stand-in of the host platform: the runner of form steps (open set click item do f7 hyperlink rowclick closed confirm) on the current form.
package standin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.AnyControl;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeF7ViewDetailEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormModel;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;

public final class FormSteps {
    private static FormView current;

    private FormSteps() {
    }

    /** The form the last open step opened (a list view for a list). */
    public static FormView current() {
        return current;
    }

    public static void setCurrent(FormView view) {
        current = view;
    }

    public static void run(String kind, JSONObject step) throws Exception {
        if ("open".equals(kind)) {
            open(step);
            return;
        }
        if ("confirm".equals(kind) && Operations.answer(step.getString("confirm"), !step.containsKey("result") || "Yes".equals(step.getString("result")))) {
            return; // the confirm box of an operation whose validators warned
        }
        if (current == null) {
            throw new IllegalStateException("step " + kind + " needs an open form");
        }
        if (step.containsKey("billlist") && !(current instanceof ListView)) {
            selectInList(step);
        }
        switch (kind) {
            case "set":
                set(step);
                break;
            case "click":
                if (step.containsKey("opera")) {
                    opera(step);
                    break;
                }
                click(step.getString("click"));
                break;
            case "item":
                item(step);
                break;
            case "do":
                if ("deleteentry".equals(step.getString("do"))) {
                    // {"do": "deleteentry", "entry": E, "row": R}: the entry grid's delete-row button on row R (the current row when
                    // none): the row is selected, then the form operation deleteentry runs (beforeDoOperation, a cancel keeps the row;
                    // the row deleted: beforeDeleteRow, afterDeleteRow; afterDoOperation)
                    String entry = step.getString("entry");
                    if (entry == null) {
                        throw new IllegalArgumentException("deleteentry needs \"entry\": the grid whose delete-row button is clicked");
                    }
                    FormModel model = current.getFormModel();
                    int row = step.containsKey("row") ? step.getIntValue("row") : model.getEntryCurrentRowIndex(entry);
                    model.setEntryCurrentRowIndex(entry, row);
                    ((kd.bos.form.control.EntryGrid) current.getControl(entry)).selectRows(row);
                    Out.print("do", "deleteentry row " + row + " of " + entry);
                    current.deleteEntry(entry);
                    break;
                }
                if (step.containsKey("entry")) {
                    // {"do": "newentry", "entry": E}: the entry grid's add-row button
                    Out.print("do", step.getString("do") + " row " + current.getFormModel().createNewEntryRow(step.getString("entry"))
                            + " of " + step.getString("entry"));
                    break;
                }
                current.invokeOperation(step.getString("do"));
                break;
            case "f7":
                f7(step);
                break;
            case "hyperlink":
                if (current instanceof ListView) {
                    ListSteps.run(kind, step, (ListView) current);
                } else {
                    hyperlink(step);
                }
                break;
            case "rowclick":
                if (current instanceof ListView) {
                    ListSteps.run(kind, step, (ListView) current);
                } else {
                    rowclick(step);
                }
                break;
            case "closed":
                FormShowParameter child = current.takeShownFor(step.getString("closed"));
                current.fireClosed(step.getString("closed"), child == null || child instanceof ListShowParameter
                        ? returnData(step.get("data"), step.getString("entity")) : plainData(step.get("data")));
                break;
            case "confirm":
                current.fireConfirm(step.getString("confirm"),
                        MessageBoxResult.valueOf(step.containsKey("result") ? step.getString("result") : "Yes"));
                break;
            default:
                throw new IllegalArgumentException("unknown form step " + kind);
        }
    }

    // ------------------------------------------------------------------ open

    /**
     * Opens a form: {"open": F, "plugins": [...], "opPlugins": [...], "pk": N, "params": {...}, "status": "VIEW",
     * "values": {field: default value of a new object}, "controls": {key: control class}, "basedata": {field: entity},
     * "billlist": KEY, "listEntity": E (the entity the form's list control lists), "entityOpPlugins": {entity: [classes]}}.
     */
    public static FormView open(JSONObject step) throws Exception {
        if (step.getBooleanValue("list")) {
            current = ListSteps.open(step);
            return current;
        }
        String formId = step.getString("open");
        FormView view = new FormView(formId);
        // a form the current form showed (a handler's showForm, a list's bill) is that form: its parameter, the current form its parent
        FormShowParameter shown = current == null ? null : current.takeShown(formId);
        Object pk = step.containsKey("pk") || !(shown instanceof BaseShowParameter) ? step.get("pk") : ((BaseShowParameter) shown).getPkId();
        FormShowParameter parameter = shown != null ? shown : new BillShowParameter();
        if (parameter instanceof BaseShowParameter) {
            ((BaseShowParameter) parameter).setPkId(pk);
        }
        if (shown == null || step.containsKey("status")) {
            parameter.setStatus(step.containsKey("status") ? OperationStatus.valueOf(step.getString("status"))
                    : pk != null ? OperationStatus.EDIT : OperationStatus.ADDNEW);
        }
        if (shown != null) {
            view.setParentView(current);
        }
        boolean copy = pk != null && parameter.getStatus() == OperationStatus.ADDNEW; // a new bill with a pk: a copy of that bill
        JSONObject params = step.getJSONObject("params");
        if (params != null) {
            for (String k : params.keySet()) {
                // a list param reaches the opened form as the host's JSON array (a List too)
                parameter.setCustomParam(k, params.get(k) instanceof JSONArray
                        ? new JSONArray((List<Object>) plain(params.get(k))) : plain(params.get(k)));
            }
        }
        view.setFormShowParameter(parameter);
        JSONObject controls = step.getJSONObject("controls");
        if (controls != null) {
            for (String k : controls.keySet()) {
                view.getControlClasses().put(k, controls.getString(k));
            }
        }
        if (step.containsKey("billlist") && step.containsKey("listEntity")
                && view.getControl(step.getString("billlist")) instanceof kd.bos.list.BillList) {
            ((kd.bos.list.BillList) view.getControl(step.getString("billlist"))).setEntityId(step.getString("listEntity"));
        }
        JSONObject basedata = step.getJSONObject("basedata");
        if (basedata != null) {
            for (String k : basedata.keySet()) {
                view.getFormModel().basedataEntities().put(k, basedata.getString(k));
            }
        }
        view.getOpPlugins().addAll(instances(step.getJSONArray("opPlugins")));
        JSONObject entityOps = step.getJSONObject("entityOpPlugins");
        for (String e : entityOps == null ? new JSONObject().keySet() : entityOps.keySet()) {
            // {entity: [classes]}: the operation plug-ins other entities have, for operations the form's code runs on them
            Operations.register(e, entityOps.getJSONArray(e).toJavaList(String.class));
        }
        for (Object p : instances(step.getJSONArray("plugins"))) {
            view.addPlugin((AbstractFormPlugin) p);
        }
        if (pk != null) {
            DynamicObject stored = Store.get(formId, pk);
            if (stored == null) {
                throw new IllegalArgumentException("no stored " + formId + " #" + pk);
            }
            view.setData(copy ? copied(stored) : FormView.copy(stored));
        }
        current = view;
        open(view, pk != null && !copy, copy, step.getJSONObject("values"));
        return view;
    }

    /** {"do": "copy"} on a form: a new page of the form and its plug-ins holding a copy of the form's bill. */
    public static void copy(FormView from, DynamicObject data) {
        FormView view = new FormView(from.getFormId());
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(from.getFormId());
        parameter.setPkId(data.getPkValue());
        view.setFormShowParameter(parameter);
        view.getControlClasses().putAll(from.getControlClasses());
        view.getFormModel().basedataEntities().putAll(from.getFormModel().basedataEntities());
        try {
            for (Object p : from.getOpPlugins()) {
                view.getOpPlugins().add(p.getClass().getDeclaredConstructor().newInstance());
            }
            for (AbstractFormPlugin p : from.getPlugins()) {
                view.addPlugin(p.getClass().getDeclaredConstructor().newInstance());
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        view.setData(copied(data));
        current = view;
        open(view, false, true, null);
    }

    /** The host's copy of a bill: its values and entry rows, with the id and number cleared and the status, creator and time of a new bill. */
    static DynamicObject copied(DynamicObject src) {
        DynamicObject o = FormView.copy(src);
        defaults(o);
        if (src.values().get("org") != null) {
            o.set("org", src.get("org"));
        }
        o.set("id", 0L);
        o.set("billno", null);
        newRows(o);
        return o;
    }

    private static void newRows(DynamicObject o) {
        for (Object v : o.values().values()) {
            for (DynamicObject row : v instanceof DynamicObjectCollection ? (DynamicObjectCollection) v : new ArrayList<DynamicObject>()) {
                if (!row.values().containsKey("fbasedataid")) {
                    row.values().remove("id"); // a new row, as the grid adds one
                }
                newRows(row);
            }
        }
    }

    public static void open(FormView view, boolean loaded, JSONObject values) {
        open(view, loaded, false, values);
    }

    /** The events of opening a form, in the host's order (a copied bill: afterCopyData in place of the new data events). */
    public static void open(FormView view, boolean loaded, boolean copy, JSONObject values) {
        EventObject e = new EventObject(view);
        view.firePlugins(p -> p.initialize());
        view.firePlugins(p -> p.registerListener(e));
        PreOpenFormEventArgs pre = new PreOpenFormEventArgs(view.getFormShowParameter());
        view.firePlugins(p -> p.preOpenForm(pre));
        if (pre.isCancel()) {
            Out.print("open", view.getFormId() + " cancelled" + (pre.getCancelMessage() != null ? ": " + pre.getCancelMessage() : ""));
            return;
        }
        // the form's design is loaded: the plug-ins add controls of their own to it, before the data is made and bound
        LoadCustomControlMetasArgs metas = new LoadCustomControlMetasArgs(view);
        view.firePlugins(p -> p.loadCustomControlMetas(metas));
        for (Map<String, Object> item : metas.getItems()) {
            List<Object> keys = new ArrayList<>();
            for (Object c : item.get("items") instanceof List ? (List<?>) item.get("items") : new ArrayList<>()) {
                keys.add(c instanceof Map ? ((Map<?, ?>) c).get("key") : c);
            }
            Out.print("custom", item.get("id") + " items " + keys);
        }
        if (loaded) {
            Out.print("open", view.getFormId() + " #" + view.getModel().getDataEntity().getPkValue());
            view.firePlugins(p -> p.afterLoadData(e));
        } else if (copy) {
            Out.print("open", view.getFormId() + " (copy of #" + ((BaseShowParameter) view.getFormShowParameter()).getPkId() + ")");
            view.firePlugins(p -> p.afterCopyData(e));
        } else {
            BizDataEventArgs biz = new BizDataEventArgs(view);
            view.firePlugins(p -> p.createNewData(biz));
            if (biz.getDataEntity() instanceof DynamicObject) {
                view.setData((DynamicObject) biz.getDataEntity());
            }
            DynamicObject data = view.getModel().getDataEntity();
            if (!(biz.getDataEntity() instanceof DynamicObject)) {
                defaults(data);
            }
            if (values != null) {
                for (String k : values.keySet()) {
                    data.set(k, value(data, k, values.get(k)));
                }
                integers(data, view.getFormId());
            }
            Out.print("open", view.getFormId() + " (new)");
            view.firePlugins(p -> p.afterCreateNewData(e));
        }
        view.firePlugins(p -> p.beforeBindData(e));
        view.firePlugins(p -> p.afterBindData(e));
        for (AbstractFormPlugin p : view.getPlugins()) {
            if (p instanceof kd.bos.entity.qing.IQingDataProvider) {
                qing(view, (kd.bos.entity.qing.IQingDataProvider) p);
            }
        }
    }

    /**
     * {"import": FORM_PLUGIN, "entity": E, "plugins": [more form plug-ins], "rows": [{field: value}]}: a bill import
     * through the bill's form plug-ins: initImportData with all source rows; per row a new bill of E whose model holds
     * the row, beforeImportData, the (possibly changed) source row written to the bill, afterImportData, the bill saved.
     */
    public static void formImport(JSONObject step) throws Exception {
        String entity = step.getString("entity");
        JSONArray classes = new JSONArray();
        classes.add(step.getString("import"));
        if (step.getJSONArray("plugins") != null) {
            classes.addAll(step.getJSONArray("plugins"));
        }
        List<Map<String, Object>> source = new ArrayList<>();
        JSONArray rows = step.getJSONArray("rows");
        for (int i = 0; rows != null && i < rows.size(); i++) {
            @SuppressWarnings("unchecked")
            Map<String, Object> m = (Map<String, Object>) plain(rows.getJSONObject(i));
            source.add(m);
        }
        List<Object> plugins = instances(classes);
        FormView view = new FormView(entity);
        for (Object p : plugins) {
            view.addPlugin((AbstractFormPlugin) p);
        }
        JSONObject basedata = step.getJSONObject("basedata");
        for (String k : basedata == null ? new JSONObject().keySet() : basedata.keySet()) {
            view.getFormModel().basedataEntities().put(k, basedata.getString(k));
        }
        InitImportDataEventArgs init = new InitImportDataEventArgs(view, source);
        view.firePlugins(p -> p.initImportData(init));
        for (int i = 0; i < source.size(); i++) {
            Map<String, Object> src = source.get(i);
            DynamicObject bill = new DynamicObject(new DynamicObjectType(entity));
            defaults(bill);
            view.setData(bill);
            FormModel model = view.getFormModel();
            model.beginInit();
            for (Map.Entry<String, Object> e : src.entrySet()) {
                model.setValue(e.getKey(), basedata(model, e.getKey(), e.getValue()));
            }
            model.endInit();
            BeforeImportDataEventArgs before = new BeforeImportDataEventArgs(view, src);
            view.firePlugins(p -> p.beforeImportData(before));
            if (before.isCancel()) {
                Out.print("import", "row " + (i + 1) + " skipped" + cancelText(before));
                continue;
            }
            model.beginInit();
            for (Map.Entry<String, Object> e : src.entrySet()) {
                model.setValue(e.getKey(), basedata(model, e.getKey(), e.getValue()));
            }
            model.endInit();
            ImportDataEventArgs after = new ImportDataEventArgs(view, src);
            view.firePlugins(p -> p.afterImportData(after));
            if (after.isCancel()) {
                Out.print("import", "row " + (i + 1) + " cancelled" + cancelText(after));
                continue;
            }
            Operations.save(entity, bill);
            Out.print("import", "row " + (i + 1) + " new " + entity + " #" + bill.getPkValue() + " " + Out.fmt(bill));
        }
    }

    /** What the import shows of a refused row: its cancel message, else the messages the plug-in set per row. */
    static String cancelText(ImportDataEventArgs e) {
        if (e.getCancelMessage() != null) {
            return ": " + e.getCancelMessage();
        }
        List<String> all = new ArrayList<>();
        for (List<String> m : e.getCancelMessages().values()) {
            all.addAll(m);
        }
        return all.isEmpty() ? "" : ": " + String.join("; ", all);
    }

    /**
     * A base data value of an import row ({"number": N} or {"id": ID}, as the plug-ins read it) as the stored object of
     * the field's entity (the step's "basedata"): by its id, else its number; null when none is stored.
     */
    static Object basedata(FormModel model, String field, Object v) {
        if (!(v instanceof Map)) {
            return v;
        }
        Map<?, ?> m = (Map<?, ?>) v;
        String base = model.basedataEntities().get(field);
        DynamicObject o = m.get("id") != null ? find(base, m.get("id")) : null;
        if (o == null && base != null && m.get("number") != null) {
            List<DynamicObject> found = Query.load(base, new QFilter[] {new QFilter("number", "=", m.get("number"))});
            o = found.isEmpty() ? null : found.get(0);
        }
        return o;
    }

    /** The form's light-analysis panel asks its data provider for the columns, then for pages of rows until a page is empty. */
    public static void qing(FormView view, kd.bos.entity.qing.IQingDataProvider provider) {
        String pageId = view.getPageId();
        kd.bos.entity.qing.QingMeta meta = provider.getMeta(pageId);
        List<String> columns = new ArrayList<>();
        for (kd.bos.entity.qing.Field f : meta.getColumns()) {
            columns.add(f.getEntity() + "." + f.getKey());
        }
        Out.print("qing", "columns " + columns);
        int start = 0;
        for (int page = 0; page < 100; page++) {
            kd.bos.entity.qing.QingData data = provider.getData(pageId, start, 1000);
            if (data == null || data.getRows().isEmpty()) {
                break;
            }
            for (Object[] row : data.getRows()) {
                Map<String, Object> r = new java.util.TreeMap<>();
                for (Map.Entry<String, Integer> c : data.getDataindex().entrySet()) {
                    r.put(c.getValue() + ":" + c.getKey(), row[c.getValue()]);
                }
                Out.print("qing", "row " + r);
            }
            start += data.getRows().size();
        }
        Out.print("qing", start + " rows");
    }

    /** Whole numbers of the fields "$meta" types as integer (header and entry rows) held as Integer, as the host holds them. */
    static void integers(DynamicObject data, String entity) {
        for (Map.Entry<String, Object> e : data.values().entrySet()) {
            if (e.getValue() instanceof Long
                    && kd.bos.entity.property.FieldProp.described(entity, e.getKey()) instanceof kd.bos.entity.property.IntegerProp) {
                e.setValue(((Long) e.getValue()).intValue());
            } else if (e.getValue() instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) e.getValue()) {
                    integers(row, entity);
                }
            }
        }
    }

    /**
     * The host's defaults of a new bill: creator (the logged-in user), billstatus A, createtime now, org (the user's org),
     * and the "default" of each "$meta" row of its entity.
     */
    static void defaults(DynamicObject data) {
        DynamicObject user = Store.get("bos_user", Session.userId);
        if (user == null) {
            user = new DynamicObject(new DynamicObjectType("bos_user"));
            user.set("id", Session.userId);
            user.set("name", Session.userName);
        }
        data.set("creator", user);
        data.set("billstatus", "A");
        data.set("createtime", new java.util.Date());
        DynamicObject org = Store.get("bos_org", Session.orgId);
        if (org != null) {
            data.set("org", org);
        }
        for (DynamicObject m : kd.bos.entity.property.FieldProp.metaRows(data.getDynamicObjectType().getName())) {
            if (m.get("default") != null) {
                data.set(m.getString("field"), m.get("default"));
            }
        }
    }

    /** Instances of the named classes (no-argument constructors). */
    public static List<Object> instances(JSONArray classNames) throws Exception {
        List<Object> list = new ArrayList<>();
        for (int i = 0; classNames != null && i < classNames.size(); i++) {
            list.add(Class.forName(classNames.getString(i)).getDeclaredConstructor().newInstance());
        }
        return list;
    }

    // ------------------------------------------------------------------ values

    /**
     * A script value as the form keeps it: {"$entity": E, "id": N} is stored object N of E; another object a nested
     * object; an array of objects entry rows; numbers and dates as the seed reads them.
     */
    public static Object value(DynamicObject owner, String name, Object v) {
        if (v instanceof JSONObject) {
            JSONObject j = (JSONObject) v;
            if (j.containsKey("$entity")) {
                DynamicObject o = Store.get(j.getString("$entity"), j.get("id"));
                if (o == null) {
                    o = new DynamicObject(new DynamicObjectType(j.getString("$entity")));
                    o.set("id", Store.key(j.get("id")));
                }
                return o;
            }
            DynamicObject nested = new DynamicObject(new DynamicObjectType(name));
            for (String k : j.keySet()) {
                nested.set(k, value(nested, k, j.get(k)));
            }
            return nested;
        }
        if (v instanceof JSONArray && !((JSONArray) v).isEmpty() && ((JSONArray) v).get(0) instanceof JSONObject) {
            DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType(name), owner);
            for (Object r : (JSONArray) v) {
                DynamicObject row = rows.addNew();
                JSONObject j = (JSONObject) r;
                for (String k : j.keySet()) {
                    row.set(k, value(row, k, j.get(k)));
                }
            }
            return rows;
        }
        return Host.value(owner, name, v);
    }

    /** JSON as plain Java maps and lists (a stored object for {"$entity": E, "id": N}). */
    public static Object plain(Object v) {
        if (v instanceof JSONObject) {
            JSONObject j = (JSONObject) v;
            if (j.containsKey("$entity")) {
                return value(null, "", j);
            }
            Map<String, Object> m = new LinkedHashMap<>();
            for (String k : j.keySet()) {
                m.put(k, plain(j.get(k)));
            }
            return m;
        }
        if (v instanceof JSONArray) {
            List<Object> l = new ArrayList<>();
            for (Object o : (JSONArray) v) {
                l.add(plain(o));
            }
            return l;
        }
        return v;
    }

    /** A stored object by id: in the named entity, else in any entity of the store. */
    public static DynamicObject find(String entity, Object id) {
        return FormModel.find(entity, id);
    }

    /** The data a form (not a list) returns as it is: an array is an Object[] (whole numbers as Long). */
    static Object plainData(Object data) {
        if (!(data instanceof JSONArray)) {
            return plain(data);
        }
        List<Object> out = new ArrayList<>();
        for (Object o : (JSONArray) data) {
            out.add(o instanceof Integer ? Long.valueOf((Integer) o) : plain(o));
        }
        return out.toArray();
    }

    /** The data of a closed list: an array is the selected rows (pks, or objects with pk/id, billNo, number, name). */
    static Object returnData(Object data, String entity) {
        if (!(data instanceof JSONArray)) {
            return plain(data);
        }
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (Object el : (JSONArray) data) {
            JSONObject j = el instanceof JSONObject ? (JSONObject) el : null;
            Object pk = j == null ? el : j.containsKey("pk") ? j.get("pk") : j.get("id");
            pk = pk instanceof Integer ? Long.valueOf(((Integer) pk).longValue()) : pk;
            DynamicObject stored = pk == null ? null : find(j != null && j.containsKey("entity") ? j.getString("entity") : entity, pk);
            ListSelectedRow row = stored != null ? ListSelectedRow.of(stored) : new ListSelectedRow(pk);
            row.setPrimaryKeyValue(pk);
            if (j != null) {
                if (j.containsKey("billNo")) {
                    row.setBillNo(j.getString("billNo"));
                }
                if (j.containsKey("number")) {
                    row.setNumber(j.getString("number"));
                }
                if (j.containsKey("name")) {
                    row.setName(j.getString("name"));
                }
                if (j.containsKey("entryPk")) {
                    Object entryPk = j.get("entryPk");
                    row.setEntryPrimaryKeyValue(entryPk instanceof Integer ? Long.valueOf(((Integer) entryPk).longValue()) : entryPk);
                }
            }
            rows.add(row);
        }
        return rows;
    }

    // ------------------------------------------------------------------ user actions

    /** {"set": FIELD, "value": V, "row": R, "entry": E}: the user types a value. */
    static void set(JSONObject step) {
        FormModel model = current.getFormModel();
        String field = step.getString("set");
        Object v = value(model.getDataEntity(), field, step.get("value"));
        if (step.containsKey("row")) {
            int row = step.getIntValue("row");
            String entry = step.containsKey("entry") ? step.getString("entry") : model.entryOf(field);
            if (entry != null) {
                model.setEntryCurrentRowIndex(entry, row);
            }
            model.setValue(field, v, row);
        } else {
            model.setValue(field, v);
        }
    }

    /**
     * "billlist": KEY, "selected": [pks], "listEntity": E on a step: the form's list control KEY lists entity E (as its
     * designer sets it) and the user first ticks these rows of it; "listFilter" and "orderBy": the user filters and sorts it.
     */
    static void selectInList(JSONObject step) {
        Control c = current.getControl(step.getString("billlist"));
        if (c instanceof kd.bos.list.BillList && step.containsKey("listEntity")) {
            ((kd.bos.list.BillList) c).setEntityId(step.getString("listEntity"));
        }
        JSONArray sel = step.getJSONArray("selected");
        if (c instanceof kd.bos.list.BillList && sel != null) {
            List<Object> pks = new ArrayList<>();
            for (Object o : sel) {
                pks.add(Store.key(o));
            }
            ((kd.bos.list.BillList) c).select(pks);
            Out.print("list", c.getKey() + " selected " + pks);
        }
        // "listFilter": [[FIELD, OPERATOR, VALUE], ...], "orderBy": TEXT: the user's conditions in the list's filter panel
        // and its column sort; the list lists again when it is next shown or refreshed
        if (c instanceof kd.bos.list.BillList && (step.containsKey("listFilter") || step.containsKey("orderBy"))) {
            kd.bos.entity.filter.FilterParameter p = new kd.bos.entity.filter.FilterParameter();
            for (int i = 0; step.getJSONArray("listFilter") != null && i < step.getJSONArray("listFilter").size(); i++) {
                JSONArray f = step.getJSONArray("listFilter").getJSONArray(i);
                p.getQFilters().add(new QFilter(f.getString(0), f.getString(1), plain(f.get(2))));
            }
            p.setOrderBy(step.getString("orderBy"));
            ((kd.bos.list.BillList) c).setFilterParameter(p);
        }
    }

    static void click(String key) {
        Control c = current.getControl(key);
        if (c.getClickListeners().isEmpty()) {
            Out.print("click", key + ": no plug-in listens to it");
        }
        c.click();
    }

    /**
     * {"click": PANEL, "opera": KEY, "name": FILE}: an operation button of an attachment panel on the attachment of that
     * name (the panel's first attachment when none is named).
     */
    static void opera(JSONObject step) {
        AnyControl panel = (AnyControl) current.getControl(step.getString("click"));
        Map<String, Object> info = null;
        for (Map<String, Object> a : panel.getAttachmentData()) {
            if (info == null && (!step.containsKey("name") || step.getString("name").equals(a.get("name")))) {
                info = a;
            }
        }
        if (info == null) {
            throw new IllegalArgumentException("no attachment " + step.getString("name") + " in " + step.getString("click"));
        }
        kd.bos.form.control.events.AttachmentOperaClickEvent e = new kd.bos.form.control.events.AttachmentOperaClickEvent(panel,
                step.getString("opera"), info);
        for (kd.bos.form.control.events.AttachmentOperaClickListener l : new ArrayList<>(panel.getOperaClickListeners())) {
            l.attachmentOperaClick(e);
        }
        if ("download".equals(step.getString("opera"))) {
            // the file goes to the user, then the panel's download listeners hear of it
            current.download(String.valueOf(info.get("url")));
            kd.bos.form.control.events.AttachmentDownLoadEvent done = new kd.bos.form.control.events.AttachmentDownLoadEvent(panel, info);
            for (kd.bos.form.control.events.AttachmentDownloadListener l : new ArrayList<>(panel.getDownloadListeners())) {
                l.attachmentAfterDownload(done);
            }
        }
    }

    /** {"item": KEY, "toolbar": BAR}: the listeners of the toolbar (every plug-in when none listens to it). */
    static void item(JSONObject step) {
        String itemKey = step.getString("item");
        String bar = step.getString("toolbar");
        JSONObject chosen = step.getJSONObject("select");
        for (String k : chosen == null ? new java.util.HashSet<String>() : chosen.keySet()) {
            // {"select": {TRANSFERCONTAINER: [ids]}}: the items the user has moved to the chosen side first
            ((AnyControl) current.getControl(k)).setSelected(chosen.getJSONArray(k));
        }
        List<ItemClickListener> listeners = new ArrayList<>();
        Object source = current;
        if (bar != null) {
            Control c = current.getControl(bar);
            source = c;
            if (c instanceof AnyControl) {
                listeners.addAll(((AnyControl) c).getItemClickListeners());
            }
        }
        if (listeners.isEmpty()) {
            listeners.addAll(current.getPlugins());
        }
        BeforeItemClickEvent before = new BeforeItemClickEvent(source, itemKey, step.getString("operation"));
        for (ItemClickListener l : listeners) {
            l.beforeItemClick(before);
        }
        if (before.isCancel()) {
            Out.print("item", itemKey + " cancelled");
            return;
        }
        ItemClickEvent event = new ItemClickEvent(source, itemKey, step.getString("operation"));
        for (ItemClickListener l : listeners) {
            l.itemClick(event);
        }
    }

    /** {"f7": FIELD, "value": ID or [IDs], "row": R, "entity": E}: picks stored objects in a base data field ("detail": true: its view-detail link). */
    static void f7(JSONObject step) {
        FormModel model = current.getFormModel();
        String field = step.getString("f7");
        int row = step.containsKey("row") ? step.getIntValue("row") : -1;
        String entry = step.containsKey("entry") ? step.getString("entry") : model.entryOf(field);
        if (row >= 0 && entry != null) {
            model.setEntryCurrentRowIndex(entry, row);
        }
        String entity = step.getString("entity");
        if (entity == null) {
            entity = model.basedataEntities().get(field);
        }
        Object old = row >= 0 ? model.getValue(field, row) : model.getValue(field);
        if (entity == null && old instanceof DynamicObject) {
            entity = ((DynamicObject) old).getDynamicObjectType().getName();
        }
        Control c = current.getControl(field);
        AnyControl edit = c instanceof AnyControl ? (AnyControl) c : null;
        if (step.getBooleanValue("detail")) {
            // {"f7": FIELD, "detail": true}: the field's "view detail" link: its listeners, then (unless cancelled) the value's form
            Object pk = old instanceof DynamicObject ? ((DynamicObject) old).getPkValue() : null;
            BeforeF7ViewDetailEvent view = new BeforeF7ViewDetailEvent(c, pk);
            for (Consumer<BeforeF7ViewDetailEvent> l : edit == null ? new ArrayList<Consumer<BeforeF7ViewDetailEvent>>() : new ArrayList<>(edit.getViewDetailListeners())) {
                l.accept(view);
            }
            if (!view.isCancel() && pk != null) {
                BillShowParameter detail = new BillShowParameter();
                detail.setFormId(entity);
                detail.setPkId(pk);
                detail.setStatus(OperationStatus.VIEW);
                current.showForm(detail);
            }
            return;
        }
        BeforeF7SelectEvent before = new BeforeF7SelectEvent(c, model.getProperty(field), row,
                ShowFormHelper.createShowListForm(entity, step.get("value") instanceof JSONArray));
        if (edit != null) {
            for (BeforeF7SelectListener l : new ArrayList<>(edit.getBeforeF7SelectListeners())) {
                l.beforeF7Select(before);
            }
        }
        if (before.isCancel()) {
            Out.print("f7", field + " cancelled" + (before.getCancelMessage() != null ? ": " + before.getCancelMessage() : ""));
            return;
        }
        List<QFilter> filters = new ArrayList<>(before.getCustomQFilters());
        if (before.getFormShowParameter() instanceof ListShowParameter) {
            ListShowParameter list = (ListShowParameter) before.getFormShowParameter();
            if (list.getListFilterParameter() != null) {
                filters.addAll(list.getListFilterParameter().getQFilters());
            }
        }
        Out.print("f7", field + (entity != null ? " (" + entity + ")" : "") + (filters.isEmpty() ? "" : " filters " + filters));
        JSONArray ids = step.get("value") instanceof JSONArray ? step.getJSONArray("value") : null;
        ListSelectedRowCollection selected = new ListSelectedRowCollection();
        List<DynamicObject> objs = new ArrayList<>();
        for (Object id : ids != null ? ids : java.util.Collections.singletonList(step.get("value"))) {
            DynamicObject o = find(entity, id);
            if (o == null) {
                throw new IllegalArgumentException("no stored object #" + id + (entity != null ? " of " + entity : ""));
            }
            if (!filters.isEmpty() && !contains(Query.load(o.getDynamicObjectType().getName(), filters.toArray(new QFilter[0])), o)) {
                throw new IllegalArgumentException(o.getDynamicObjectType().getName() + "#" + id + " is not in the F7 list of " + field
                        + " (filters " + filters + ")");
            }
            objs.add(o);
            selected.add(ListSelectedRow.of(o));
        }
        Object value;
        if (ids == null) {
            value = objs.get(0);
        } else {
            value = FormModel.multi(field, objs, entity);
        }
        if (row >= 0) {
            model.setValue(field, value, row);
        } else {
            model.setValue(field, value);
        }
        AfterF7SelectEvent after = new AfterF7SelectEvent(c, selected, row);
        if (edit != null) {
            for (AfterF7SelectListener l : new ArrayList<>(edit.getAfterF7SelectListeners())) {
                l.afterF7Select(after);
            }
        }
    }

    private static boolean contains(List<DynamicObject> listed, DynamicObject o) {
        for (DynamicObject l : listed) {
            if (Store.key(l.getPkValue()).equals(Store.key(o.getPkValue()))) {
                return true;
            }
        }
        return false;
    }

    /** {"hyperlink": FIELD, "row": R, "entry": E}: to the hyperlink listeners of the entry grid (of any grid when no entry is named). */
    static void hyperlink(JSONObject step) {
        FormModel model = current.getFormModel();
        String field = step.getString("hyperlink");
        int row = step.containsKey("row") ? step.getIntValue("row") : 0;
        JSONObject tabs = step.getJSONObject("tab");
        for (String k : tabs == null ? new java.util.HashSet<String>() : tabs.keySet()) {
            // the page of a tab the user has open: {"tab": {TABKEY: PAGEKEY}}
            ((AnyControl) current.getControl(k)).activeTab(tabs.getString(k));
        }
        if (step.containsKey("list")) {
            // {"hyperlink": F, "row": R, "list": KEY, "entity": E}: a row of a bill list embedded in the form
            kd.bos.list.BillList list = current.getControl(step.getString("list"));
            if (step.containsKey("entity")) {
                list.setEntityId(step.getString("entity"));
            }
            list.hyperLinkClick(field, row);
            return;
        }
        String entry = step.containsKey("entry") ? step.getString("entry") : model.entryOf(field);
        List<HyperLinkClickListener> listeners = new ArrayList<>();
        Object source = current;
        if (entry != null) {
            model.setEntryCurrentRowIndex(entry, row);
            Control grid = current.getControl(entry);
            source = grid;
            if (grid instanceof AnyControl) {
                listeners.addAll(((AnyControl) grid).getHyperLinkClickListeners());
            }
        }
        if (listeners.isEmpty()) {
            for (Control c : new ArrayList<>(current.getControls().values())) {
                if (c instanceof AnyControl) {
                    for (HyperLinkClickListener l : ((AnyControl) c).getHyperLinkClickListeners()) {
                        if (!listeners.contains(l)) {
                            listeners.add(l);
                        }
                    }
                }
            }
        }
        if (listeners.isEmpty()) {
            for (AbstractFormPlugin p : current.getPlugins()) {
                if (p instanceof HyperLinkClickListener) {
                    listeners.add((HyperLinkClickListener) p);
                }
            }
        }
        HyperLinkClickEvent event = new HyperLinkClickEvent(source, field, row);
        for (HyperLinkClickListener l : listeners) {
            l.hyperLinkClick(event);
        }
    }

    /** {"rowclick": R, "entry": E}: selects the row of the entry grid and fires its row click listeners. */
    static void rowclick(JSONObject step) {
        FormModel model = current.getFormModel();
        int row = step.getIntValue("rowclick");
        String entry = step.getString("entry");
        if (entry == null) {
            for (Map.Entry<String, Control> c : current.getControls().entrySet()) {
                if (c.getValue() instanceof AnyControl && !(((AnyControl) c.getValue()).getRowClickListeners().isEmpty()
                        && ((AnyControl) c.getValue()).getCellClickListeners().isEmpty())) {
                    entry = c.getKey();
                }
            }
        }
        if (entry == null) {
            throw new IllegalArgumentException("rowclick needs \"entry\": no grid has a row click listener");
        }
        model.setEntryCurrentRowIndex(entry, row);
        Control grid = current.getControl(entry);
        if (grid instanceof AnyControl) {
            AnyControl g = (AnyControl) grid;
            g.selectRows(row);
            RowClickEvent event = new RowClickEvent(g, row);
            for (RowClickEventListener l : new ArrayList<>(g.getRowClickListeners())) {
                l.entryRowClick(event);
            }
            if (step.containsKey("field")) {
                // {"rowclick": R, "entry": E, "field": F}: the click is on the cell of field F
                kd.bos.form.control.events.CellClickEvent cell = new kd.bos.form.control.events.CellClickEvent(g, step.getString("field"), row);
                for (kd.bos.form.control.events.CellClickListener l : new ArrayList<>(g.getCellClickListeners())) {
                    l.cellClick(cell);
                }
            }
        }
    }
}
