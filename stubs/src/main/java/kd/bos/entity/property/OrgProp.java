// Stand-in of the host platform: a reference to an organisation (bos_org) (see FieldProp for its place).
package kd.bos.entity.property;

public class OrgProp extends CreaterProp {
    public OrgProp() {
        setBaseEntityId("bos_org");
    }
}
