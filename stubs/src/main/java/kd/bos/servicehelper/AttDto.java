// Stand-in of the host platform: a stored file to bind to a bill as an attachment.
package kd.bos.servicehelper;

public class AttDto {
    private String path;
    private String attKey;
    private long size;
    private String name;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /** The attachment panel the file goes to. */
    public String getAttKey() {
        return attKey;
    }

    public void setAttKey(String attKey) {
        this.attKey = attKey;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
