// Stand-in of the host platform: a message posted to an iframe control.
package kd.bos.entity;

public class IFrameMessage {
    private String type;
    private Object content;

    public IFrameMessage() {
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Object getContent() {
        return content;
    }

    public void setContent(Object content) {
        this.content = content;
    }

    @Override
    public String toString() {
        return "IFrameMessage(" + type + (content != null ? ", " + content : "") + ")";
    }
}
