// Stand-in of the host platform: the runner's list, report, print and import steps (see the README's script format).
package standin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.list.tree.TreeListView;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.data.datasource.CustomDataSource;
import kd.bos.print.core.plugin.AbstractPrintPlugin;
import kd.bos.print.core.plugin.event.AfterLoadDataEvent;
import kd.bos.print.core.plugin.event.BeforeLoadDataEvent;
import kd.bos.print.core.plugin.event.CustomDataLoadEvent;
import kd.bos.report.ReportList;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.report.events.SortAndFilterEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;

public final class ListSteps {
    private ListSteps() {
    }

    // ------------------------------------------------------------------ lists

    /**
     * Opens a list: {"open": F, "list": true, "billFormId": E (default F), "plugins": [...], "opPlugins": [...],
     * "params": {...}, "controls": {...}, "selected": [pks], "node": TREE_NODE_ID, "columns": [list field keys]}. The list plug-ins set their
     * filters, the rows listed are printed; the rows with the pks in "selected" are selected.
     */
    public static ListView open(JSONObject step) throws Exception {
        String entity = step.containsKey("billFormId") ? step.getString("billFormId") : step.getString("open");
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_list");
        p.setBillFormId(entity);
        JSONObject params = step.getJSONObject("params");
        if (params != null) {
            for (String k : params.keySet()) {
                p.setCustomParam(k, FormSteps.plain(params.get(k)));
            }
        }
        final ListView view = new ListView(p);
        JSONObject controls = step.getJSONObject("controls");
        if (controls != null) {
            for (String k : controls.keySet()) {
                view.getControlClasses().put(k, controls.getString(k));
            }
        }
        JSONArray columns = step.getJSONArray("columns");
        for (int i = 0; columns != null && i < columns.size(); i++) {
            kd.bos.list.ListColumn c = new kd.bos.list.ListColumn();
            c.setKey(columns.getString(i));
            c.setListFieldKey(columns.getString(i));
            view.getBillList().getColumns().add(c);
        }
        // "filterColumns": [FIELD or {"field": F, "date": true, "custom": true}]: the common filter columns of the panel
        JSONArray fcs = step.getJSONArray("filterColumns");
        for (int i = 0; fcs != null && i < fcs.size(); i++) {
            JSONObject fc = fcs.get(i) instanceof JSONObject ? fcs.getJSONObject(i) : new JSONObject().fluentPut("field", fcs.getString(i));
            String field = fc.getString("field");
            if (fc.getBooleanValue("date")) {
                kd.bos.filter.CommonDateFilterColumn dc = new kd.bos.filter.CommonDateFilterColumn(field);
                dc.setCustom(fc.getBooleanValue("custom"));
                dc.setFilterField(new kd.bos.filter.FilterField(field, new kd.bos.entity.property.DateTimeProp()));
                view.getFilterColumns().add(dc);
            } else {
                view.getFilterColumns().add(new kd.bos.filter.FilterColumn(field));
            }
        }
        view.getOpPlugins().addAll(FormSteps.instances(step.getJSONArray("opPlugins")));
        final List<AbstractTreeListPlugin> trees = new ArrayList<>();
        for (Object o : FormSteps.instances(step.getJSONArray("plugins"))) {
            view.addPlugin((AbstractFormPlugin) o);
            if (o instanceof AbstractTreeListPlugin) {
                trees.add((AbstractTreeListPlugin) o);
            }
        }
        final String node = step.containsKey("node") ? step.getString("node") : null;
        view.open(trees.isEmpty() ? null : () -> tree(view, trees, node));
        select(step, view);
        return view;
    }

