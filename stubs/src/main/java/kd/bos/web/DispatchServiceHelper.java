// Stand-in of the host platform: calls a platform service by app, service and method name.
package kd.bos.web;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.web.actions.export.ExportWriterFormat;

public final class DispatchServiceHelper {
    private DispatchServiceHelper() {
    }

    /**
     * The services the project calls: MetadataService.getExportWriter(formId, ...) gives the export layout of the form:
     * the properties its stored objects hold. Any other call has no service behind it and answers null.
     */
    public static Object invokeBOSServiceByAppId(String appId, String service, String method, Object... args) {
        standin.Out.print("service", appId + "/" + service + "." + method);
        if ("MetadataService".equals(service) && "getExportWriter".equals(method) && args.length > 0 && args[0] != null) {
            String formId = String.valueOf(args[0]);
            ExportWriterFormat f = new ExportWriterFormat();
            f.setFormId(formId);
            List<String> fields = new ArrayList<>();
            for (DynamicObject o : standin.Store.all(formId)) {
                for (String p : o.values().keySet()) {
                    if (!fields.contains(p)) {
                        fields.add(p);
                    }
                }
            }
            if (!fields.contains("id")) {
                fields.add(0, "id");
            }
            f.setFields(fields);
            f.setTitles(new ArrayList<>(fields));
            return JSON.toJSONString(f);
        }
        return null;
    }
}
