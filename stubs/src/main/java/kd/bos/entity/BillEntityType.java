// Stand-in of the host platform: the type of a bill entity.
package kd.bos.entity;

public class BillEntityType extends MainEntityType {
    public BillEntityType() {
        super();
    }

    public BillEntityType(String name) {
        super(name);
    }
}
