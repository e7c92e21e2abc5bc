// Stand-in of the host platform: reads the runtime metadata of a form. The stand-in has no designer: a form's layout
// is made from what its stored objects hold (a field per property, an entry grid with its fields per entry
// collection) plus the form's attachment panel "attachmentpanel".
package kd.bos.metadata.dao;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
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
        for (DynamicObject o : Store.all(id)) {
            for (Map.Entry<String, Object> e : o.values().entrySet()) {
                String key = e.getKey();
                if ("id".equals(key) || items.containsKey(key)) {
                    continue;
                }
                if (e.getValue() instanceof DynamicObjectCollection) {
                    EntryAp entry = new EntryAp();
                    init(entry, key, id);
                    items.put(key, entry);
                    for (DynamicObject row : (DynamicObjectCollection) e.getValue()) {
                        for (String f : row.values().keySet()) {
                            if (!"id".equals(f) && !"seq".equals(f) && !items.containsKey(f)) {
                                EntryFieldAp fa = new EntryFieldAp();
                                init(fa, f, key);
                                items.put(f, fa);
                            }
                        }
                    }
                } else {
                    FieldAp fa = new FieldAp();
                    init(fa, key, id);
                    items.put(key, fa);
                }
            }
        }
        AttachmentPanelAp panel = new AttachmentPanelAp();
        init(panel, "attachmentpanel", id);
        items.put("attachmentpanel", panel);
        meta.getItems().addAll(items.values());
        return meta;
    }

    private static void init(ControlAp<?> ap, String key, String parentId) {
        ap.setId(key);
        ap.setKey(key);
        ap.setName(new LocaleString(key));
        ap.setParentId(parentId);
    }
}
