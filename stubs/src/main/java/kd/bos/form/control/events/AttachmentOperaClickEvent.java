// Stand-in of the host platform: a click on an attachment operation button.
package kd.bos.form.control.events;

import java.util.EventObject;

public class AttachmentOperaClickEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private String operaKey;
    private Object attachmentInfo;

    public AttachmentOperaClickEvent(Object source, String operaKey, Object attachmentInfo) {
        super(source);
        this.operaKey = operaKey;
        this.attachmentInfo = attachmentInfo;
    }

    public String getOperaKey() {
        return operaKey;
    }

    public Object getAttachmentInfo() {
        return attachmentInfo;
    }
}
