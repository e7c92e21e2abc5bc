// Stand-in of the host platform: reads the runtime metadata of a form. The stand-in has no designer: a form's layout
// is made from what the seed's "$meta" rows declare of it (the form itself, first, with its caption:
// {"form": F, "name": caption}; its attachment panels: {"form": F, "panel": key, "name": caption}; a field's caption:
// the "name" of its {"entity", "field"} row) and from what its stored objects hold (a field per property, an entry
// grid with its fields per entry collection).
package kd.bos.metadata.dao;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.FieldProp;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.AttachmentPanelAp;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.metadata.form.control.FieldAp;
import standin.Store;

public final class MetadataDao {
    private MetadataDao() {
    }

    /** The metadata id of a form number: the number itself. */
    public static String getIdByNumber(String number, MetaCategory category) {
        return number;
    }

    public static AbstractMetadata readRuntimeMeta(String id, MetaCategory category) {
        FormMetadata meta = new FormMetadata();
        meta.setId(id);
        meta.setNumber(id);
        Map<String, ControlAp<?>> items = new LinkedHashMap<>();
        ControlAp<?> form = new ControlAp<>();
        init(form, id, "");
        items.put(id, form);
        for (DynamicObject m : FieldProp.storedObjects(FieldProp.META)) {
            if (id.equals(m.getString("form"))) {
                ControlAp<?> ap = form;
                if (m.get("panel") != null) {
                    ap = new AttachmentPanelAp();
                    init(ap, m.getString("panel"), id);
                    items.put(ap.getKey(), ap);
                }
                if (m.get("name") != null) {
                    ap.setName(new LocaleString(m.getString("name")));
                }
            }
        }
        for (DynamicObject o : Store.all(id)) {
            for (Map.Entry<String, Object> e : o.values().entrySet()) {
                String key = e.getKey();
                if ("id".equals(key) || items.containsKey(key)) {
                    continue;
                }
                if (e.getValue() instanceof DynamicObjectCollection) {
                    EntryAp entry = new EntryAp();
                    init(entry, key, id, id);
                    items.put(key, entry);
                    for (DynamicObject row : (DynamicObjectCollection) e.getValue()) {
                        for (String f : row.values().keySet()) {
                            if (!"id".equals(f) && !"seq".equals(f) && !items.containsKey(f)) {
                                EntryFieldAp fa = new EntryFieldAp();
                                init(fa, f, key, id, key);
                                items.put(f, fa);
                            }
                        }
                    }
                } else {
                    FieldAp fa = new FieldAp();
                    init(fa, key, id, id);
                    items.put(key, fa);
                }
            }
        }
        meta.getItems().addAll(items.values());
        return meta;
    }

    /** A control of that key; its name is the caption the "$meta" row of its field in one of the entities gives, else the key. */
    private static void init(ControlAp<?> ap, String key, String parentId, String... entities) {
        ap.setId(key);
        ap.setKey(key);
        ap.setName(new LocaleString(key));
        ap.setParentId(parentId);
        for (String entity : entities) {
            DynamicProperty p = FieldProp.described(entity, key);
            if (p != null) {
                ap.setName(p.getDisplayName());
            }
        }
    }
}
