// Stand-in of the host platform: the creator field, a reference to a user (bos_user).
package kd.bos.entity.property;

public class CreaterProp extends BasedataProp {
    public CreaterProp() {
        setBaseEntityId("bos_user");
    }
}
