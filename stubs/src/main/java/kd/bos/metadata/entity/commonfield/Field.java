// Stand-in of the host platform: the design of an entity field (id, key).
package kd.bos.metadata.entity.commonfield;

public class Field<T> {
    private String id;
    private String key;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
