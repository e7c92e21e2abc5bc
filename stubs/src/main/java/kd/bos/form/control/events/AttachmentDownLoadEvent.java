// Stand-in of the host platform: an attachment download.
package kd.bos.form.control.events;

import java.util.EventObject;
import java.util.Map;

public class AttachmentDownLoadEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private Map<String, Object> attachmentInfo;

    public AttachmentDownLoadEvent(Object source, Map<String, Object> attachmentInfo) {
        super(source);
        this.attachmentInfo = attachmentInfo;
    }

    public Map<String, Object> getAttachmentInfo() {
        return attachmentInfo;
    }
}
