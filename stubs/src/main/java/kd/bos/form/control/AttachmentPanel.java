// Stand-in of the host platform: an attachment panel control (the attachments shown on it).
package kd.bos.form.control;

import java.util.List;
import java.util.Map;
import kd.bos.form.control.events.AttachmentDownloadListener;
import kd.bos.form.control.events.AttachmentOperaClickListener;
import kd.bos.form.control.events.UploadListener;

public interface AttachmentPanel {

    String getKey();

    List<Map<String, Object>> getAttachmentData();

    void addUploadListener(UploadListener listener);

    void addDownloadListener(AttachmentDownloadListener listener);

    void addOperaClickListener(AttachmentOperaClickListener listener);

    void addAttachOperaBtn(List<AttachBtnOption> buttons);
}