    /** A tree list's tree: initializeTree, refreshNode of the root (its children), focus on the node, buildTreeListFilter. */
    private static void tree(ListView view, List<AbstractTreeListPlugin> plugins, String nodeId) {
        TreeListView tree = new TreeListView(new TreeNode(null, "0", "全部"));
        EventObject e = new EventObject(view);
        for (AbstractTreeListPlugin p : plugins) {
            p.setTreeListView(tree);
            p.initializeTree(e);
        }
        RefreshNodeEvent refresh = new RefreshNodeEvent(view, tree.getRoot().getId());
        for (AbstractTreeListPlugin p : plugins) {
            p.refreshNode(refresh);
        }
        if (refresh.getChildNodes() != null && tree.getRoot().getChildren() == null) {
            tree.getRoot().addChildren(refresh.getChildNodes());
        }
        TreeNode focus = nodeId == null ? tree.getRoot() : tree.getRoot().getTreeNode(nodeId, 20);
        if (focus == null) {
            focus = new TreeNode(null, nodeId, nodeId);
        }
        tree.focus(focus);
        Out.print("tree", "node " + focus);
        BuildTreeListFilterEvent build = new BuildTreeListFilterEvent(view, focus.getId());
        for (AbstractTreeListPlugin p : plugins) {
            p.buildTreeListFilter(build);
        }
        ListShowParameter sp = (ListShowParameter) view.getFormShowParameter();
        for (QFilter f : build.getQFilters()) {
            sp.getListFilterParameter().setFilter(f);
        }
    }

    private static void select(JSONObject step, ListView view) {
        JSONArray sel = step.getJSONArray("selected");
        if (sel != null) {
            List<Object> pks = new ArrayList<>();
            for (Object o : sel) {
                pks.add(Store.key(o));
            }
            view.getBillList().select(pks);
            Out.print("list", "selected " + pks);
        }
    }

    /** rowclick / hyperlink on a list: {"rowclick": R} / {"hyperlink": FIELD, "row": R} (R: index of the rows listed). */
    public static void run(String kind, JSONObject step, ListView view) throws Exception {
        select(step, view);
        if ("rowclick".equals(kind)) {
            view.rowClick(step.getIntValue("rowclick"));
        } else if ("hyperlink".equals(kind)) {
            view.hyperLinkClick(step.getString("hyperlink"), step.getIntValue("row"));
        } else {
            throw new IllegalArgumentException("unknown list step " + kind);
        }
    }

    // ------------------------------------------------------------------ report, print, import

    public static void run(String kind, JSONObject step) throws Exception {
        switch (kind) {
            case "report":
                report(step);
                break;
            case "print":
                print(step);
                break;
            case "import":
                importData(step);
                break;
            default:
                throw new IllegalArgumentException("unknown step " + kind);
        }
    }

