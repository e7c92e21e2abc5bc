// Stand-in of the host platform: a field whose kind is not known (the data has no schema): it is every kind of
// field at once, so any cast a handler makes on a field's property passes (see FieldProp).
package kd.bos.entity.property;

public class AnyProp extends OrgProp {
    public AnyProp() {
        setBaseEntityId(null);
    }

    public AnyProp(String name) {
        this();
        setName(name);
    }
}
