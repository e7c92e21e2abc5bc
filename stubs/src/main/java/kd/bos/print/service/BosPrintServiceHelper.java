// Stand-in of the host platform: the print service. A print run writes, per task, one file listing the bills
// printed (their stored values); the files are kept in memory and read back by path.
package kd.bos.print.service;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.id.ID;
import kd.bos.print.api.PrintTask;
import kd.bos.print.api.PrintWork;
import kd.bos.print.core.service.PrtAttach;
import standin.Out;
import standin.Store;

public final class BosPrintServiceHelper {
    private static final Map<String, byte[]> FILES = new HashMap<>();

    private BosPrintServiceHelper() {
    }

    public static PrtAttach execPrint(PrintWork work) {
        PrtAttach result = new PrtAttach();
        result.setTaskId(String.valueOf(ID.genLongId()));
        for (PrintTask task : work.getTaskList()) {
            StringBuilder sb = new StringBuilder();
            sb.append("template ").append(task.getTplId()).append(" form ").append(task.getFormId()).append('\n');
            for (Object pk : task.getPkIds()) {
                DynamicObject o = Store.get(task.getFormId(), pk);
                sb.append(o == null ? String.valueOf(pk) : Out.fmt(o)).append('\n');
            }
            String attachId = String.valueOf(ID.genLongId());
            // The file gets the export type as its extension (pdf when none is set), yet its bytes
            // are the UTF-8 text built above, not a document rendered from the print template as
            // the host service makes.
            String path = "/print/" + result.getTaskId() + "/" + attachId + "." + (work.getExpType() == null ? "pdf" : work.getExpType());
            synchronized (FILES) {
                FILES.put(path, sb.toString().getBytes(StandardCharsets.UTF_8));
            }
            result.getAttachDetail().add(new PrtAttach.AttachDetail(attachId, path));
            Out.print("print", task.getFormId() + " " + task.getPkIds() + " template " + task.getTplId() + " -> " + path);
        }
        return result;
    }

    public static InputStream getFileInputStream(String path) {
        byte[] b;
        synchronized (FILES) {
            b = FILES.get(path);
        }
        return b == null ? null : new ByteArrayInputStream(b);
    }
}