    /**
     * {"report": DATA_PLUGIN, "form": FORM_PLUGIN, "formId": F, "filter": {field: value}, "headFilter": {...},
     * "plugins": [more form plug-ins of the report form], "selectedRows": [row indexes], "rows": [{field: value}] (a report with no data plug-in: "report": "")}: the report form opens (its model holds the filter values), then
     * initDefaultQueryParam, verifyQuery, beforeQuery, the data plug-in's query, afterQuery, afterCreateColumn,
     * setSortAndFilter, setMergeColums, processRowData; the rows are printed and the report form stays the current form.
     */
    private static void report(JSONObject step) throws Exception {
        // no data plug-in ("report": ""): the report's rows come from the host's own query, given as "rows"
        String dataClass = step.getString("report");
        AbstractReportListDataPlugin data = dataClass == null || dataClass.isEmpty() ? null
                : (AbstractReportListDataPlugin) Class.forName(dataClass).getDeclaredConstructor().newInstance();
        String formId = step.containsKey("formId") ? step.getString("formId") : "report";
        FormView view = new FormView(formId);
        AbstractReportFormPlugin form = null;
        if (step.getString("form") != null) {
            form = (AbstractReportFormPlugin) Class.forName(step.getString("form")).getDeclaredConstructor().newInstance();
            view.addPlugin(form);
        }
        for (Object p : FormSteps.instances(step.getJSONArray("plugins"))) {
            view.addPlugin((kd.bos.form.plugin.AbstractFormPlugin) p);
        }
        ReportQueryParam param = new ReportQueryParam();
        DynamicObject model = view.getModel().getDataEntity();
        JSONObject filter = step.getJSONObject("filter");
        if (filter != null) {
            for (String k : filter.keySet()) {
                Object v = FormSteps.value(model, k, filter.get(k));
                param.getFilter().getFilterItems().add(new FilterItemInfo(k, v));
                model.set(k, v);
            }
        }
        JSONObject head = step.getJSONObject("headFilter");
        if (head != null) {
            for (String k : head.keySet()) {
                param.getFilter().getHeadFilters().add(new FilterItemInfo(k, FormSteps.value(model, k, head.get(k)), "like"));
            }
        }
        FormSteps.setCurrent(view);
        FormSteps.open(view, false, null);
        if (form != null) {
            form.initDefaultQueryParam(param);
            if (!form.verifyQuery(param)) {
                Out.print("report", "query refused by verifyQuery");
                return;
            }
            form.beforeQuery(param);
        }
        DataSet ds = null;
        try {
            if (data != null) {
                data.setQueryParam(param);
                ds = data.query(param, step.get("selectedObj"));
            }
        } catch (Exception e) {
            throw e;
        } catch (Throwable t) {
            throw new RuntimeException(t);
        }
        if (form != null) {
            form.afterQuery(param);
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType(formId), null);
        List<String> columns = new ArrayList<>();
        if (ds != null) {
            RowMeta meta = ds.getRowMeta();
            for (String n : meta.getFieldNames()) {
                columns.add(n);
            }
            while (ds.hasNext()) {
                Row r = ds.next();
                DynamicObject o = new DynamicObject(rows.getDynamicObjectType());
                for (int i = 0; i < meta.getFieldCount(); i++) {
                    o.set(meta.getFieldName(i), column(formId, meta.getFieldName(i), r.get(i)));
                }
                rows.add(o);
            }
        }
        JSONArray given = step.getJSONArray("rows");
        for (int i = 0; given != null && i < given.size(); i++) {
            DynamicObject o = new DynamicObject(rows.getDynamicObjectType());
            JSONObject g = given.getJSONObject(i);
            for (String k : g.keySet()) {
                if (!columns.contains(k)) {
                    columns.add(k);
                }
                o.set(k, FormSteps.value(o, k, g.get(k)));
            }
            rows.add(o);
        }
        if (form != null) {
            form.afterCreateColumn(new CreateColumnEvent(view, columns));
            List<SortAndFilterEvent> sf = new ArrayList<>();
            for (String c : columns) {
                sf.add(new SortAndFilterEvent(c));
            }
            form.setSortAndFilter(sf);
            for (SortAndFilterEvent s : sf) {
                if (s.isSort() || s.isFilter()) {
                    Out.print("report", "column " + s.getColumnName() + (s.isSort() ? " sort" : "") + (s.isFilter() ? " filter" : ""));
                }
            }
            List<String> merge = new ArrayList<>();
            form.setMergeColums(merge);
            if (!merge.isEmpty()) {
                Out.print("report", "merged columns " + merge);
            }
            form.processRowData("reportlistap", rows, param);
        }
        ReportList grid = view.getControl("reportlistap");
        grid.getRows().clear();
        grid.getRows().addAll(rows);
        JSONArray sel = step.getJSONArray("selectedRows");
        if (sel != null) {
            int[] idx = new int[sel.size()];
            for (int i = 0; i < idx.length; i++) {
                idx[i] = sel.getIntValue(i);
            }
            grid.selectRows(idx);
        }
        Out.print("report", rows.size() + " rows");
        for (DynamicObject r : rows) {
            Out.print("row", r);
        }
    }

    /** A report cell: the id in a column that "$meta" describes as base data becomes that object, as the host shows it. */
    private static Object column(String formId, String name, Object v) {
        kd.bos.dataentity.metadata.IDataEntityProperty p = v == null ? null : kd.bos.entity.property.FieldProp.described(formId, name);
        if (!(p instanceof kd.bos.entity.property.BasedataProp) || p instanceof kd.bos.entity.property.AnyProp) {
            return v;
        }
        String base = ((kd.bos.entity.property.BasedataProp) p).getBaseEntityId();
        DynamicObject o = Store.get(base, v);
        if (o == null) {
            o = new DynamicObject(new DynamicObjectType(base));
            o.set("id", Store.key(v));
        }
        return o;
    }

    /**
     * {"print": PLUGIN, "pk": N, "dataSources": {NAME: [fields]}}: per custom data source of the template,
     * beforeLoadData, loadCustomData, afterLoadData; the rows the plug-in produced are printed.
     */
    private static void print(JSONObject step) throws Exception {
        AbstractPrintPlugin plugin = (AbstractPrintPlugin) Class.forName(step.getString("print")).getDeclaredConstructor().newInstance();
        Object pk = FormSteps.plain(step.get("pk"));
        JSONObject sources = step.getJSONObject("dataSources");
        if (sources == null) {
            sources = new JSONObject();
        }
        for (String ds : sources.keySet()) {
            List<String> fields = new ArrayList<>();
            JSONArray f = sources.getJSONArray(ds);
            for (int i = 0; f != null && i < f.size(); i++) {
                fields.add(f.getString(i));
            }
            CustomDataSource source = new CustomDataSource(ds, fields, pk);
            List<DataRowSet> rows = new ArrayList<>();
            plugin.beforeLoadData(new BeforeLoadDataEvent(source, rows));
            plugin.loadCustomData(new CustomDataLoadEvent(source, rows));
            plugin.afterLoadData(new AfterLoadDataEvent(source, rows));
            Out.print("print", ds + ": " + rows.size() + " rows");
            for (DataRowSet r : rows) {
                Out.print("row", r);
            }
        }
    }

