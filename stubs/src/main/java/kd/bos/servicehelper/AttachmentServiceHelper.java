// Stand-in of the host platform: attachments of bills, kept as stored "bos_attachment" objects with the files in the attachment file service.
package kd.bos.servicehelper;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.id.ID;
import standin.Out;
import standin.Session;
import standin.Store;

/**
 * One stored object of entity "bos_attachment" per attachment: id, fbilltype (form), finterid (bill pk
 * as text), fattachmentpanel (panel key), fattachmentname, ffileid (file path), fextname, fattachmentsize,
 * fuid, fcreatemen (user id), fcreatetime, fdescription, ftype.
 */
public final class AttachmentServiceHelper {
    public static final String ENTITY = "bos_attachment";

    private AttachmentServiceHelper() {
    }

    /** The attachments of a bill's panel, as the attachment panel lists them. */
    public static List<Map<String, Object>> getAttachments(String formId, Object pkId, String attachmentKey) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (DynamicObject a : find(formId, pkId, attachmentKey)) {
            list.add(toMap(a));
        }
        return list;
    }

    /** Attaches the files to the bill's panel (url: a file service path or a temporary file address). */
    public static void upload(String formId, Object pkId, String attachKey, List<Map<String, Object>> attachments) {
        for (Map<String, Object> att : attachments) {
            String name = att.get("name") == null ? null : att.get("name").toString();
            String uid = att.get("uid") == null ? "rc-upload-" + UUID.randomUUID() : att.get("uid").toString();
            String path = store(formId, pkId, uid, name, att.get("url") == null ? null : att.get("url").toString());
            long size = att.get("size") == null ? FileServiceFactory.getAttachmentFileService().size(path)
                    : Long.parseLong(att.get("size").toString());
            DynamicObject a = add(formId, pkId, attachKey, name, path, size, uid);
            a.set("fdescription", att.get("description"));
            if (att.get("type") != null) {
                a.set("ftype", att.get("type"));
            }
        }
    }

    /** Attachments of several panels: panel key -> list of attachment maps. */
    @SuppressWarnings("unchecked")
    public static void saveTempAttachments(String formId, Object pkId, String appId, Map<String, Object> attachments) {
        for (Map.Entry<String, Object> e : attachments.entrySet()) {
            if (e.getValue() instanceof List) {
                upload(formId, pkId, e.getKey(), (List<Map<String, Object>>) e.getValue());
            }
        }
    }

    /** Removes the attachment with that uid from the bill. */
    public static void remove(String formId, Object pkId, Object uid) {
        for (DynamicObject a : find(formId, pkId, null)) {
            if (String.valueOf(uid).equals(a.getString("fuid"))) {
                Store.remove(ENTITY, a.getPkValue());
                Out.print("attachment", "removed " + a.getString("fattachmentname") + " from " + formId + " " + pkId);
            }
        }
    }

    public static AttachmentDto getAttachmentInfoByAttPk(Object attPk) {
        DynamicObject a = Store.get(ENTITY, attPk);
        if (a == null) {
            return null;
        }
        AttachmentDto dto = new AttachmentDto();
        dto.setAttPk(a.getPkValue());
        dto.setUid(a.getString("fuid"));
        dto.setName(a.getString("fattachmentname"));
        dto.setResourcePath(a.getString("ffileid"));
        dto.setSize(a.getLong("fattachmentsize"));
        dto.setFormId(a.getString("fbilltype"));
        dto.setPkId(a.getString("finterid"));
        dto.setAttKey(a.getString("fattachmentpanel"));
        return dto;
    }

    /** The stored attachment object with that uid (its fcreatemen is the creator). */
    public static DynamicObject getAttCreatorByUID(String uid) {
        for (DynamicObject a : Store.all(ENTITY)) {
            if (uid != null && uid.equals(a.getString("fuid"))) {
                return a;
            }
        }
        return null;
    }

    /** Size of a stored file. */
    public static long getFileSizeByPath(String path) {
        FileService fs = FileServiceFactory.getAttachmentFileService();
        if (fs.exists(path)) {
            return fs.size(path);
        }
        for (DynamicObject a : Store.all(ENTITY)) {
            if (path != null && path.equals(a.getString("ffileid"))) {
                return a.getLong("fattachmentsize");
            }
        }
        return 0L;
    }

    public static Map<String, Object> genBindingParam(String formId, String pkId, List<AttDto> attDtos) {
        Map<String, Object> map = new HashMap<>();
        map.put("formId", formId);
        map.put("pkId", pkId);
        map.put("attachments", new ArrayList<>(attDtos));
        return map;
    }

    /** Binds the files named in the param (from genBindingParam) to the bill as attachments. */
    @SuppressWarnings("unchecked")
    public static void bindingAttachment(Map<String, Object> param) {
        String formId = (String) param.get("formId");
        Object pkId = param.get("pkId");
        for (AttDto dto : (List<AttDto>) param.get("attachments")) {
            String path = dto.getPath();
            String name = dto.getName();
            if (name == null && path != null) {
                name = path.substring(path.replace('\\', '/').lastIndexOf('/') + 1);
            }
            add(formId, pkId, dto.getAttKey(), name, path, dto.getSize(), "rc-upload-" + UUID.randomUUID());
        }
    }

    /** A seeded attachment's file: the text is stored at its ffileid; its size, unless the row gives one. */
    public static void seed(DynamicObject a, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        FileItem item = new FileItem(a.getString("fattachmentname"), a.getString("ffileid"), new ByteArrayInputStream(bytes));
        item.setCreateNewFileWhenExists(false);
        FileServiceFactory.getAttachmentFileService().upload(item);
        if (!a.containsProperty("fattachmentsize")) {
            a.set("fattachmentsize", (long) bytes.length);
        }
    }

    // ---- the store side

    static List<DynamicObject> find(String formId, Object pkId, String panel) {
        List<DynamicObject> list = new ArrayList<>();
        String pk = String.valueOf(Store.key(pkId));
        for (DynamicObject a : Store.all(ENTITY)) {
            if (formId.equals(a.getString("fbilltype")) && pk.equals(String.valueOf(Store.key(a.get("finterid"))))
                    && (panel == null || panel.equals(a.getString("fattachmentpanel")))) {
                list.add(a);
            }
        }
        return list;
    }

    static DynamicObject add(String formId, Object pkId, String panel, String name, String path, long size, String uid) {
        DynamicObject a = new DynamicObject(new DynamicObjectType(ENTITY));
        a.set("id", ID.genLongId());
        a.set("fbilltype", formId);
        a.set("finterid", String.valueOf(Store.key(pkId)));
        a.set("fattachmentpanel", panel);
        a.set("fattachmentname", name);
        a.set("ffileid", path);
        String ext = name != null && name.lastIndexOf('.') >= 0 ? name.substring(name.lastIndexOf('.') + 1) : "";
        a.set("fextname", ext);
        a.set("ftype", ext);
        a.set("fattachmentsize", size);
        a.set("fuid", uid);
        a.set("fcreatemen", Session.userId);
        a.set("fcreatetime", new Timestamp(System.currentTimeMillis()));
        Store.put(ENTITY, a);
        Out.print("attachment", formId + " " + pkId + " " + panel + ": " + name + " (" + path + ", " + size + " bytes)");
        return a;
    }

    /** The file service path of the content at url: a stored file stays, a temporary file is stored. */
    static String store(String formId, Object pkId, String uid, String name, String url) {
        FileService fs = FileServiceFactory.getAttachmentFileService();
        if (url == null || fs.exists(url)) {
            return url;
        }
        InputStream in;
        try {
            in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url);
        } catch (RuntimeException e) {
            in = null;
        }
        if (in == null) {
            return url;
        }
        return fs.upload(new FileItem(name, "/" + formId + "/" + Store.key(pkId) + "/" + uid + "/" + name, in));
    }

    static Map<String, Object> toMap(DynamicObject a) {
        Map<String, Object> m = new HashMap<>();
        m.put("attPkId", a.getPkValue());
        m.put("uid", a.getString("fuid"));
        m.put("name", a.getString("fattachmentname"));
        m.put("url", a.getString("ffileid"));
        m.put("size", a.getLong("fattachmentsize"));
        m.put("type", a.getString("ftype"));
        m.put("status", "success");
        m.put("creator", a.get("fcreatemen"));
        m.put("createdate", a.get("fcreatetime"));
        m.put("lastModified", a.get("fcreatetime"));
        m.put("description", a.getString("fdescription"));
        m.put("entityNum", a.getString("fbilltype"));
        m.put("billPkId", a.getString("finterid"));
        m.put("fattachmentpanel", a.getString("fattachmentpanel"));
        return m;
    }
}
