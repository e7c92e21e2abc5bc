// Stand-in of the host platform: base of a design metadata object.
package kd.bos.metadata;

public abstract class AbstractMetadata {
    private String id;
    private String number;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }
}