    /**
     * {"import": PLUGIN, "entity": E (default the plug-in's bill), "importType": T (default the plug-in's),
     * "rows": [{field: value}]}: initImportData, then per row beforeImportData; a row is matched to a stored bill by
     * the key fields and written by the import type (new: always a new bill; override: only matched bills;
     * overridenew: matched bills, else a new one); afterImportData. Each bill written is printed.
     */
    private static void importData(JSONObject step) throws Exception {
        if (kd.bos.form.plugin.AbstractFormPlugin.class.isAssignableFrom(Class.forName(step.getString("import")))) {
            FormSteps.formImport(step); // an import through the bill's form plug-ins
            return;
        }
        BatchImportPlugin plugin = (BatchImportPlugin) Class.forName(step.getString("import")).getDeclaredConstructor().newInstance();
        String entity = step.containsKey("entity") ? step.getString("entity") : plugin.getBillFormId();
        String type = step.containsKey("importType") ? step.getString("importType") : plugin.getDefaultImportType();
        String keys = plugin.getDefaultKeyFields();
        Out.print("import", entity + " type " + type + " keys " + keys + " locked " + plugin.getDefaultLockUIs() + " override fields "
                + plugin.getOverrideFieldsConfig());
        List<Map<String, Object>> source = new ArrayList<>();
        JSONArray rows = step.getJSONArray("rows");
        for (int i = 0; rows != null && i < rows.size(); i++) {
            @SuppressWarnings("unchecked")
            Map<String, Object> m = (Map<String, Object>) FormSteps.plain(rows.getJSONObject(i));
            source.add(m);
        }
        InitImportDataEventArgs init = new InitImportDataEventArgs(plugin, source);
        plugin.initImportData(init);
        if (init.isCancel()) {
            Out.print("import", "cancelled" + (init.getCancelMessage() != null ? ": " + init.getCancelMessage() : ""));
            return;
        }
        for (int i = 0; rows != null && i < rows.size(); i++) {
            Map<String, Object> src = source.get(i);
            BeforeImportDataEventArgs before = new BeforeImportDataEventArgs(plugin, src);
            plugin.beforeImportData(before);
            if (before.isCancel()) {
                Out.print("import", "row " + (i + 1) + " skipped" + FormSteps.cancelText(before));
                continue;
            }
            DynamicObject target = null;
            List<QFilter> match = new ArrayList<>();
            for (String k : keys == null ? new String[0] : keys.split(",")) {
                if (!k.trim().isEmpty() && src.get(k.trim()) != null) {
                    match.add(new QFilter(k.trim(), "=", src.get(k.trim())));
                }
            }
            if (!"new".equals(type) && !match.isEmpty()) {
                List<DynamicObject> found = Query.load(entity, match.toArray(new QFilter[0]));
                target = found.isEmpty() ? null : found.get(0);
            }
            if (target == null && "override".equals(type)) {
                Out.print("import", "row " + (i + 1) + ": no " + entity + " matches " + match);
                continue;
            }
            boolean isNew = target == null;
            DynamicObject bill = isNew ? new DynamicObject(new DynamicObjectType(entity)) : FormView.copy(target);
            JSONObject row = rows.getJSONObject(i);
            for (String k : row.keySet()) {
                if (!(isNew && "id".equals(k))) {
                    bill.set(k, FormSteps.value(bill, k, row.get(k)));
                }
            }
            if (isNew) {
                bill.set("id", 0L);
            }
            DynamicObject saved = Query.save(new DynamicObject[] {bill})[0];
            Out.print("import", "row " + (i + 1) + (isNew ? " new " : " override ") + entity + " #" + saved.getPkValue());
            plugin.afterImportData(new ImportDataEventArgs(plugin, src));
        }
    }
}
