// Stand-in of the host platform: kinds of attachment (the attachment panel, an attachment field).
package kd.bos.mservice.attachment;

public enum AttachmentType {
    attachmentpanel("attachment"), attachmentfield("attachmentfield");

    private final String value;

    AttachmentType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
