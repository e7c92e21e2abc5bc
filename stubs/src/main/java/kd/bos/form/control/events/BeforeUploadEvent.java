// Stand-in of the host platform: the event before an upload (the files to upload), cancellable.
package kd.bos.form.control.events;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

public class BeforeUploadEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private String itemKey;
    private List<Map<String, Object>> attachInfos;

    public BeforeUploadEvent(Object source, String itemKey, List<Map<String, Object>> attachInfos) {
        super(source);
        this.itemKey = itemKey;
        this.attachInfos = attachInfos;
    }

    public String getItemKey() {
        return itemKey;
    }

    public List<Map<String, Object>> getAttachInfos() {
        return attachInfos;
    }

    private boolean cancel;
    private String cancelMessage;

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancelMessage(String cancelMessage) {
        this.cancelMessage = cancelMessage;
    }

    public String getCancelMessage() {
        return cancelMessage;
    }
}
