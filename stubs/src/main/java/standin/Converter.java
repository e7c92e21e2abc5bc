// Stand-in of the host platform: bill conversion: builds target bills from source bills by a field map, fires the convert plug-in, records links.
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.ConvertOpType;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.plugin.IConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.AfterCreateLinkEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeCreateLinkEventArgs;
import kd.bos.id.ID;

public final class Converter {
    private Converter() {
    }

    /**
     * Builds one target bill per stored source bill (not saved). fieldmap: target field -> source field; an entry
     * field is written {@code entry.field}. Header fields of the source with no mapping are copied by name.
     * Each target's "ConvertSource" value holds its source rows (one per row of the source entry the fields name).
     */
    public static List<DynamicObject> push(String source, String target, List<Object> pks, Map<String, String> fieldmap, IConvertPlugIn plugin) {
        Map<String, String> map = fieldmap == null ? new LinkedHashMap<>() : new LinkedHashMap<>(fieldmap);
        if (plugin != null) {
            plugin.setContext(ConvertOpType.Push, null, null, new ConvertRuleElement(source, target, map));
        }
        List<String> srcFields = new ArrayList<>();
        srcFields.add("id");
        srcFields.add("billno");
        for (String f : map.values()) {
            if (!srcFields.contains(f)) {
                srcFields.add(f);
            }
        }
        if (plugin != null) {
            plugin.afterBuildQueryParemeter(new AfterBuildQueryParemeterEventArgs(srcFields));
        }
        List<DynamicObject> bills = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject b = Store.get(source, pk);
            if (b == null) {
                throw new IllegalArgumentException("no stored " + source + " #" + pk);
            }
            bills.add(b);
        }
        ExtendedDataEntitySet set = new ExtendedDataEntitySet();
        List<DynamicObject> targets = new ArrayList<>();
        List<List<DynamicObject>> sources = new ArrayList<>();
        String entryKey = null;
        for (DynamicObject b : bills) {
            String ek = entryOf(b, srcFields);
            entryKey = entryKey == null ? ek : entryKey;
            List<DynamicObject> rows = rows(source, b, ek, srcFields);
            DynamicObject t = new DynamicObject(new DynamicObjectType(target));
            t.set("id", ID.genLongId());
            FormSteps.defaults(t); // a new bill of the target, as a form makes it
            for (Map.Entry<String, Object> e : b.values().entrySet()) {
                String k = e.getKey();
                if (!"id".equals(k) && !"billno".equals(k) && !"billstatus".equals(k) && !(e.getValue() instanceof DynamicObjectCollection)
                        && !map.containsKey(k)) {
                    t.set(k, e.getValue());
                }
            }
            if (map.isEmpty() && t.get(source) == null) {
                // the default rule (no field map) refers the target to its source bill by a field named after the source
                t.set(source, b);
            }
            Map<String, DynamicObject> entryRows = new LinkedHashMap<>();
            for (Map.Entry<String, String> m : map.entrySet()) {
                int dot = m.getKey().indexOf('.');
                if (dot < 0) {
                    t.set(m.getKey(), rows.get(0).get(m.getValue()));
                }
            }
            for (DynamicObject row : rows) {
                entryRows.clear();
                for (Map.Entry<String, String> m : map.entrySet()) {
                    int dot = m.getKey().indexOf('.');
                    if (dot > 0) {
                        String te = m.getKey().substring(0, dot);
                        DynamicObject tr = entryRows.computeIfAbsent(te, k -> t.getDynamicObjectCollection(k).addNew());
                        tr.set(m.getKey().substring(dot + 1), row.get(m.getValue()));
                    }
                }
            }
            ExtendedDataEntity x = new ExtendedDataEntity(t, targets.size(), 0);
            x.setValue("ConvertSource", rows);
            set.AddExtendedDataEntity(target, x);
            targets.add(t);
            sources.add(rows);
        }
        BeforeCreateLinkEventArgs beforeLink = new BeforeCreateLinkEventArgs(set);
        if (plugin != null) {
            plugin.beforeCreateLink(beforeLink);
        }
        if (!beforeLink.isCancel()) {
            for (int i = 0; i < targets.size(); i++) {
                for (DynamicObject row : sources.get(i)) {
                    Object entryId = entryKey == null ? null : row.get(entryKey + ".id");
                    Links.add(source, row.get("id"), entryId == null ? null : entryKey, entryId, target, targets.get(i));
                }
            }
            if (plugin != null) {
                plugin.afterCreateLink(new AfterCreateLinkEventArgs(set));
            }
        }
        Map<String, DynamicProperty> fld = new LinkedHashMap<>();
        for (Map.Entry<String, String> m : map.entrySet()) {
            fld.put(m.getKey(), new DynamicProperty(m.getValue()));
        }
        for (String f : srcFields) {
            // a source field the plug-in added to the query: its own key names its column in the source rows
            fld.putIfAbsent(f, new DynamicProperty(f));
        }
        if (plugin != null) {
            plugin.afterConvert(new AfterConvertEventArgs(set, fld));
        }
        return targets;
    }

    /** The source entry the fields name (the head of a dotted field that is an entry of the bill), or null. */
    private static String entryOf(DynamicObject bill, List<String> fields) {
        for (String f : fields) {
            int dot = f.indexOf('.');
            if (dot > 0 && bill.values().get(f.substring(0, dot)) instanceof DynamicObjectCollection) {
                return f.substring(0, dot);
            }
        }
        return null;
    }

    /** The source rows of a bill: one per row of its entry (or one for the bill), each holding the fields by name. */
    private static List<DynamicObject> rows(String source, DynamicObject bill, String entryKey, List<String> fields) {
        List<DynamicObject> out = new ArrayList<>();
        DynamicObjectCollection entry = entryKey == null ? null : bill.getDynamicObjectCollection(entryKey);
        int n = entry == null || entry.isEmpty() ? 1 : entry.size();
        for (int i = 0; i < n; i++) {
            DynamicObject er = entry == null || entry.isEmpty() ? null : entry.get(i);
            DynamicObject row = new DynamicObject(new DynamicObjectType(source));
            for (String f : fields) {
                if (er != null && f.startsWith(entryKey + ".")) {
                    row.set(f, er.get(f.substring(entryKey.length() + 1)));
                } else if (!f.startsWith(entryKey + ".")) {
                    row.set(f, bill.get(f));
                }
            }
            row.set("id", bill.getPkValue());
            if (er != null) {
                row.set(entryKey + ".id", er.getPkValue());
            }
            out.add(row);
        }
        return out;
    }
}
