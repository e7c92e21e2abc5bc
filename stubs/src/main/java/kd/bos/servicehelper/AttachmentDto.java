// Stand-in of the host platform: the facts of one stored attachment.
package kd.bos.servicehelper;

public class AttachmentDto {
    private Object attPk;
    private String uid;
    private String name;
    private String resourcePath;
    private long size;
    private String formId;
    private String pkId;
    private String attKey;

    public Object getAttPk() {
        return attPk;
    }

    public void setAttPk(Object attPk) {
        this.attPk = attPk;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** The file's path in the attachment file service. */
    public String getResourcePath() {
        return resourcePath;
    }

    public void setResourcePath(String resourcePath) {
        this.resourcePath = resourcePath;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getPkId() {
        return pkId;
    }

    public void setPkId(String pkId) {
        this.pkId = pkId;
    }

    public String getAttKey() {
        return attKey;
    }

    public void setAttKey(String attKey) {
        this.attKey = attKey;
    }
}
